package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Parts of the web page views.
 */
public class WapView {

    /**
     * The thin bar that shows how far a page or a download has come, in percent (0 to 100).
     */
    public static class WAPProgressBar extends ProgressBar {

        public WAPProgressBar(Context context, AttributeSet attrs) {
            super(context, attrs, android.R.attr.progressBarStyleHorizontal);
            setMax(100);
            setVisibility(View.GONE);
        }

        public void show() {
            setVisibility(View.VISIBLE);
        }

        public void hide() {
            setVisibility(View.GONE);
        }
    }
}
