package com.torsaza.framework.os.android.ui.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView, which Robolectric leaves out (its holder hands out no canvas):
 * the surface is a bitmap of the view's size that lockCanvas/unlockCanvasAndPost paint, and the
 * window's drawing shows it where the view lies. The reading screen's page view draws this way.
 * Used with @Config(shadows = ShadowSurfaceHost.class).
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceHost extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private Bitmap surface;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void draw(Canvas canvas) {
        if (surface != null) {
            canvas.drawBitmap(surface, 0, 0, null);
        }
    }

    /** A view that does not draw itself (SurfaceView's default) is drawn through dispatchDraw. */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        draw(canvas);
    }

    /** What the view last posted to its surface (null before its first frame). */
    public Bitmap getSurface() {
        return surface;
    }

    class Holder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                return null;
            }
            if (surface == null || surface.getWidth() != view.getWidth() || surface.getHeight() != view.getHeight()) {
                surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(surface);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
