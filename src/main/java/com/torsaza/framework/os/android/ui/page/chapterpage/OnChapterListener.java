package com.torsaza.framework.os.android.ui.page.chapterpage;

/**
 * Told by a page of the table of contents / bookmark screen that the user has made a choice; the
 * screen then takes the page's result and closes.
 */
public interface OnChapterListener {
    void onFinish();
}
