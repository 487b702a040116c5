/*
 * Stand-in for FBReader's ZLView (org.geometerplus.zlibrary; not served by any registry): what
 * ZLAndroidWidget draws and hands the user's touches to. Animation names the page-turn effects the
 * reader's option can hold (this stand-in turns pages without an effect). Part of the plain
 * FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.view;

import android.graphics.Canvas;

public abstract class ZLView {
    public enum Animation {
        none, curl, slide, shift
    }

    public abstract void paint(Canvas canvas, int width, int height);

    public void onFingerSingleTap(int x, int y) {
    }

    public void onFingerLongPress(int x, int y) {
    }

    public void onFingerMoveAfterLongPress(int x, int y) {
    }

    public void onFingerReleaseAfterLongPress(int x, int y) {
    }

    /** A horizontal swipe: forward when the finger moved to the left. */
    public void onFingerFling(boolean forward) {
    }
}
