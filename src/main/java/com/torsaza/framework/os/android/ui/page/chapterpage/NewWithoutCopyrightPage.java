package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;

/**
 * The chapters of an online book without a reading licence (cprs 2): only the chapters that were
 * downloaded can be read, so the screen gives as the total the downloaded count of the book.
 */
public class NewWithoutCopyrightPage extends NewChapterPage {
    public NewWithoutCopyrightPage(Context context) {
        super(context);
    }
}
