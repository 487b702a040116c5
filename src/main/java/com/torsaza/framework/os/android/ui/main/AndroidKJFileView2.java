/*
 * An Android view that hosts a KJViewer: it passes drawing, key and touch input to the viewer and
 * runs bitmap page-flip animations in between. onActived binds a viewer and its event listener.
 * aniRefresh screenshots the view before and after a page action and turns the pair into an
 * animator. While the animator field is set, draw lets the viewer paint animation frames;
 * otherwise onDraw hands the canvas clip to the viewer as a dirty rectangle and lets it render.
 * onDraw and the key, touch and visibility handlers read the viewer field without a null check, so
 * onActived(viewer, true) must run first.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.pic.IKJPicFile;
import com.torsaza.framework.model.viewer.DocumentRenderFactory;
import com.torsaza.framework.model.viewer.IKJViewerEventListener;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.IPicDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.AndroidKJViewerEventListener;
import com.torsaza.framework.os.android.model.AndroidPicDocumentRender;
import com.torsaza.framework.os.android.model.AndroidTextDocumentRender;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.List;

public class AndroidKJFileView2 extends View implements IKJViewerHost {

    /**
     * Assigned only on activation; deactivation detaches the listener and owner but leaves this
     * field pointing at the old viewer.
     */
    protected AndroidKJViewer viewer = null;
    /**
     * Non-null exactly while a flip animation runs; draw and onDraw both branch on it.
     */
    protected AndroidBmpAnimator animator = null;
    protected IKJViewerEventListener viewerEventListener = null;
    /**
     * Re-initialised with this view and the current canvas on every onDraw, then handed to the
     * viewer.
     */
    protected AndroidDisplay disp = new AndroidDisplay();
    /**
     * Reused each frame and filled from _dirtyRc before being handed to the viewer.
     */
    private Rect dirtyArea = new Rect();

    /**
     * Rewritten on every key down, so it is true only when the most recent key down was MENU;
     * onKeyUp opens the menu only in that case.
     */
    private boolean keyMenuPressed = false;
    private Boolean isHardwareAccelerated = null;

    public AndroidKJFileView2(Context context) {
        super(context);
        initUI();
    }

    public AndroidKJFileView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    /**
     * Runs on every construction, so each new view registers fresh text (type 1) and picture (type
     * 3) renders with the factory.
     */
    private final void initUI() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        DocumentRenderFactory.registerRender(1, new AndroidTextDocumentRender());
        DocumentRenderFactory.registerRender(3, new AndroidPicDocumentRender());
    }

    @Override
    public void resetKJViewerEnv() {
        if (viewer != null)
            viewer.changeViewBkg(this, false);
    }

    /**
     * While animating, View.draw is bypassed, so onDraw is not called and the viewer paints the
     * animation frame. Once the animator reports it has stopped, the field is cleared so the next
     * pass renders normally.
     */
    @Override
    public void draw(Canvas canvas) {
        if (animator == null) {
            super.draw(canvas);
        }
        else {
            viewer.bmpAnimatorDraw(this, canvas, animator);
            if (animator.isStop()) {
                animator = null;
            }
        }
    }

    @Override
    public void refresh(boolean delayed, Rect rect) {
        // 剔除非UI线程的刷新操作，否则会触发 ViewRootImpl$CalledFromWrongThreadException 异常
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            return;
        }

        // A null rect invalidates the whole view; otherwise only the given left, top, right,
        // bottom area is redrawn.
        if (rect == null) {
            invalidate();
        } else {
            invalidate(rect.left, rect.top, rect.right, rect.bottom);
        }
    }
    
    /**
     * Activation casts to AndroidKJViewer, so any other KJViewer type throws here. It registers a
     * new listener and makes this view the owner. Deactivation stops any running animation first,
     * then detaches from the viewer passed in.
     */
    @Override
    public void onActived(KJViewer viewer, boolean actived) {
        if (actived) {
            this.viewer = (AndroidKJViewer) viewer;
            viewerEventListener = new AndroidKJViewerEventListener(this.viewer);
            viewer.addListener(viewerEventListener);
            viewer.setOwner(this);
            resetKJViewerEnv();
        } else {
            if (this.animator != null) {
                this.animator.stop();
                this.animator = null;
            }

            if (viewerEventListener != null) {
                viewer.removeListener(viewerEventListener);
                viewerEventListener = null;
            }
            viewer.setOwner(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.animator == null) {
            // getClipBounds returns false when the clip is empty; the viewer then gets a null
            // dirty rect. Example: a clip of (0,0,480,800) is copied into dirtyArea and passed on.
            if (!canvas.getClipBounds(_dirtyRc)) {
                viewer.setDirtyRect(null);
            } else {
                dirtyArea.init(_dirtyRc.left, _dirtyRc.top, _dirtyRc.right, _dirtyRc.bottom);
                viewer.setDirtyRect(dirtyArea);
            }
            this.disp.init(this, canvas);
            viewer.draw(this.disp);
        }
    }

    /**
     * 109, 123 and 124 only redraw the background; 117 goes to the previous page and 116 to the
     * next; other codes do nothing. A text document (type 1) in drag-page mode is first returned
     * to normal mode.
     */
    private final void onAction(int action) {
        switch (action) {
            case 109:
            case 123:
            case 124:
                viewer.changeViewBkg(this, false);
                break;
            case 117:
                if (!viewer.isNormalMode() && viewer.getDocType() == 1 && viewer.setting.txtSetting.isDragPageMode())
                    viewer.setNormalMode();
                viewer.doc.prevPage();
                break;
            case 116:
                if (!viewer.isNormalMode() && viewer.getDocType() == 1 && viewer.setting.txtSetting.isDragPageMode())
                    viewer.setNormalMode();
                viewer.doc.nextPage();
                break;
        }
    }
    
    /**
     * Returns true when the action was handled here, animated or not. False means nothing was
     * changed, so the caller must carry out the action itself. 105, 106 and 120 pass this filter,
     * but onAction does nothing for them.
     */
    @Override
    public boolean aniRefresh(int action, Object object) {
        switch (action) {
            case 105:
            case 106:
            case 109:
            case 116:
            case 117:
            case 120:
            case 123:
            case 124:
                break;
            default:
                return false;
        }

        // 翻页声音
        if (action == 116 || action == 117) {
            // The sound plays before the open and active-view checks, so it can play even when
            // this method returns false.
            viewer.turnPageSoundPlay();
        }

        if (!viewer.isOpen()) {
            return false;
        }

        if (viewer.getActiveView() != this) {
            return false;
        }

        // An animation is already running, so the new action is swallowed rather than queued.
        if (this.animator != null) {
            return true;
        }

        AnimationFX fx = viewer.getAnimationFX(action);
        if (fx == null || !fx.isEnableFX()) {
            return false;
        }

        // For 105, 106, 109, 123 and 124 the "before" image is the viewer's stored last screen,
        // cleared so it is used only once; 116, 117 and 120 take a fresh screenshot before the
        // page changes.
        Bitmap prevView = viewer.lastScreen;
        switch (action) {
            case 105:
            case 106:
            case 109:
            case 123:
            case 124:
                viewer.lastScreen = null;
                break;
            default:
                prevView = viewer.createScreenShots(this);
                break;
        }
        // Returning here happens before onAction, so the page has not moved.
        if (prevView == null) {
            return false;
        }

        onAction(action);// 翻到新的页面
        // This must come after onAction so the second screenshot shows the new page.
        Bitmap curView = viewer.createScreenShots(this);
        this.animator = viewer.createBmpAnimator(prevView, curView, fx);
        if (this.animator != null) {
            this.animator.start(this);
            return true;
        }
        // With no animator the action has already been applied, so a plain redraw is enough.
        invalidate();
        return true;
    }

    /**
     * Compresses the bitmap to JPEG at quality 30 in memory, then writes the bytes to filePath.
     * Returns the path, or null for a null bitmap or when opening or writing the file throws. An
     * Error during compression is caught, and whatever bytes were buffered are still written.
     */
    private String storeImageToFile(String filePath, Bitmap bmp) {
        if (bmp == null) {
            return null;
        }

        File file = new File(filePath);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 30, bos);
        } catch (OutOfMemoryError e) {

        } catch (Error e) {

        }
        byte[] datas = bos.toByteArray();
        RandomAccessFile stream = null;
        try {
            stream = new RandomAccessFile(file, "rw");
            stream.write(datas);
        } catch (Exception e1) {
            return null;
        }
        try {
            bos.close();
            stream.close();
        } catch (IOException e) {

        }
        return filePath;
    }
    
    /**
     * Does nothing when no animation runs. The refresh is dropped off the main thread, like any
     * other refresh call.
     */
    @Override
    public void stopFlipAnimation() {
        if (this.animator != null) {
            this.animator.stop();
            this.animator = null;
            this.refresh(true, null);
        }
    }

    /**
     * Falls back to the app name when no document is open; otherwise it starts from the file name
     * of the parsed URL. For a composite picture file it appends a one-based position, e.g. curPos
     * 0 of 12 pictures gives "name (1/12)". Any exception or Error keeps the title built so far.
     */
    @Override
    public String getTitle() {
        if (!viewer.isOpen())
            return getActivity().getString(R.string.app_name);

        String title = null;
        KJFileUrl fileUrl = KJFileUrl.parse((String) viewer.doc.getFullPath());
        title = FileInfo.getFileName(fileUrl.filePath);

        try {
            switch (viewer.getDocType()) {
                case 3:
                    if (fileUrl.isCompositeFile()) {
                        IPicDocument doc = (IPicDocument) viewer.doc;
                        IKJPicFile picFile = doc.getIKJPicFile();
                        title = FileInfo.getFileName(fileUrl.filePath) + " (" + (doc.getCurPos() + 1L)
                                + "/" + picFile.getPicCount() + ")";
                    }
                    break;
                case 1:
                    if (fileUrl.isCompositeFile()) {
                        // For EPUB2/KOT, the chapter whose inner path matches the open inner file
                        // (ignoring case) supplies the title. The full inner file list is used
                        // when the chapter list is null or empty.
                        if (viewer.isFormat("EPUB2") || viewer.isFormat("KOT")) {
                            InnerFileInfo openInnerFile = viewer.doc.getCurOpenInnerFile();

                            List<InnerFileInfo> chapters = viewer.doc.getCompositeFileChapters();
                            if (chapters == null || chapters.isEmpty()) {
                                chapters = viewer.doc.getInnerFiles();
                            }

                            if (chapters != null) {
                                for (InnerFileInfo info : chapters) {
                                    if (info != null && !StringUtil.isEmpty(info.innerFilePath)
                                            && info.innerFilePath.equalsIgnoreCase(openInnerFile.innerFilePath)) {
                                        title = info.title;
                                        break;
                                    }
                                }
                            }

                        } else if (!viewer.isChmFormat())
                            title = FileInfo.getFileName(fileUrl.innerFilePath);
                    }
                    break;
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return title;
    }

    /**
     * Throws ClassCastException if the view was created with a context that is not an Activity.
     */
    public final Activity getActivity() {
        return (Activity) getContext();
    }

    @Override
    public boolean onViewerCmd(int action) {
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        this.keyMenuPressed = keyCode == KeyEvent.KEYCODE_MENU;
        // BACK only leaves auto-scroll mode here; in any other mode it goes to the viewer and then
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && viewer.isAutoScrollMode()) {
            viewer.setNormalMode();
            return true;
        }
        if (viewer.onKeyDown(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The viewer gets first refusal; the menu logic below runs only if it declines.
        if (viewer.onKeyUp(keyCode))
            return true;
        if (keyCode == KeyEvent.KEYCODE_MENU && this.keyMenuPressed) {
            // Clears the document's context info before showing options menu 13, but only when a
            // document is open.
            if (viewer.isOpen())
                viewer.doc.setContextInfo(null);
            viewer.showOptionsMenu(13);
            this.keyMenuPressed = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * These match the Android masked action codes for secondary pointer down (5) and up (6).
     */
    private static final int ACTION_MASK = 0xFF;
    private static final int ACTION_POINTER_DOWN = 5;
    private static final int ACTION_POINTER_UP = 6;
    /**
     * Looked up once, on the first touch event that reaches the reflection block, then cached for
     * later events.
     */
    private Method getXMethod;
    private Method getYMethod;
    private Method getPointCountMethod;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no document open, lifting the finger toggles full-screen mode; the event still goes
        // to the default handler.
        if (!viewer.isOpen()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                viewer.setFullScreen(!viewer.setting.isFullScreenMode());
            }
            return super.onTouchEvent(event);
        }

        final int action = event.getAction();
        // Compared against the unmasked action, so only primary pointer down and up match here,
        // using pointer 0.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                viewer.onPointDown(0, (int) event.getX(), (int) event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                viewer.onPointUp(0, (int) event.getX(), (int) event.getY());
                return true;
            default:
                break;
        }

        Integer pointCount = 1;
        int x0 = -1, y0 = -1, x1 = -1, y1 = -1;
        // 通过反射读取多点触控坐标
        try {
            if (getXMethod == null)
                getXMethod = MotionEvent.class.getMethod("getX", int.class);
            if (getYMethod == null)
                getYMethod = MotionEvent.class.getMethod("getY", int.class);
            if (getPointCountMethod == null)
                getPointCountMethod = MotionEvent.class.getMethod("getPointerCount");

            pointCount = (Integer) getPointCountMethod.invoke(event);
            // Coordinates are read only with two or more pointers and stay -1 otherwise; pointers
            // beyond the second are ignored.
            if (pointCount > 1) {
                x0 = (int) ((Float) getXMethod.invoke(event, 0)).floatValue();
                y0 = (int) ((Float) getYMethod.invoke(event, 0)).floatValue();
                x1 = (int) ((Float) getXMethod.invoke(event, 1)).floatValue();
                y1 = (int) ((Float) getYMethod.invoke(event, 1)).floatValue();
            }
        }
        catch (Exception e) {
            // Any reflection failure falls back to single-pointer handling.
            pointCount = 1;
        }

        // Masking strips the pointer index bits. E.g. 0x0105 (second pointer down) & 0xFF = 5,
        // which selects the pointer-down case.
        switch (action & ACTION_MASK) {
            case ACTION_POINTER_DOWN:
                if (pointCount > 1)
                    viewer.onPoint2Down(0, x0, y0, x1, y1);
                return true;
            case ACTION_POINTER_UP:
                if (pointCount > 1)
                    viewer.onPoint2Up(0, x0, y0, x1, y1);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pointCount < 2)
                    viewer.onPointMove(0, (int) event.getX(), (int) event.getY());
                else {
                    viewer.onPoint2Move(0, x0, y0, x1, y1);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return super.onTrackballEvent(event);
    }

    /**
     * Only in auto-scroll mode: hiding the window blocks the viewer, and showing it unblocks the
     * viewer and forces a refresh.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (viewer.setting.txtSetting.isAutoScrollMode()) {
            if (visibility == View.VISIBLE) {
                viewer.setBlockMode(false);
                viewer.refresh(false, null);
            } else {
                viewer.setBlockMode(true);
            }
        }
    }

    /**
     * Reused by onDraw to receive the canvas clip bounds.
     */
    private android.graphics.Rect _dirtyRc = new android.graphics.Rect();
}
