/*
 * A SurfaceView that hosts a document viewer, draws its pages and forwards key, touch and
 * visibility input to it. Redraw requests never draw directly: the invalidate overloads post a
 * message to a Handler, whose handleMessage locks the surface canvas and draws the background
 * followed by either the current page-flip animation frame or the viewer's content. Page-turn and
 * background actions go through aniRefresh, which takes a "before" screenshot, performs the
 * action, takes an "after" screenshot and animates between the two. onActived(true) must come
 * before input arrives, because most handlers dereference the viewer. onActived(false) sets
 * isExited and nulls the shared state, and after that input is swallowed and redraws do nothing.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torsaza.framework.advert.AdvertDisplayManager;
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
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Registers itself as its own SurfaceHolder callback and acts as the viewer's host, so the viewer
 * calls back into refresh, aniRefresh, getTitle and stopFlipAnimation.
 */
public class AndroidKJFileView extends SurfaceView implements SurfaceHolder.Callback, IKJViewerHost {
    /**
     * Set in onActived(true) and nulled in releaseResource; most input handlers dereference it
     * without checking.
     */
    protected AndroidKJViewer viewer = null;
    /**
     * Non-null only while a page-flip animation runs. drawViewer then draws animation frames
     * instead of content, and aniRefresh returns true without starting a second animation.
     */
    protected AndroidBmpAnimator animator = null;
    protected IKJViewerEventListener viewerEventListener = null;
    /**
     * Re-initialised with this view and each frame's canvas in drawViewer before viewer.draw uses
     * it.
     */
    protected AndroidDisplay disp = new AndroidDisplay();
    /**
     * Reused on every frame to pass the canvas clip bounds to the viewer, so no Rect is allocated
     * per draw.
     */
    private Rect dirtyArea = new Rect();
    /**
     * Overwritten on every key-down with whether that key was MENU. onKeyUp opens the options menu
     * only when the matching down was also MENU.
     */
    private boolean keyMenuPressed = false;
    private Drawable bkgDrawable;
    private android.graphics.Rect _dirtyRc = new android.graphics.Rect();
    private Context mContext;
    /**
     * Reflective handles to MotionEvent's pointer methods, looked up on the first touch event that
     * is neither a plain down nor a plain up, then reused.
     */
    private Method getXMethod;
    private Method getYMethod;
    private Method getPointCountMethod;
    /**
     * These equal the platform's pointer action values. For example, a second finger landing gives
     * action 0x0105, and masking with 255 leaves 5.
     */
    private static final int ACTION_POINTER_DOWN = 5;
    private static final int ACTION_POINTER_UP = 6;
    private static final int ACTION_MASK = 255;

    /**
     * Both constructors keep the context, which later serves the display size and the casts to
     * TorsaZaApp, and run the same initUI setup.
     */
    public AndroidKJFileView(Context context) {
        super(context);
        mContext = context;
        initUI();
    }

