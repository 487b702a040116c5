/*
 * Shows an HTML document for the viewer framework by stacking a WebView and a bottom progress
 * overlay in one FrameLayout, which registers itself with DocumentRenderFactory and binds to an
 * AndroidKJViewer when activated. Touch and key input goes to the viewer first or alongside the
 * WebView, and link clicks for local paths are passed to viewer.openFile instead of being loaded
 * directly. The reading position is the scroll offset as a fraction of the scaled content height,
 * mapped onto 0 to 100,000,000. A pending bookmark is applied through the handler once the page
 * has drawn, and theme changes set the font size and inject JavaScript for the text colour.
 * Page-flip effects paint a bitmap animator in place of the normal drawing until the animator
 * stops.
 */
package com.torsaza.framework.os.android.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.DocumentRenderFactory;
import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IHtmlDocumentRender;
import com.torsaza.framework.model.viewer.IKJViewerEventListener;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerEventArgs;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerHtmlDefaultTool;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.AndroidKJViewerEventListener;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * JavaScript is turned on for the WebView, and URLs built with the javascript: scheme are used to
 * restyle loaded pages.
 */
@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class AndroidKJFileHtmlView2 extends FrameLayout implements IHtmlDocumentRender, IKJViewerHost {
    // WebView that reads the outer view's viewer, handler and keyMenuPressed, so it only works as
    // part of an AndroidKJFileHtmlView2.
    private class HtmlView extends WebView {
        public HtmlView(Context context) {
            this(context, null);
        }

        public HtmlView(Context context, AttributeSet attrs) {
            this(context, attrs, android.R.attr.webViewStyle);
        }

        public HtmlView(Context context, AttributeSet attrs, int defStyle) {
            this(context, attrs, defStyle, null);
        }

        /**
         * The options map is accepted but not read; every constructor ends here so initUI runs
         * exactly once.
         */
        protected HtmlView(Context context, AttributeSet attrs, int defStyle, Map<String, Object> options) {
            super(context, attrs, defStyle);
            initUI(context);
        }

        /**
         * Sets up the clients, the picture listener and the settings before any page is loaded.
         */
        private final void initUI(Context context) {
            setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            setWebViewClient(new HtmlViewClient());
            setWebChromeClient(new HtmlViewChromeClient());
            setPictureListener(new PictureListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onNewPicture(WebView view, Picture picture) {
                    // The handler is created together with the outer view, so the check only fails
                    // during construction; the one-second delay lets layout settle so that
                    // getContentHeight is non-zero when the handler checks it.
                    if (handler != null) {
                        // restore the pending bookmark position once the content has been drawn
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            });
            WebSettings webSettings = getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setAllowFileAccess(true);
            // Pages that do not declare a charset are decoded as GBK.
            webSettings.setDefaultTextEncodingName("GBK");
            webSettings.setSavePassword(false);
            webSettings.setSaveFormData(false);
            // This runs from the outer constructor, before onActived sets viewer, so zoom starts
            // disabled; resetKJViewerEnv applies the real gesture setting later.
            boolean enableZoom = viewer == null ? false : viewer.setting.txtGesture.gtMultiPtsZoom;
            webSettings.setSupportZoom(enableZoom);
            webSettings.setBuiltInZoomControls(enableZoom);

            // The cast needs the hosting context to be an Activity; any other context throws
            // ClassCastException here.
            boolean hasNetwork = AndroidHardware.networkIsAvailable((Activity) context);
            setNetworkAvailable(hasNetwork);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            // Volume keys are offered to the viewer first, and the WebView only sees them when the
            // viewer declines.
            boolean breturn = true;
            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // This only records the press; the menu opens in onKeyUp, so a key-up without a
                // matching key-down in this view is ignored.
                keyMenuPressed = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (viewer.onKeyDown(keyCode)) {
                    return breturn;
                }
                break;

            default:
                break;
            }
            breturn = super.onKeyDown(keyCode, event);
            return breturn;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {

            boolean breturn = true;
            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (keyMenuPressed) {
                    // Context info is cleared only when a document is open, because viewer.doc is
                    // read here.
                    if (viewer.isOpen()) {
                        viewer.doc.setContextInfo(null);
                    }
                    viewer.showOptionsMenu(13);
                }
                keyMenuPressed = false;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            // When the viewer declines a volume key-up, control falls into default so the WebView
            // still handles it.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (viewer.onKeyUp(keyCode)) {
                    return breturn;
                }
                // falls through when the viewer does not handle the key

            default:
                breturn = super.onKeyUp(keyCode, event);
                break;
            }
            return breturn;
        }

        /**
         * Long-press mode exists only when the active tool is the HTML default tool; any other
         * tool, or none, counts as false.
         */
        private boolean isLongPressMode() {
            IKJViewerTool tool = viewer.getActiveTool();
            if (tool == null || !(tool instanceof KJViewerHtmlDefaultTool)) {
                return false;
            }
            return ((KJViewerHtmlDefaultTool) tool).isLongPressStatus();
        }

        /**
         * Down and move events go to the viewer and then fall through to the WebView at the end,
         * so scrolling still works; only the up event is handled specially.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean breturn = true;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                viewer.onPointDown(0, (int) event.getX(), (int) event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                viewer.onPointMove(0, (int) event.getX(), (int) event.getY());
                break;

            case MotionEvent.ACTION_UP:
                // In long-press mode the WebView never receives the up event, so the viewer's
                // selection gesture is not interrupted by a click.
                if (isLongPressMode()) {
                    viewer.onPointUp(0, (int) event.getX(), (int) event.getY());
                } else {
                    super.onTouchEvent(event);
                    // The WebView handles the up event first, so the hit test describes what was
                    // tapped: images, empty areas or no result count as a viewer tap, while links
                    // and other targets deactivate the active tool.
                    HitTestResult hitResult = webView.getHitTestResult();
                    if (hitResult == null || hitResult.getType() == HitTestResult.IMAGE_TYPE
                            || hitResult.getType() == HitTestResult.UNKNOWN_TYPE) {
                        viewer.onPointUp(0, (int) event.getX(), (int) event.getY());
                    } else {
                        viewer.getActiveTool().onDeactive();
                    }
                }
                // Every up event refreshes the info area and is reported as consumed.
                viewer.updateInfoArea(false, true);
                return breturn;

            default:
                break;
            }
            return super.onTouchEvent(event);
        }

        /**
         * Content height is in unscaled page units, so it is multiplied by the zoom; for example,
         * 2000 at scale 1.5 gives 3000 pixels, the same unit as getScrollY.
         */
        public float getRealContentHeight() {
            return getContentHeight() * getScale();
        }

        /**
         * At the end when the bottom edge reaches the scroll range; for example, scrollY 2400 plus
         * height 600 against a range of 3000 counts as the end.
         */
        public boolean isEof() {
            int range = computeVerticalScrollRange();
            return getScrollY() + getHeight() >= range;
        }

        public boolean isBof() {
            return getScrollY() == 0;
        }

        /**
         * Sends a left-shift key-down to the WebView; any Exception or Error is swallowed, so the
         * call never throws.
         */
        @SuppressWarnings("deprecation")
        public void selectAndCopyText() {
            try {
                dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0));
            } catch (Exception e) {
            } catch (Error e) {
            }
        }
    }

    // Decides which link loads stay in the WebView and which are turned into file paths for the
    // viewer.
    private class HtmlViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            handler.removeCallbacks(pageRunnable);
            // A null URL is swallowed by reporting it as handled.
            if (url == null) {
                return true;
            }
            String path = Uri.decode(url);
            // Remote http(s) links, except those with the local service prefix, are loaded in this
            // same WebView rather than an external browser.
            if (URLUtil.isNetworkUrl(path) && !path.startsWith(LOCAL_HTML_SERVICE_URI)) {
                webView.loadUrl(url);
                return true;
            } else if (path.startsWith(LOCAL_HTML_PROVIDER_URI)) {
                path = path.substring(LOCAL_HTML_PROVIDER_URI.length());
            } else if (path.startsWith(LOCAL_HTML_SERVICE_URI)) {
                // The prefix is dropped along with one more character, and then everything before
                // the second slash; for example, a URL made of the prefix followed by
                // "1/abc/x.html" becomes "/abc/x.html" and then "/x.html".
                path = path.substring(LOCAL_HTML_SERVICE_URI.length() + 1);
                int idx = path.indexOf('/', 1);
                if (idx != -1) {
                    path = path.substring(idx);
                }
            }
            // The remaining path is resolved against the open document's real path, and openFile's
            // result becomes the return value, deciding whether the WebView's own load is
            // suppressed.
            path = KJFileUrl.makePath((String) viewer.doc.getRealPath(), path);
            return viewer.openFile(path);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(webView, url);
            if (progressBar != null) {
                progressBar.setProgress(100);
                progressBar.hide();
                viewer.fireChangeInfoEvent(null);
            }
            // EPUB pages get injected script that stretches every image to full width and sets the
            // body text colour from the theme.
            if (isEpubFormat()) {
                StringBuilder builder = new StringBuilder();
                builder.append("javascript:");
                builder.append("var imgs=document.getElementsByTagName('IMG');");
                builder.append("for(i=0;i<imgs.length;i++){imgs[i].style.width='100%';}");
                // Only the RGB bits are kept and printed as six hex digits; for example,
                // 0xff336699 becomes "#336699".
                builder.append("document.getElementsByTagName('body')[0].style.color = '#" + String.format("%06x", viewer.setting.txtTheme.font.color & 0x00ffffff) + "'; ");

                webView.loadUrl(builder.toString());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (progressBar != null) {
                progressBar.setProgress(100);
                progressBar.hide();
            }
            // Dropping the pending bookmark stops the handler from scrolling the error page to a
            // saved position.
            bookmark = null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.show();
            }
        }
    }

    // Passes load progress from 0 to 100 to the overlay.
    private class HtmlViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
            }
        }
    }

    // Registered with the viewer in onActived and removed again on deactivation.
    private class HtmlViewEventListener extends AndroidKJViewerEventListener {
        public HtmlViewEventListener(AndroidKJViewer viewer) {
            super(viewer);
        }

        @Override
        public void onChangeTheme(KJViewerEventArgs args) {
            super.onChangeTheme(args);
            if (webView != null) {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                // The theme font size is divided by screen density and rounded; for example, 48 at
                // density 3.0 gives 16, the unit the WebView default font size uses.
                float value = ((float) viewer.setting.txtTheme.font.size) / (float) dm.density;
                // The font size applies to pages laid out from now on, while the colour script
                // below restyles the page already shown.
                webView.getSettings().setDefaultFontSize((int) (value + 0.5f));

                StringBuilder builder = new StringBuilder();
                builder.append("javascript:");
                builder.append("document.getElementsByTagName('body')[0].style.color = '#" + String.format("%06x", viewer.setting.txtTheme.font.color & 0x00ffffff) + "'; ");

                webView.loadUrl(builder.toString());
            }
        }
    }

    // Bottom overlay with a horizontal bar and a percentage label, inflated from a layout resource
    // and hidden until a page starts loading.
    private static class HtmlViewProgressBar extends FrameLayout {
        ProgressBar progBar;
        TextView txtView;

        public HtmlViewProgressBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.ctrl_htmlview_progressbar, this, true);
            progBar = (ProgressBar) findViewById(R.id.progress_horizontal);
            txtView = (TextView) findViewById(R.id.progress_text);
            setVisibility(View.GONE);
        }

        public void show() {
            fade(View.VISIBLE, 0, 1);
        }

        public void hide() {
            fade(View.GONE, 1, 0);
        }

        public void setProgress(int progress) {
            progBar.setProgress(progress);
            txtView.setText(Integer.toString(progress) + "%");
        }

        public int getProgress() {
            return progBar.getProgress();
        }

        /**
         * Runs a 500 ms alpha animation and sets the same visibility on the container and both
         * children at once.
         */
        private void fade(int visibility, float startAlpha, float endAlpha) {
            AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
            anim.setDuration(500);
            startAnimation(anim);

            setVisibility(visibility);
            progBar.setVisibility(visibility);
            txtView.setVisibility(visibility);
        }
    }

    // Links with these prefixes are treated as references to local content and rewritten to paths
    // in shouldOverrideUrlLoading.
    private static final String LOCAL_HTML_PROVIDER_URI = "file:/";
    private static final String LOCAL_HTML_SERVICE_URI = "http://localhost:200";

    protected HtmlView webView;
    protected HtmlViewProgressBar progressBar;
    protected AndroidKJViewer viewer = null;
    protected IKJViewerEventListener viewerEventListener = null;
    protected AndroidBmpAnimator animator = null;

    // Shared between HtmlView.onKeyDown and onKeyUp so the menu opens only after a full press in
    // this view.
    private boolean keyMenuPressed = false;
    // Position waiting to be restored after the next load; it is set by loadHtml and cleared by
    // the handler or by a load error.
    private Bookmark bookmark = null;
    // Bound to the looper of the thread that constructs the view; every message means "apply the
    // pending bookmark if the page has height".
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A zero content height means nothing has been laid out yet, so the bookmark is kept
            // for a later picture callback.
            if (bookmark != null && webView != null && webView.getContentHeight() > 0) {
                setCurPos(bookmark.txtPos);
                // Clearing the bookmark makes later redraws leave the user's scroll position
                // alone.
                bookmark = null;
            }
        }
    };
    private Runnable pageRunnable = null;

    public AndroidKJFileHtmlView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public AndroidKJFileHtmlView2(Context context) {
        this(context, null);
    }

    // The WebView fills the frame and the progress bar sits over its bottom edge, because
    // FrameLayout stacks children in the order they are added.
    private final void initUI(Context context) {
        webView = new HtmlView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.addView(webView, params);

        progressBar = new HtmlViewProgressBar(getContext(), null);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.BOTTOM;
        this.addView(progressBar, params1);

        // Registers this view with the factory as a document renderer under key 2.
        DocumentRenderFactory.registerRender(2, this);
        // This goes through the override below, so the colour reaches the WebView, which exists by
        // this point.
        setBackgroundColor(0xffffffff);
    }

    @Override
    public void resetKJViewerEnv() {
        if (viewer == null) {
            return;
        }
        // Reapplies the viewer's HTML and gesture settings to the existing WebView, then reuses
        // the theme listener to update the font and colours.
        HtmlSetting setting = viewer.setting.htmlSetting;
        WebSettings webSettings = webView.getSettings();
        webSettings.setBlockNetworkImage(setting.blockNetworkImage);
        boolean zoomEnabled = viewer == null ? false : viewer.setting.txtGesture.gtMultiPtsZoom;
        webSettings.setSupportZoom(zoomEnabled);
        webSettings.setBuiltInZoomControls(zoomEnabled);
        if (viewerEventListener != null) {
            viewerEventListener.onChangeTheme(null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // While an animator exists the viewer paints its frames instead of the normal view; once
        // it stops, the animator is dropped and a redraw shows the real page.
        if (animator == null) {
            super.draw(canvas);
        } else {
            viewer.bmpAnimatorDraw(this, canvas, animator);
            if (animator.isStop()) {
                animator = null;
                invalidate();
            }
        }
    }

    @Override
    public void draw(IDisplay display, IDocument document, Rect viewport, Rect dirtyRect) {
    }

    @Override
    public void loadHtml(String filePath, Bookmark bookmark) {
        this.unload();
        this.bookmark = bookmark;
        // A positive saved scale restores the zoom from the previous page; for example, a stored
        // 150 sets an initial scale of 150 percent.
        if (viewer != null && viewer.setting.htmlSetting.scale > 0) {
            webView.setInitialScale(viewer.setting.htmlSetting.scale);
        }
        webView.loadUrl(filePath);
    }

    @Override
    public void unload() {
        // The zoom is saved only once the WebView has been laid out; for example, scale 1.25 is
        // stored as 125.
        if (viewer != null && webView != null && webView.getHeight() > 0) {
            viewer.setting.htmlSetting.scale = (int) (webView.getScale() * 100);
        }
        webView.stopLoading();
    }

    // positions are expressed as a fraction of the content height scaled to this length
    @Override
    public long getContentLength() {
        // getCurPos maps scrollY 500 in a real content height of 2000 to 25,000,000 out of this
        // length.
        return 100000000;
    }

    @Override
    public BookmarkWithContent getBookmark() {
        try {
            if (webView != null && webView.getScrollY() >= 0) {
                // Positions, titles and percentages are read under catch blocks for both Exception
                // and Error, so any failure yields null instead of throwing.
                long posInDoc = getCurPos();
                BookmarkWithContent content;
                // Composite documents are labelled with the title of the inner file; others get a
                // percentage, such as 25,000,000 / 1,000,000 = "25 %".
                if (viewer.doc.isCompositeFile()) {
                    content = new BookmarkWithContent(posInDoc, viewer.doc.getCurOpenInnerFile().title);
                } else {
                    content = new BookmarkWithContent(posInDoc, (int) (posInDoc / 1000000) + " %");
                }
                content.percent = getPercent();
                return content;
            }
        } catch (Error e) {
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void setCurPos(long posInDoc) {
        if (webView != null && webView.getRealContentHeight() > 0) {
            // This reverses getCurPos: 25,000,000 / 100,000,000 × 2000 scrolls to y = 500.
            long pos = (long) ((posInDoc / 100000000f) * webView.getRealContentHeight());
            webView.scrollTo(0, (int) pos);
        }
    }

    @Override
    public long getCurPos() {
        // Floor keeps the stored position at or before the actual scroll offset.
        return webView == null ? 0 : (long) Math.floor(webView.getScrollY() / webView.getRealContentHeight() * 100000000.0);
    }

    @Override
    public float getPercent() {
        // Returns a fraction rather than a percentage; for example, 500 / 2000 gives 0.25, and 0
        // before any content exists.
        return (webView == null || webView.getRealContentHeight() <= 0) ? 0 : (webView.getScrollY() / webView.getRealContentHeight());
    }

    @Override
    public boolean setPercent(float percent) {
        if (webView == null || webView.getRealContentHeight() <= 0) {
            return false;
        }
        // Returns false without scrolling when there is no WebView or no content yet, so the
        // caller can tell the call did nothing.
        webView.scrollTo(0, (int) (webView.getRealContentHeight() * percent));
        return true;
    }

    @Override
    public boolean aniRefresh(int aniType, Object dlgExtParam) {
        boolean breturn = false;
        switch (aniType) {
        case 109:
        case 123:
        case 124:
            // Animates only when a document is open, no other animation is running and this is the
            // viewer's active view.
            if (!viewer.isOpen() || animator != null || viewer.getActiveView() != this) {
                break;
            }
            AnimationFX animFx = viewer.getAnimationFX(aniType);
            if (animFx == null || !animFx.isEnableFX()) {
                break;
            }
            // The screenshot records the current view so the effect can animate away from it.
            Bitmap screenShot = viewer.createScreenShots(this);
            animator = viewer.createBmpAnimator(screenShot, animFx);
            if (animator != null) {
                animator.start(this);
            } else {
                invalidate();
            }
            // True is returned even when no animator could be created, because the view is still
            // invalidated.
            breturn = true;
            break;

        default:
            break;
        }
        return breturn;
    }

    @Override
    public void refresh(boolean clearBackground, Rect newDirtyRect) {
        // Invalidation happens only on the main thread; calls from other threads are ignored.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            if (newDirtyRect == null) {
                invalidate();
            } else {
                invalidate(newDirtyRect.left, newDirtyRect.top, newDirtyRect.right, newDirtyRect.bottom);
            }
        }
    }

    @Override
    public void stopFlipAnimation() {
        if (animator != null) {
            animator.stop();
            animator = null;
            refresh(true, null);
        }
    }

    @Override
    public void onActived(KJViewer viewer, boolean actived) {
        // Activation attaches the theme listener and ownership, then resetKJViewerEnv pushes the
        // current settings into the WebView.
        if (actived) {
            this.viewer = (AndroidKJViewer) viewer;
            this.viewerEventListener = new HtmlViewEventListener(this.viewer);
            viewer.addListener(this.viewerEventListener);
            viewer.setOwner(this);
            resetKJViewerEnv();
        } else {
            // On deactivation the passed viewer is used to detach; the viewer field itself stays
            // set.
            if (animator != null) {
                animator.stop();
                animator = null;
            }
            if (this.viewerEventListener != null) {
                viewer.removeListener(this.viewerEventListener);
                this.viewerEventListener = null;
            }
            viewer.setOwner(null);
        }
    }

    @Override
    public boolean onViewerCmd(int cmd) {
        boolean breturn = true;
        switch (cmd) {
        case 170:
            webView.zoomIn();
            break;

        case 171:
            webView.zoomOut();
            break;

        // Paging past either end fires an end-of-file or begin-of-file event instead of scrolling,
        // so the viewer can move on; codes not listed return false.
        case 116:
            if (webView.isEof()) {
                viewer.fireEndOfFileEvent(null);
            } else {
                webView.pageDown(false);
            }
            break;

        case 117:
            if (webView.isBof()) {
                viewer.fireBeginOfFileEvent(null);
            } else {
                webView.pageUp(false);
            }
            break;

        default:
            breturn = false;
            break;
        }
        return breturn;
    }

    @Override
    public String getTitle() {
        // Uses the page title first, then the file name of a composite document, and finally the
        // application name.
        String title = null;
        if (webView != null) {
            title = webView.getTitle();
            if (title == null) {
                // A non-composite document with no page title falls back to the application name.
                KJFileUrl kjFileUrl = KJFileUrl.parse((String) viewer.doc.getFullPath());
                if (kjFileUrl.isCompositeFile()) {
                    title = FileInfo.getFileName(kjFileUrl.filePath);
                }
            }
        }
        return title == null ? getActivity().getString(R.string.app_name) : title;
    }

    public final Activity getActivity() {
        return (Activity) getContext();
    }

    private final boolean isEpubFormat() {
        return viewer != null && viewer.isFormat("EPUB");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (webView != null) {
            try {
                // WebView.onPause is called through reflection, and any Exception or Error it
                // throws is ignored.
                Class<?> clazz = Class.forName("android.webkit.WebView");
                Method method = clazz.getMethod("onPause", (Class<?>[]) null);
                method.invoke(webView, (Object[]) null);
            } catch (Exception e) {
            } catch (Error e) {
            }

            // After the pause the WebView is stopped, cleared and destroyed.
            webView.stopLoading();
            webView.clearView();
            webView.clearHistory();
            webView.destroy();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundColor(int color) {
        // During the FrameLayout constructor webView is still null, so background calls made then
        // have no effect.
        if (webView != null) {
            webView.setBackgroundDrawable(null);
            // very dark backgrounds are replaced by gray
            if (Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f < 64) {
                // Colours whose perceived brightness, weighted 0.299 R + 0.587 G + 0.114 B, falls
                // below 64 become mid grey; for example, RGB (50, 50, 50) gives 50 and is
                // replaced.
                color = 0xff808080;
            }
            webView.setBackgroundColor(color);
            super.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (webView != null) {
            // The WebView is made transparent and given the drawable; the frame itself keeps its
            // own background, since super is not called.
            webView.setBackgroundColor(0x00000000);
            webView.setBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        if (webView != null) {
            webView.setBackgroundColor(0x00000000);
            webView.setBackgroundResource(resid);
        }
    }
}
