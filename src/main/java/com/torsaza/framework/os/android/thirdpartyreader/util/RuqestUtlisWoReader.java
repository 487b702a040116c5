package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.util.HashMap;

/**
 * Requests to the "wo" source (books with a woid): its chapter lists and chapter texts. A book
 * there is named by woid, its catalogue entry by cwoid and its channel by cwochid.
 */
public final class RuqestUtlisWoReader {
    private RuqestUtlisWoReader() {
    }

    /**
     * Fetches page pageIndex (1-based, pageSize chapters, its first chapter at pageOffset) of a
     * "wo" book's chapter list and puts it into the list kept for the book (ThridPartyStaticManger
     * and the store). When the kept list ends before pageOffset, everything from the first chapter
     * up to the end of that page is fetched instead, so the kept list has no gap. vct is the chapter
     * count known so far (used when the source reports none); bookId is the book-store id.
     * callback.onFinished gets the whole kept list (chapter i at position i), or null after
     * onFailed when nothing could be fetched. isSync runs the request on the calling thread;
     * otherwise ui shows while it runs.
     */
    public static void GetBookChapters(final String woid, String cwochid, String cwoid, String pageIndex,
                                       int pageSize, final String bookId, final NBSApiCallback callback,
                                       boolean isSync, final int vct, int pageOffset, IFeedbackUI ui) {
        ThridPartyBookVolumeSet kept = ThridPartyStaticManger.GetWoBookVolums(woid);
        int have = kept == null ? 0 : kept.getBookVolumList().size();
        if (pageOffset > have) {
            pageSize = pageOffset + pageSize;
            pageIndex = "1";
        }
        HashMap<String, String> params = ThridPartyStaticManger.createParams("wochapterlist");
        params.put("woid", woid);
        if (cwoid != null) {
            params.put("cwoid", cwoid);
        }
        if (cwochid != null) {
            params.put("cwochid", cwochid);
        }
        params.put("pi", pageIndex);
        params.put("ps", Integer.toString(pageSize));
        ThridPartyStaticManger.execute(params, isSync, new NBSApiCallback() {
            @Override
            public void onFinished(Object dt) {
                int[] num = new int[1];
                NBSBookVolumeSet page = ThridPartyStaticManger.parseVolumes(dt, num);
                ThridPartyBookVolumeSet old = ThridPartyStaticManger.GetWoBookVolums(woid);
                if (old == null) {
                    old = new ThridPartyBookVolumeSet(woid, vct, null);
                }
                ThridPartyBookVolumeSet set = old.merge(page, num[0]);
                ThridPartyStaticManger.SetWoBookVolums(set);
                StorageService.instance().SaveBooklistJson(bookId, set);
                if (callback != null) {
                    callback.onFinished(set.getBookVolumList());
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (callback != null) {
                    callback.onFailed(error);
                    callback.onFinished(null);
                }
            }
        }, ui);
    }

    /**
     * The text of a chapter of a "wo" book, fetched on the calling thread and kept in the chapter
     * (item.content). Returns false when the source did not give it; error[0] then says why.
     */
    public static boolean GetChapterContent(OnlineResource res, OnlineResourceItem item, NBSError[] error) {
        HashMap<String, String> params = ThridPartyStaticManger.createParams("wocontent");
        params.put("woid", res.woid);
        if (res.cwoid != null) {
            params.put("cwoid", res.cwoid);
        }
        params.put("cid", item.id);
        params.put("oid", Integer.toString(item.index + 1));
        byte[] data = ThridPartyStaticManger.loadContent(params, error);
        if (data == null) {
            return false;
        }
        item.content = data;
        return true;
    }
}
