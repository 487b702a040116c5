package com.torsaza.framework.os.android.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;
import com.torsaza.framework.os.android.ui.main.AndroidAsyncTaskOpenFile;
import com.torsaza.framework.os.android.ui.main.AndroidBmpAnimator;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;

/**
 * The viewer of the reading screen: KJViewer on Android. It lives in an AndroidKJFileViewFrame,
 * whose active render view shows the open document. It gives the views what they need for page
 * turns (screenshots, the animator and its effect), the background of the theme, and opens files
 * off the UI thread (asyncOpenFile). Commands that neither the view nor the document handle go to
 * the frame (menu, search, reload).
 */
public class AndroidKJViewer extends KJViewer {
    /**
     * The screen before a file was (re)opened or a navigation step, taken so the view can animate
     * from it to the new page (commands 105, 106, 109, 123, 124). The view that uses it clears it.
     */
    public Bitmap lastScreen;

    private Activity activity;
    private AndroidKJFileViewFrame frame;
    private final AnimationFX reverseFX = new AnimationFX();

    public AndroidKJViewer(Activity activity, AndroidKJFileViewFrame frame, IViewerSettingDao dao) {
        super(dao);
        this.activity = activity;
        this.frame = frame;
    }

    public Activity getActivity() {
        return activity;
    }

    public AndroidKJFileViewFrame getFrame() {
        return frame;
    }

    /** The render view that shows the open document (null once the frame is released). */
    public View getActiveView() {
        return frame != null ? frame.getActiveView() : null;
    }

    /**
     * Paints the page background of the theme of the open document (pictures: the picture theme)
     * on view; refresh redraws the page.
     */
    public void changeViewBkg(View view, boolean refresh) {
        if (view == null || activity == null) {
            return;
        }
        Theme theme = getDocType() == 3 ? setting.picTheme : setting.txtTheme;
        Drawable bkg = ResourceManager.createBkgDrawable(activity, theme.bkg);
        if (bkg != null) {
            view.setBackgroundDrawable(bkg);
        }
        if (refresh) {
            refresh(true, null);
        }
    }

    /**
     * Paper mode (the drag tool turns pages by dragging) gives way to the default tool while the
     * text scrolls by itself (isScroll true) and comes back when it stops.
     */
    public void changePageMode(boolean isScroll) {
        if (!isOpen() || getDocType() != 1) {
            return;
        }
        KJViewerToolPool pool = doc.getToolPool();
        IKJViewerTool tool = pool.findByName(isScroll ? setting.globSetting.txtDefaultToolName : "Text.DragTool");
        if (tool != null && tool != pool.getActiveTool()) {
            pool.setActiveTool(tool);
        }
    }

    /** failed: the last open failed; the frame offers to reload (a tap on the page reopens it). */
    public void changeOpenFileStatus(boolean failed) {
        if (frame != null) {
            frame.setOpenFileStatus(failed);
        }
    }

    public void showOptionsMenu(int menuId) {
        if (frame != null) {
            frame.showOptionsMenu(menuId);
        }
    }

    public Bitmap createScreenShots(View view) {
        return AndroidBmpAnimator.createScreenShots(view);
    }

    /** The animation from the screen cur to next (null without a next screen). */
    public AndroidBmpAnimator createBmpAnimator(Bitmap cur, Bitmap next, AnimationFX fx) {
        if (next == null || fx == null) {
            return null;
        }
        return new AndroidBmpAnimator(this, activity, cur, next, fx, getCurBkg());
    }

    /** The animation of a view that draws the new page itself: screen leaves over the background. */
    public AndroidBmpAnimator createBmpAnimator(Bitmap screen, AnimationFX fx) {
        return createBmpAnimator(null, screen, fx);
    }

    /** Draws the running animation on canvas; asks view for the next frame until it is over. */
    public void bmpAnimatorDraw(View view, Canvas canvas, AndroidBmpAnimator animator) {
        if (animator == null || animator.isStop()) {
            return;
        }
        animator.draw(canvas);
        if (animator.isOver()) {
            animator.stop();
        } else {
            view.invalidate();
        }
    }

