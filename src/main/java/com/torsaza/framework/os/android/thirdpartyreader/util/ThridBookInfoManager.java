package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.IViewerCallback;
import com.torsaza.framework.model.file.format.online.OnlineBookDataReqUtil;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * Opens a third-party book (cprs 3) in the reader: where BookInfoManager loads a store book's
 * chapter from the book store, this loads the chapter list and the chapter to open from the book's
 * source ("wo" when the book has a woid, else "he"), then tells the reader through the same
 * BookInfoManager states (requesting: the wait dialog; loaded: the reader opens the book; failed:
 * the retry prompt).
 */
public class ThridBookInfoManager {
    private static ThridBookInfoManager instance;

    private ThridBookInfoManager() {
    }

    public static synchronized ThridBookInfoManager getInstance() {
        if (instance == null) {
            instance = new ThridBookInfoManager();
        }
        return instance;
    }

    /**
     * Loads the current book of manager (its chapter vols[0], else the first) from its source on a
     * worker thread and reports to callback as the reader's view.
     */
    public void setViewerCallBack(final BookInfoManager manager, IViewerCallback callback) {
        final NBSBookInfo book = manager.getCurrentBookInfo();
        final OnlineResource res = manager.getCurrentOnlineResource();
        if (book == null || res == null) {
            return;
        }
        final boolean wo = !StringUtil.isEmpty(res.woid);
        ThridPartyStaticManger.setReaderFlag(wo ? ThridPartyStaticManger.READER_WO : ThridPartyStaticManger.READER_HE);
        final int index = book.vols.size() > 0 ? book.vols.get(0).index : 0;
        manager.setViewCallback(book, callback);
        manager.setDataLoadStatus(book.id, index, BookInfoManager.DATA_LOAD_STATE_REQUESTING);
        manager.setViewStatus(book, BookInfoManager.VIEW_STATE_SHOWN);
        new Thread() {
            @Override
            public void run() {
                boolean ok = loadVolumes(manager, book, res, index, wo) && loadChapter(res, index, wo);
                manager.setDataLoadStatus(book.id, index,
                        ok ? BookInfoManager.DATA_LOAD_STATE_LOADED : BookInfoManager.DATA_LOAD_STATE_FAILED_LOAD_DATA);
            }
        }.start();
    }

    /** The source's chapter list up to the page holding index, put into the book; false when none came. */
    private boolean loadVolumes(final BookInfoManager manager, NBSBookInfo book, final OnlineResource res, int index,
                                final boolean wo) {
        final boolean[] got = new boolean[1];
        final String sourceId = wo ? res.woid : res.heid;
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object obj) {
                if (obj == null) {
                    return;
                }
                got[0] = true;
                NBSBookVolumeSet list = (NBSBookVolumeSet) obj;
                ThridPartyBookVolumeSet kept = wo ? ThridPartyStaticManger.GetWoBookVolums(sourceId)
                        : ThridPartyStaticManger.getHeBookVolumLists(sourceId);
                manager.SetWoReadermaxChargeNum(kept != null ? kept.getNum() : list.size());
                for (NBSBookVolume v : list) {
                    OnlineResourceFactory.putVolume(res, v);
                }
            }

            @Override
            public void onFailed(NBSError error) {
            }
        };
        int pageSize = OnlineBookDataReqUtil.THIRD_DEF_VOL_PAGE_SIZE;
        // one page from the first chapter on that reaches the chapter to open
        int size = (index / pageSize + 1) * pageSize;
        if (wo) {
            RuqestUtlisWoReader.GetBookChapters(res.woid, res.cwochid, res.cwoid, "1", size, res.id, callback, true,
                    book.volumeCount, 0, null);
        } else {
            ChareCenterHeReaderManger.getInstance().getHeReaderBookList(book, "asc", "1", Integer.toString(size), true,
                    true, callback, null);
        }
        return got[0] && res.getItem(index) != null;
    }

    private boolean loadChapter(OnlineResource res, int index, boolean wo) {
        OnlineResourceItem item = res.getItem(index);
        if (item.hasFull()) {
            return true;
        }
        NBSError[] error = new NBSError[1];
        return wo ? RuqestUtlisWoReader.GetChapterContent(res, item, error)
                : ChareCenterHeReaderManger.getInstance().loadChapter(res, item, error);
    }
}
