package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;

import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * Shared dialogs and actions of the screens.
 */
public final class UIFactory {
    private UIFactory() {
    }

    /**
     * Puts the book url on the shelf: a book not in the reading history yet is added as the most
     * recent one and stored. The history is read from the store first, so a position the reader
     * stored is kept.
     */
    public static void addToShelf(Context ctx, String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        ApplicationInfo.loadHistory(ctx);
        ReadHistory history = ApplicationInfo.history;
        BookUrl bu = new BookUrl(url);
        if (history.find(bu) == null) {
            bu.initTime();
            history.add(bu, true);
            StorageService.instance().saveReadHistory(history);
        }
    }
}
