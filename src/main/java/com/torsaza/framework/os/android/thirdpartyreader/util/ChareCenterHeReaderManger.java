package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;

import java.util.HashMap;

/**
 * Reading the books of the "he" source (books with a heid): their chapter lists and chapter texts.
 * A paid chapter is sold by the source itself; the app gets its text only once it is bought there
 * (the source then answers with the text, otherwise with the reason).
 */
public class ChareCenterHeReaderManger {
    private static ChareCenterHeReaderManger instance;

    private ChareCenterHeReaderManger() {
    }

    public static synchronized ChareCenterHeReaderManger getInstance() {
        if (instance == null) {
            instance = new ChareCenterHeReaderManger();
        }
        return instance;
    }

    /**
     * A page of a "he" book's chapter list (order "asc" from the first chapter, "desc" from the
     * last; page pageIndex of pageSize chapters), put into the list kept for the book
     * (ThridPartyStaticManger and the store). With useCache a kept list that already holds the page
     * answers without a request. callback.onFinished gets the whole kept list (chapter i at
     * position i), or null after onFailed when nothing could be fetched. isSync runs the request on
     * the calling thread; otherwise ui shows while it runs.
     */
    public void getHeReaderBookList(final NBSBookInfo bookInfo, String order, String pageIndex, String pageSize,
                                    boolean isSync, boolean useCache, final NBSApiCallback callback, IFeedbackUI ui) {
        final String heid = bookInfo.heid;
        if (useCache) {
            ThridPartyBookVolumeSet kept = ThridPartyStaticManger.getHeBookVolumLists(heid);
            if (kept == null) {
                kept = StorageService.instance().GetBooklistJson(heid);
                ThridPartyStaticManger.SetHeBookVolums(kept);
            }
            long wanted = Math.min((long) parseInt(pageIndex, 1) * parseInt(pageSize, 1), kept == null ? 0 : kept.getNum());
            if (kept != null && kept.getBookVolumList().size() > 0 && kept.getBookVolumList().size() >= wanted) {
                if (callback != null) {
                    callback.onFinished(kept.getBookVolumList());
                }
                return;
            }
        }
        HashMap<String, String> params = ThridPartyStaticManger.createParams("hechapterlist");
        params.put("heid", heid);
        params.put("bid", bookInfo.id);
        params.put("order", order);
        params.put("pi", pageIndex);
        params.put("ps", pageSize);
        ThridPartyStaticManger.execute(params, isSync, new NBSApiCallback() {
            @Override
            public void onFinished(Object dt) {
                int[] num = new int[1];
                NBSBookVolumeSet page = ThridPartyStaticManger.parseVolumes(dt, num);
                ThridPartyBookVolumeSet old = ThridPartyStaticManger.getHeBookVolumLists(heid);
                if (old == null) {
                    old = new ThridPartyBookVolumeSet(heid, bookInfo.volumeCount, null);
                }
                ThridPartyBookVolumeSet set = old.merge(page, num[0]);
                ThridPartyStaticManger.SetHeBookVolums(set);
                StorageService.instance().SaveBooklistJson(bookInfo.id, set);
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
     * The text of a chapter of a "he" book, fetched on the calling thread and kept in the chapter
     * (item.content). Returns false when the source did not give it; error[0] then says why.
     */
    public boolean loadChapter(OnlineResource res, OnlineResourceItem item, NBSError[] error) {
        HashMap<String, String> params = ThridPartyStaticManger.createParams("hecontent");
        params.put("heid", res.heid);
        params.put("bid", res.id);
        params.put("cid", item.id);
        params.put("oid", Integer.toString(item.index + 1));
        byte[] data = ThridPartyStaticManger.loadContent(params, error);
        if (data == null) {
            return false;
        }
        item.content = data;
        return true;
    }

    /**
     * Turns the reader to chapter (the next one when isNext, else the previous one): its text is
     * fetched from the source, then txtDoc opens it; progressDlg closes when this is done.
     */
    public void getHeReaderBookContent(TextDocument txtDoc, final OnlineResource res, final OnlineResourceItem chapter,
                                       boolean isNext, AndroidKJViewer viewer, ProgressDialog progressDlg) {
        ThridChapterOpener.open(txtDoc, chapter, isNext, viewer, progressDlg, new ThridChapterOpener.Loader() {
            @Override
            public boolean load(NBSError[] error) {
                return loadChapter(res, chapter, error);
            }
        });
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