    /**
     * The page-turn effect of a command: 116/117 next/previous page (the picture or the text
     * effect), 105/106 previous/next file, 109 open, 120 full screen, 123/124 forward/back. The
     * backward commands (117, 105, 124) play the reverse of the paired effect (1 and 2 slide left
     * and right, 3 and 4 up and down, 5 and 6 cover, 7 and 8 flip, 9 and 10 fade, 12 and 13).
     * null for other commands.
     */
    public AnimationFX getAnimationFX(int cmd) {
        AnimationFX fx;
        switch (cmd) {
            case 116:
            case 117:
                fx = getDocType() == 3 ? setting.mediaSetting.aniFXPicNextPage : setting.mediaSetting.aniFXTxtNextPage;
                break;
            case 105:
            case 106:
            case 109:
            case 120:
            case 123:
            case 124:
                fx = setting.mediaSetting.aniFXFullScreen;
                break;
            default:
                return null;
        }
        if (cmd == 117 || cmd == 105 || cmd == 124) {
            int t = fx.fxType;
            if (t == 1 || t == 3 || t == 5 || t == 7 || t == 9 || t == 12) {
                reverseFX.init(fx);
                reverseFX.fxType = t + 1;
                return reverseFX;
            }
        }
        return fx;
    }

    @Override
    public boolean openFile(String filePath, Bookmark startBmc, int turnPageType) {
        takeLastScreen(turnPageType);
        return super.openFile(filePath, startBmc, turnPageType);
    }

    /** The render view of the new document's type hosts the viewer before the events go out. */
    @Override
    public void onPostOpenFile(String filePath, boolean isSuccess, int turnPageType) {
        if (isSuccess && frame != null) {
            frame.activateViewForDoc(getDocType());
        }
        super.onPostOpenFile(filePath, isSuccess, turnPageType);
    }

    /** Opens the file off the UI thread (AndroidAsyncTaskOpenFile); the result comes as events. */
    @Override
    public boolean asyncOpenFile(String filePath, Bookmark startBmc, int turnPageType) {
        if (activity == null || settingDao == null) {
            return false;
        }
        takeLastScreen(turnPageType);
        return AndroidAsyncTaskOpenFile.openFile(activity, this, filePath, startBmc, turnPageType) != null;
    }

    @Override
    public boolean onCmd_NavigateBack() {
        takeLastScreen(124);
        return super.onCmd_NavigateBack();
    }

    @Override
    public boolean onCmd_NavigateFront() {
        takeLastScreen(123);
        return super.onCmd_NavigateFront();
    }

    /** Commands the view and the document leave go to the frame. */
    @Override
    public boolean onViewerCmd(int cmd) {
        boolean ret = super.onViewerCmd(cmd);
        if (!ret && frame != null) {
            ret = frame.onFrameCmd(cmd);
        }
        return ret;
    }

    @Override
    public void exit(boolean saveSetting) {
        super.exit(saveSetting);
        freeLastScreen();
        activity = null;
        frame = null;
    }

    private void takeLastScreen(int cmd) {
        if (!isOpen()) {
            return;
        }
        AnimationFX fx = getAnimationFX(cmd);
        View view = getActiveView();
        if (fx != null && fx.isEnableFX() && view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            freeLastScreen();
            lastScreen = createScreenShots(view);
        }
    }

    private void freeLastScreen() {
        if (lastScreen != null) {
            AndroidBmpAnimator.freeScreenShots(lastScreen);
            lastScreen = null;
        }
    }

    private com.torsaza.framework.model.viewer.config.TextBackground getCurBkg() {
        return getDocType() == 3 ? setting.picTheme.bkg : setting.txtTheme.bkg;
    }

    /**
     * The theme at position of the theme grid (KReaderSetTheme) becomes the theme of the text
     * (keeping the reader's font size, gaps and face) and the day theme the night mode switches
     * back to; the page is redrawn and the setting kept.
     */
    public void onCmd_ThemeSettingNew(com.torsaza.framework.os.android.ui.page.ThemePage themePage, int position) {
        if (themePage == null || position < 0 || position >= themePage.getDataModel().size()) {
            return;
        }
        Theme theme = (Theme) themePage.getDataModel().get(position).tag;
        if (theme == null) {
            return;
        }
        setting.applyTheme((Theme) theme.clone(), false);
        if (theme.id != setting.txtNeightTheme.id) {
            setting.txtDayTimeTheme = (Theme) setting.txtTheme.clone();
        }
        fireChangeThemeEvent(null);
        saveSetting();
    }
}