    public AndroidKJFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI();
    }

    /**
     * Makes the view focusable so key events reach onKeyDown. Registers the text (type 1) and
     * picture (type 3) renders in the shared factory, which releaseResource unregisters again.
     * Hooks the surface callbacks so that surfaceChanged triggers a refresh.
     */
    private final void initUI() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        DocumentRenderFactory.registerRender(1, new AndroidTextDocumentRender());
        DocumentRenderFactory.registerRender(3, new AndroidPicDocumentRender());
        getHolder().addCallback(this);
    }

    /**
     * Keeps the drawable for drawViewer instead of handing it to the base class, and sizes it to
     * the whole display so it fills the canvas. d must not be null, because setBounds is called on
     * it at once.
     */
    @Override
    public void setBackgroundDrawable(Drawable d) {
        bkgDrawable = d;
        bkgDrawable.setBounds(0, 0, AndroidUtil.getDisplayWidth(mContext),
                AndroidUtil.getDisplayHeight(mContext));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Asks the viewer to reapply this view's background. It does nothing before a viewer has been
     * attached.
     */
    @Override
    public void resetKJViewerEnv() {
        if (viewer != null) {
            viewer.changeViewBkg(this, false);
        }
    }

    /**
     * Paints the background first. While an animation runs it draws one animator frame and
     * returns. On the frame where the animator reports it has stopped, it drops the animator, asks
     * the viewer for a full refresh, and still draws the content in this same pass.
     */
    protected void drawViewer(Canvas canvas) {
        if (bkgDrawable != null) {
            bkgDrawable.draw(canvas);
        } else {
            // With no background drawable, the canvas is cleared to fully transparent pixels.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        if (animator != null) {
            viewer.bmpAnimatorDraw(this, canvas, animator);
            if (!animator.isStop())
                return;
            animator = null;
            viewer.refresh(true, null);
        }
        if (animator == null) {
            if (!canvas.getClipBounds(_dirtyRc)) { // 获取canvas要裁剪的区域，没区域的话，说明要全部重绘
                viewer.setDirtyRect(null);
            } else {
                // The clip rectangle is copied in left, top, right, bottom order so the viewer can
                // limit its drawing to that area.
                dirtyArea.init(_dirtyRc.left, _dirtyRc.top, _dirtyRc.right, _dirtyRc.bottom);
                viewer.setDirtyRect(dirtyArea);
            }
            disp.init(this, canvas);
            viewer.draw(disp);
        }
    }

    /**
     * Acts only when called on the main thread; calls from other threads are dropped. A null rc
     * invalidates everything, and otherwise the int overload posts a new Rect built from rc.
     */
    @Override
    public void refresh(boolean animation, Rect rc) {
        if (android.os.Looper.getMainLooper().equals(android.os.Looper.myLooper())) {
            if (rc == null) {
                invalidate();
            } else {
                invalidate(rc.left, rc.top, rc.right, rc.bottom);
            }
        }
    }



    /**
     * The invalidate overloads skip the base implementation and post message 1 instead, so the
     * actual drawing happens later in handleMessage through update. Once releaseResource has
     * nulled the handler, they do nothing.
     */
    @Override
    public void invalidate() {
        if (handler != null)
            handler.sendEmptyMessage(1);
    }

    @Override
    public void invalidate(android.graphics.Rect dirty) {
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(1, dirty));
    }

    @Override
    public void invalidate(int left, int top, int right, int bottom) {
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(1, new android.graphics.Rect(left, top, right, bottom)));
    }



    // Draws the viewer straight onto the surface canvas
    private void update(android.graphics.Rect dirty) {
        // The whole surface is locked. lockCanvas returns null when no surface is available, and
        // that frame is then skipped.
        Canvas c = getHolder().lockCanvas();
        if (c != null) {
            drawViewer(c);
            getHolder().unlockCanvasAndPost(c);
        }
    }

    /**
     * On activation it adopts the viewer, attaches a new event listener, becomes the owner and
     * reapplies the background. On deactivation it sets isExited first, so input handlers bail
     * out, then stops the animation, detaches and releases the listener, clears the owner and
     * frees its resources. It works on the viewer parameter because the field is nulled at the
     * end.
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
            MLog.d("RESOURCE", "******AndroidKJFileView onActived(false)");
            isExited=true;
            if (animator != null) {
                animator.stop();
                animator = null;
            }
            if (viewerEventListener != null) {
                viewer.removeListener(viewerEventListener);
                ((AndroidKJViewerEventListener) viewerEventListener).release();
                viewerEventListener = null;
            }
            viewer.setOwner(null);
            releaseResource();
        }
    }

    /**
     * Carries out the action that aniRefresh animates. Codes 109, 123 and 124 reapply the
     * background, 116 moves to the next page and 117 to the previous page. Before a page move, a
     * text document that is not in normal mode and uses drag-page mode is switched back to normal
     * mode.
     */
    private final void onAction(int action) {
        if(isExited)
            return ;
        switch (action) {
            case 109:
            case 123:
            case 124:
                viewer.changeViewBkg(this, false);
                break;
            case 116:
                if (!viewer.isNormalMode() && viewer.getDocType() == 1 && viewer.setting.txtSetting.isDragPageMode()) {
                    viewer.setNormalMode();
                }
                if (viewer != null) {
                    viewer.doc.nextPage();
                }
                break;
            case 117:
                if (!viewer.isNormalMode() && viewer.getDocType() == 1 && viewer.setting.txtSetting.isDragPageMode()) {
                    viewer.setNormalMode();
                }
                if (viewer != null) {
                    viewer.doc.prevPage();
                }
                break;
            default:
                break;
        }
    }

    public void reLoad() {
        // mContext must be a TorsaZaApp. Nothing happens when no file path is open or
        // readBookId is -1.
        final String path = ((TorsaZaApp) mContext).getFrame().getOpenFilePath();
        if (path == null || ApplicationInfo.readBookId == -1) {
            return;
        }
        // When the charge call finishes, the callback reopens the same path with code 109, but
        // only if a user name is set and the viewer still exists.
        final NBSApiCallback cb = new NBSApiCallback() {
            @Override
            public void onFinished(Object obj) {
                if (!StringUtil.isEmpty(ApplicationInfo.nbsApi.getUserName()) && viewer != null) {
                    if (null != path)
                        viewer.asyncOpenFile(path, null, 109);
                }
            }
        };
        boolean logined = false;
        // With no network the user is prompted and nothing is opened. Only a logged-in user
        // reaches BookshelfOpen.
        if (!AndroidHardware.networkIsAvailable(mContext)) {
            ApplicationInfo.youNeedToOpenNet(mContext);
        } else if (ApplicationInfo.logined(mContext)) {
            logined = true;
        }
        if (logined) {
            ChargeCenter chargeCenter = new ChargeCenter(mContext);
            chargeCenter.BookshelfOpen(mContext, ApplicationInfo.readBookId, cb, true);
        }
    }

    /**
     * Returns true when an animation was started, when one is already running, or when no animator
     * could be built and a plain invalidate was posted instead. It returns false for other types,
     * and also when the viewer is closed or shows another view, the effect is disabled, or no
     * "before" image exists.
     */
    @Override
    public boolean aniRefresh(int type, Object param) {
        switch (type) {
            // Page turns play the turn sound and hide a visible reload view, then continue into
            // the shared animation path.
            case 116:
            case 117:
                viewer.turnPageSoundPlay();
                if (((TorsaZaApp) mContext).getFrame().getReloadViewVisibily() == View.VISIBLE) {
                    ((TorsaZaApp) mContext).getFrame().setReloadViewVisibility(View.INVISIBLE);
                }
                // fall through
            case 105:
            case 106:
            case 109:
            case 120:
            case 123:
            case 124:
                if (!viewer.isOpen() || viewer.getActiveView() != this) {
                    break;
                }
                if ((animator != null)) {
                    return true;
                }
                AnimationFX anifx = viewer.getAnimationFX(type);
                if (anifx == null || !anifx.isEnableFX())
                    break;
                Bitmap curScreen;
                Bitmap nextScreen;
                // For 105, 106, 109, 123 and 124 the "before" image is the viewer's stored
                // lastScreen. It is cleared so the next animation cannot reuse it. Other types
                // take a fresh screenshot here.
                switch (type) {
                    case 105:
                    case 106:
                    case 109:
                    case 123:
                    case 124:
                        curScreen = viewer.lastScreen;
                        viewer.lastScreen = null;
                        break;
                    default:
                        curScreen = viewer.createScreenShots(this);
                        break;
                }
                if (curScreen == null)
                    break;

                // The order is fixed: before shot, then the action, then the after shot. Taking
                // the after shot before the action would capture the same page twice.
                onAction(type);
                nextScreen = viewer.createScreenShots(this);
                animator = viewer.createBmpAnimator(curScreen, nextScreen, anifx);
                if (animator != null) {
                    animator.start(this);
                } else {
                    invalidate();
                }
                return true;
        }
        return false;
    }

    /**
     * Ends a running flip early and requests a full redraw, which reaches the surface through the
     * handler.
     */
    @Override
    public void stopFlipAnimation() {
        if (animator != null) {
            animator.stop();
            animator = null;
            refresh(true, null);
        }
    }

    /**
     * No viewer command is handled here; the result is always false.
     */
    @Override
    public boolean onViewerCmd(int cmd) {
        return false;
    }

    /**
     * After exit, every key is consumed. BACK first leaves auto-scroll mode and is consumed. Any
     * other key goes to the viewer, and then to the base class if the viewer does not handle it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(isExited)
            return true;
        boolean ret = false;
        keyMenuPressed = keyCode == KeyEvent.KEYCODE_MENU;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewer.isAutoScrollMode()) {
                viewer.setNormalMode();
                ret = true;
            }
        }
        if(!ret){
            ret = viewer.onKeyDown(keyCode);
            if (!ret) {
                ret = super.onKeyDown(keyCode, event);
            }
        }
        return ret;
    }

    /**
     * The viewer sees the key-up first. If it does not handle it, a MENU key-up that follows a
     * MENU key-down clears the open document's context info and shows options menu 13.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(isExited)
            return true;
        boolean ret = false;
        ret = viewer.onKeyUp(keyCode);
        if (!ret) {
            if ((keyCode == KeyEvent.KEYCODE_MENU && keyMenuPressed)) {
                if (viewer.isOpen()) {
                    viewer.doc.setContextInfo(null);
                }
                viewer.showOptionsMenu(13);
                keyMenuPressed = false;
                ret = true;
            }
        }
        if (!ret) {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        if(isExited)
            return ret;
        if (viewer != null && viewer.isOpen()) {
            // The advert view may consume the event; the original event is still used afterwards
            MotionEvent advertEvent = event;
            if (AdvertDisplayManager.getInstance().getDisplayType() != -1
                    && AdvertDisplayManager.getInstance().isAdvertPage(viewer)
                    && AdvertDisplayManager.getInstance().mBaseView != null) {
                advertEvent = AdvertDisplayManager.getInstance().mBaseView.dispatchTouchEventForInst(event);
            }
            if (advertEvent == null)
                return true;
            // Plain down and up events go to the viewer as single-point events at the primary
            // pointer's position and are consumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    viewer.onPointDown(0, (int) event.getX(), (int) event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                    viewer.onPointUp(0, (int) event.getX(), (int) event.getY());
                    return true;
                default:
                    // Defaults mean a single pointer with unset coordinates. Any reflection
                    // failure falls back to a pointer count of 1, so the event is handled as a
                    // one-finger gesture.
                    Integer pointCount = 1;
                    int x0 = -1;
                    int y0 = -1;
                    int x1 = -1;
                    int y1 = -1;
                    try {
                        if (getXMethod == null)
                            getXMethod = MotionEvent.class.getMethod("getX", int.class);
                        if (getYMethod == null)
                            getYMethod = MotionEvent.class.getMethod("getY", int.class);
                        if (getPointCountMethod == null)
                            getPointCountMethod = MotionEvent.class.getMethod("getPointerCount");
                        pointCount = (Integer) getPointCountMethod.invoke(event);
                        if (pointCount > 1) {
                            x0 = (int) ((Float) getXMethod.invoke(event, 0)).floatValue();
                            y0 = (int) ((Float) getYMethod.invoke(event, 0)).floatValue();
                            x1 = (int) ((Float) getXMethod.invoke(event, 1)).floatValue();
                            y1 = (int) ((Float) getYMethod.invoke(event, 1)).floatValue();
                        }
                    } catch (Exception e) {
                        pointCount = 1;
                    }
                    // The low byte holds the action, and the bits above it give the pointer index,
                    // which is ignored. Two-finger down and up are reported only when at least two
                    // pointers are present.
                    switch (event.getAction() & ACTION_MASK) {
                        case ACTION_POINTER_DOWN:
                            if (pointCount > 1) {
                                viewer.onPoint2Down(0, x0, y0, x1, y1);
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // A move with one pointer uses the primary pointer's position. With
                            // two or more it reports the first two pointers.
                            if (pointCount < 2) {
                                viewer.onPointMove(0, (int) event.getX(), (int) event.getY());
                            } else {
                                viewer.onPoint2Move(0, (int) x0, (int) y0, (int) x1, (int) y1);
                            }
                            return true;
                        case ACTION_POINTER_UP:
                            if (pointCount > 1) {
                                viewer.onPoint2Up(0, (int) x0, (int) y0, (int) x1, (int) y1);
                            }
                            return true;
                    }
                    break;
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (((TorsaZaApp) mContext).getFrame().getOpenFileStatus())
                reLoad();
            else if (viewer != null)
                viewer.setFullScreen(!viewer.setting.isFullScreenMode());
        }
        // Events not returned above, such as other actions or input while no document is open,
        // reach the base class.
        ret = super.onTouchEvent(event);
        return ret;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return super.onTrackballEvent(event);
    }

    /**
     * Acts only in text auto-scroll mode. When the window becomes visible it leaves block mode and
     * redraws; when it is hidden it enters block mode.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(isExited)
            return ;
        if (viewer != null && viewer.setting != null && viewer.setting.txtSetting != null && viewer.setting.txtSetting.isAutoScrollMode()) {
            if (visibility == View.VISIBLE) {
                viewer.setBlockMode(false);
                viewer.refresh(false, null);
            } else {
                viewer.setBlockMode(true);
            }
        }
    }

    /**
     * Requires the view's context to be an Activity; otherwise the cast throws.
     */
    public final Activity getActivity() {
        return (Activity) getContext();
    }

    /**
     * For EPUB2 or KOT composite text, the current inner file is matched by path, ignoring case,
     * against the chapter list, or against the inner-file list when there are no chapters. For
     * pictures inside a composite file the result is the name plus a 1-based position; for
     * example, curPos 2 of 10 pictures gives "name (3/10)".
     */
    @Override
    public String getTitle() {
        String title = null;
        // While a document is open the result can be null: for non-composite pictures, other document
        // types, or when any Exception or Error is swallowed below. The app name is used only when
        // no document is open.
        if(!isExited && viewer != null && viewer.isOpen()){
            KJFileUrl url = KJFileUrl.parse((String) viewer.doc.getFullPath());
            String tmp = null;
            String fileName = FileInfo.getFileName(url.filePath);
            try {
                switch (viewer.getDocType()) {
                    case 1:
                        if (url.isCompositeFile()) {
                            if (viewer.isFormat("EPUB2") || viewer.isFormat("KOT")) {
                                InnerFileInfo curInnerFile = viewer.doc.getCurOpenInnerFile();
                                List<InnerFileInfo> compositeFileChapters = viewer.doc.getCompositeFileChapters();
                                if (compositeFileChapters == null || compositeFileChapters.isEmpty())
                                    compositeFileChapters = viewer.doc.getInnerFiles();
                                InnerFileInfo info = null;
                                if (compositeFileChapters != null) {
                                    for (InnerFileInfo inner : compositeFileChapters) {
                                        if (inner == null || StringUtil.isEmpty(inner.innerFilePath))
                                            continue;
                                        if (inner.innerFilePath.equalsIgnoreCase(curInnerFile.innerFilePath)) {
                                            info = inner;
                                            break;
                                        }
                                    }
                                }
                                tmp = info!=null?info.title:null;
                                if(tmp==null){
                                    tmp = curInnerFile.title;
                                }
                            }else if(!viewer.isChmFormat()){
                               // Other composite formats, except CHM, are titled by the inner
                               // file's name.
                               tmp =  FileInfo.getFileName(url.innerFilePath);
                            }
                            if(tmp==null)
                                tmp = fileName;
                            return tmp;
                        }
                        // a single text file is titled by its name (the info bar, the lock screen)
                        title = fileName;
                        break;
                    case 3:
                        if (url.isCompositeFile()) {
                            IPicDocument doc = (IPicDocument) viewer.doc;
                            IKJPicFile picf = doc.getIKJPicFile();
                            return FileInfo.getFileName(url.filePath) + " ("
                                    + (doc.getCurPos() + 1) + "/" + picf.getPicCount() + ")";
                        }
                        break;
                }
            }catch (Exception e){

            }catch (java.lang.Error e){

            }
        }else {
            title = getActivity().getString(R.string.app_name);
        }
        return title;
    }

    /**
     * A change in surface size or format triggers a full refresh, so the whole surface is redrawn
     * through the handler.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        refresh(false, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
    /**
     * Set once, on deactivation; nothing in this class resets it.
     */
    private boolean isExited = false;
    /**
     * Pending draw messages are removed first, so none of them runs after the fields below are
     * nulled. The renders are unregistered from the shared factory, and nulling the handler turns
     * later invalidate calls into no-ops.
     */
    private void releaseResource(){
        MLog.d("RESOURCE", "******AndroidKJFileView releaseResource");
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        DocumentRenderFactory.unregisterRender(1);
        DocumentRenderFactory.unregisterRender(3);
        viewer = null;
        disp = null;
        dirtyArea = null;
        _dirtyRc = null;
        bkgDrawable = null;
        mContext = null;
        handler = null;
    }

    android.graphics.Rect updateRect = new android.graphics.Rect();
    /**
     * This handler binds to the looper of the thread that builds the view. Every message, whatever
     * its what value, is treated as a redraw, and obj is read as the dirty Rect, which is null for
     * a full invalidate.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            android.graphics.Rect rc = (android.graphics.Rect) msg.obj;
            update(rc);
        }
    };

    /**
     * Single back-key callback that setKeyEvent stores.
     */
    public interface KeyEventListener {
        public void onKeyBack();
    }
    private KeyEventListener keyEventListener;
    /**
     * Replaces any earlier listener; null is accepted.
     */
    public void setKeyEvent(KeyEventListener listener){
        this.keyEventListener = listener;
    }
}
