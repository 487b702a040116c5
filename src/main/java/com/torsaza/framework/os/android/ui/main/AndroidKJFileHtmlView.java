/*
 * Shows an HTML or EPUB page of the viewer's current document in a WebView and maps the viewer's
 * position, percent, bookmark, command, theme and page-flip calls onto that WebView. A progress
 * strip is laid over the bottom edge, and inner client classes feed page-load progress, link
 * clicks, keys and touches back to the viewer. Positions are scroll offsets scaled to the range
 * 0..100,000,000 that getContentLength reports. A bookmark passed to loadHtml waits in a field
 * until a redraw message finds the loaded content has height, and is then applied once. onActived
 * must bind a viewer before most methods run, since they read viewer without a null check.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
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

import java.util.Map;

public class AndroidKJFileHtmlView extends FrameLayout implements
        IHtmlDocumentRender,
        IKJViewerHost {
    /**
     * Prefix stripped from local file links before they are resolved against the document's real
     * path.
     */
    private static final String LOCAL_HTML_PROVIDER_URI = "file:/";

    /**
     * Links starting with this prefix are treated as local content, not network links, even though
     * URLUtil sees them as network URLs.
     */
    private static final String LOCAL_HTML_SERVICE_URI = "http://localhost:200";

    /**
     * Built and added in initUI, so it is non-null from construction on; onDetachedFromWindow
     * destroys it.
     */
    protected HtmlView webView;
    protected HtmlViewProgressBar progressBar;
    /**
     * Set by onActived(true) and left in place after deactivation; most methods dereference it
     * directly.
     */
    protected AndroidKJViewer viewer = null;
    protected IKJViewerEventListener viewerEventListener = null;
    /**
     * Non-null only while a page-flip animation runs; draw hands painting to the viewer during
     * that time.
     */
    protected AndroidBmpAnimator animator = null;

    /**
     * Set by a menu key-down seen in this WebView, so onKeyUp opens the options menu only after a
     * full press here.
     */
    private boolean keyMenuPressed = false;

    /**
     * Pending position to restore after a load; loadHtml sets it, and handleMessage or
     * onReceivedError clears it.
     */
    private Bookmark bookmark = null;
    /**
     * Bound to the looper of the thread that builds this view, so posts from other threads run
     * there.
     */
    private Handler handler = new Handler() {

        // Fired one second after each new WebView picture. When content height is still 0, the
        // bookmark is kept and the next picture retries, so the position is applied once and only
        // after layout.
        public void handleMessage(Message msg) {
            if (bookmark != null && webView != null) {
                if ((webView.getContentHeight() > 0)) {
                    setCurPos(bookmark.txtPos);
                    bookmark = null;
                }
            }
        }

    };

    /**
     * Delegates to the two-argument constructor, which builds the WebView and progress strip.
     */
    public AndroidKJFileHtmlView(Context context) {
        this(context, null);
    }

    public AndroidKJFileHtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initUI(context);
    }

    /**
     * 返回webview
     */
    public WebView getWebview() {
        return webView;
    }

    /**
     * Stacks the WebView filling the frame with the progress strip anchored at the bottom over it,
     * then registers this object with the render factory.
     */
    private final void initUI(Context context) {
        webView = new HtmlView(context);
        addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        progressBar = new HtmlViewProgressBar(getContext(), null);
        addView(
                progressBar,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        DocumentRenderFactory.registerRender(2, this);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void resetKJViewerEnv() {
        if (viewer != null) {
            final HtmlSetting htmlSetting = this.viewer.setting.htmlSetting;
            WebSettings settings = this.webView.getSettings();
            settings.setBlockNetworkImage(htmlSetting.blockNetworkImage);
            this.setPadding(viewer.setting.workArea.pageHGap0, viewer.setting.workArea.pageVGap0, viewer.setting.workArea.pageHGap1, viewer.setting.workArea.pageVGap1);
            boolean enableZoom = false;
            if ((viewer != null) && viewer.setting.txtGesture.gtMultiPtsZoom) {
                enableZoom = true;
            }
            if ((viewer != null) && viewer.isFormat("EPUB"))
                enableZoom = false;
            settings.setSupportZoom(enableZoom);
            settings.setBuiltInZoomControls(enableZoom);
            if (viewerEventListener != null) {
                viewerEventListener.onChangeTheme(null);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.animator == null) {
            super.draw(canvas);
        } else {
            this.viewer.bmpAnimatorDraw(this, canvas, this.animator);
            if (this.animator.isStop()) {
                this.animator = null;
                this.invalidate();
            }
        }
    }

    @Override
    public void loadHtml(final String url, final Bookmark bookmark) {
        // the WebView takes calls on the UI thread only (a next file is opened on a task's thread)
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadHtml(url, bookmark);
                }
            });
            return;
        }
        // 加载新文档前先unload
        unload();
        this.bookmark = bookmark;
        if (viewer != null && viewer.setting.htmlSetting.scale > 0)
            webView.setInitialScale(viewer.setting.htmlSetting.scale);
        this.webView.loadUrl(url);
    }

    @Override
    public void unload() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    unload();
                }
            });
            return;
        }
        // 先保存缩放比例
        if (viewer != null && webView != null && webView.getHeight() > 0) {
            viewer.setting.htmlSetting.scale = (int) (webView.getScale() * 100);
        }
        this.webView.stopLoading();
    }

    @Override
    public void draw(IDisplay display, IDocument doc, Rect contentOfPage, Rect rectOfCurView) {
        // android 不用实现

    }

    @Override
    public long getContentLength() {
        return 0x5F5E100L; // 100,000,000
    }

    @Override
    public BookmarkWithContent getBookmark() {
        try {

            if (webView != null && webView.getScrollY() >= 0) {

                long txtPos = this.getCurPos();
                BookmarkWithContent book = viewer.doc.isCompositeFile() ? new BookmarkWithContent(txtPos,
                        viewer.doc.getCurOpenInnerFile().title) : new BookmarkWithContent(txtPos, ((int) (txtPos / 1E06)) + " %");
                book.percent = getPercent();
                return book;
            }

        } catch (Error e) {

        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public void setCurPos(long curPos) {
        // 纵向滚动条
        if (webView != null && webView.getRealContentHeight() > 0) {
            long y = (long) ((curPos / 100000000f) * webView.getRealContentHeight());
            webView.scrollTo(0, (int) y);
        }
    }

    @Override
    public long getCurPos() {
        if (webView != null) {
            float contentHeightInTime = webView.getRealContentHeight();
            if (contentHeightInTime <= 0) {
                contentHeightInTime = mOldContentHeight;
            }
            long pos = (long) Math.floor((webView.getScrollY() / contentHeightInTime) * 1E08);
            return pos;
        }
        return 0L;
    }

    @Override
    public float getPercent() {
        return (webView != null && webView.getRealContentHeight() > 0) ? (webView.getScrollY() / webView.getRealContentHeight()) : 0;
    }

    @Override
    public boolean setPercent(float percent) {
        if (webView != null && webView.getRealContentHeight() > 0) {
            int y = (int) (webView.getRealContentHeight() * percent);
            webView.scrollTo(0, y);
            return true;
        }
        return false;
    }

    @Override
    public boolean aniRefresh(int cmd, Object args) {
        boolean isIntercept = true;
        switch (cmd) {
            case 109:
            case 123:
            case 124:
                if (!viewer.isOpen() || this.animator != null || viewer.getActiveView() != this) {
                    isIntercept = false;
                    break;
                }
                AnimationFX animationFX = viewer.getAnimationFX(cmd);
                if (animationFX == null || !animationFX.isEnableFX()) {
                    isIntercept = false;
                    break;
                }
                Bitmap prevDisplayBmp = viewer.createScreenShots(this);
                this.animator = this.viewer.createBmpAnimator(prevDisplayBmp, animationFX);
                if (this.animator != null) {
                    this.animator.start(this);
                } else {
                    this.invalidate();
                }
                break;
            default:
                isIntercept = false;
                break;
        }
        return isIntercept;
    }

    @Override
    public void onActived(KJViewer viewer, boolean isActive) {
        if (isActive) {
            this.viewer = (AndroidKJViewer) viewer;
            this.viewerEventListener = new HtmlViewEventListener(this.viewer);
            this.viewer.addListener(this.viewerEventListener);
            this.viewer.setOwner(this);
            this.resetKJViewerEnv();
        } else {
            if (this.animator != null) {
                this.animator.stop();
                this.animator = null;
            }
            if (this.viewerEventListener != null) {
                viewer.removeListener(this.viewerEventListener);
                this.viewerEventListener = null;
            }
            viewer.setOwner(null);
            this.webView.stopLoading();
            this.webView.clearView();
            this.webView.clearHistory();
            this.webView.setBackgroundDrawable(null);
        }
    }

    @Override
    public boolean onViewerCmd(int cmd) {
        boolean isIntercept = true;
        switch (cmd) {
            case 117:
                if (this.webView.isBof()) {
                    this.viewer.fireBeginOfFileEvent(null);
                } else {
                    this.webView.pageUp(false);
                }
                break;
            case 116:
                if (this.webView.isEof()) {
                    this.viewer.fireEndOfFileEvent(null);
                } else {
                    this.webView.pageDown(false);
                }
                break;
            case 170:
                this.webView.zoomIn();
                break;
            case 171:
                this.webView.zoomOut();
                break;
            default:
                isIntercept = false;
                break;
        }
        return isIntercept;
    }

    @Override
    public void refresh(boolean bUnAnimate, Rect dirty) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            if (dirty == null) {
                this.invalidate();
            } else {
                this.invalidate(dirty.left, dirty.top, dirty.right, dirty.bottom);
            }
        }
    }

    @Override
    public void stopFlipAnimation() {
        if (this.animator != null) {
            this.animator.stop();
            this.animator = null;
            this.refresh(true, null);
        }
    }

    @Override
    public String getTitle() {
        String result = null;
        if (this.webView != null) {
            result = this.webView.getTitle();
            if (result == null) {
                KJFileUrl url = KJFileUrl.parse((String) viewer.doc.getFullPath());
                if (url.isCompositeFile()) {
                    result = FileInfo.getFileName(url.filePath);
                }
            }
        }
        if (result == null) {
            result = getActivity().getString(R.string.app_name);
        }
        return result;
    }

    /**
     * Assumes the view was created with an Activity context; any other context fails the cast.
     */
    public final Activity getActivity() {
        return (Activity) getContext();
    }

    private final boolean isEpubFormat() {
        return (viewer != null) && viewer.isFormat("EPUB");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.webView != null) {
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(this.webView, (Object[]) null);
            } catch (Exception ex) {

            } catch (Error e) {

            }
            this.webView.stopLoading();
            this.webView.clearView();
            this.webView.clearHistory();
            this.webView.destroy();
        }
    }

    /**
     * Registered by onActived and also called directly by resetKJViewerEnv, so theme changes reach
     * the loaded page.
     */
    private class HtmlViewEventListener extends AndroidKJViewerEventListener {

        public HtmlViewEventListener(AndroidKJViewer viewer) {
            super(viewer);
        }

        @Override
        public void onChangeTheme(KJViewerEventArgs args) {
            super.onChangeTheme(args);
            if (AndroidKJFileHtmlView.this.webView != null) {
                DisplayMetrics dm = AndroidKJFileHtmlView.this.getContext().getResources().getDisplayMetrics();
                float ratio = viewer.setting.txtTheme.font.size / dm.density;
                AndroidKJFileHtmlView.this.webView.getSettings().setDefaultFontSize((int) (ratio + 0.5f));
                String script = "javascript:"
                        + "document.getElementsByTagName('body')[0].style.color = '"
                        + "#" + String.format("%06x", viewer.setting.txtTheme.font.color & 0x00ffffff) + "'; ";
                AndroidKJFileHtmlView.this.webView.loadUrl(script);
                AndroidKJFileHtmlView.this.setPadding(viewer.setting.workArea.pageHGap0, viewer.setting.workArea.pageVGap0, viewer.setting.workArea.pageHGap1, viewer.setting.workArea.pageVGap1);
            }
        }

    }

    /**
     * Starts hidden; the WebView client shows it when a page starts and hides it at 100% when the
     * page finishes or fails.
     */
    private static class HtmlViewProgressBar extends FrameLayout {

        ProgressBar progBar;
        TextView txtView;

        public HtmlViewProgressBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.ctrl_htmlview_progressbar, this, true);
            progBar = (ProgressBar) this.findViewById(R.id.progress_horizontal);
            txtView = (TextView) this.findViewById(R.id.progress_text);
            this.setVisibility(View.GONE);
        }

        public void show() {
            this.fade(View.VISIBLE, 0.0f, 1.0f);
        }

        public void hide() {
            this.fade(View.GONE, 1.0f, 0.0f);
        }

        /**
         * Updates the bar and its label together, e.g. 42 sets the bar to 42 and the text to
         * "42%".
         */
        public void setProgress(int percent) {
            this.progBar.setProgress(percent);
            this.txtView.setText(Integer.toString(percent) + "%");
        }

        public int getProgress() {
            return this.progBar.getProgress();
        }

        /**
         * Runs a 500 ms alpha animation and sets the new visibility on the frame, bar and label
         * right away.
         */
        private void fade(int vis, float from, float to) {
            AlphaAnimation anim = new AlphaAnimation(from, to);
            anim.setDuration(500);
            startAnimation(anim);
            setVisibility(vis);
            progBar.setVisibility(vis);
            txtView.setVisibility(vis);
        }

    }

    /**
     * Forwards WebView load progress (0..100) to the progress strip.
     */
    private class HtmlViewChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
            }
        }

    }

    private class HtmlViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            handler.removeCallbacks(pageRunnable);
            if (url == null) {
                return true;
            }
            String path = Uri.decode(url);
            if (URLUtil.isNetworkUrl(path)
                    && !path.startsWith(LOCAL_HTML_SERVICE_URI)) { // 网络链接交给webview来解析
                webView.loadUrl(url);
                return true;
            } else {

                if (path.startsWith(LOCAL_HTML_PROVIDER_URI)) {
                    path = path.substring(LOCAL_HTML_PROVIDER_URI.length());
                } else if (path.startsWith(LOCAL_HTML_SERVICE_URI)) {
                    path = path.substring(LOCAL_HTML_SERVICE_URI.length() + 1);// skip the last port digit
                    int pos = path.indexOf('/', 1);// skip the first path segment
                    if (pos != -1) {
                        path = path.substring(pos);
                    }
                }

                path = KJFileUrl.makePath("" + viewer.doc.getRealPath(), path);

                return viewer.openFile(path);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(webView, url);
            if (progressBar != null) {
                progressBar.setProgress(100);
                progressBar.hide();
                viewer.fireChangeInfoEvent(null);
            }
            if (isEpubFormat()) {
                String script = "javascript:"
                        + "var imgs=document.getElementsByTagName('IMG');"
                        + "for(i=0;i<imgs.length;i++){"
                        + "imgs[i].style.width='100%';"
                        + "}" + "document.getElementsByTagName('body')[0].style.color = '"
                        + "#" + String.format("%06x", viewer.setting.txtTheme.font.color & 0x00ffffff) + "'; ";
                webView.loadUrl(script);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (progressBar != null) {
                progressBar.setProgress(100);
                progressBar.hide();
            }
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

    /**
     * WebView that feeds keys, touches and redraws to the viewer and exposes scroll-based helpers
     * such as end-of-file checks and on-screen content height.
     */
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

        protected HtmlView(Context context, AttributeSet attrs, int defStyle,
                           Map<String, Object> javaScriptInterfaces) {
            super(context, attrs, defStyle);

            this.initUI(context);
        }

        /**
         * Wires the client classes and a picture listener that schedules the bookmark restore one
         * second after each redraw. JavaScript must stay on for the injected "javascript:" scripts
         * to run. During construction viewer is still null, so zoom starts off here and
         * resetKJViewerEnv sets the real value later.
         */
        private final void initUI(Context context) {
            this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            this.setWebViewClient(new HtmlViewClient());
            this.setWebChromeClient(new HtmlViewChromeClient());
            this.setPictureListener(new WebView.PictureListener() {

                @Override
                public void onNewPicture(WebView view, Picture picture) {

                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            });
            WebSettings settings = this.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setAllowFileAccess(true);
            settings.setDefaultTextEncodingName("GBK");
            settings.setSavePassword(false);
            settings.setSaveFormData(false);

            boolean enableZoom = false;
            if ((viewer != null) && viewer.setting.txtGesture.gtMultiPtsZoom) {
                enableZoom = true;
            }
            settings.setSupportZoom(enableZoom);
            settings.setBuiltInZoomControls(enableZoom);
            boolean networkIsAvailable = AndroidHardware.networkIsAvailable((Activity) context);
            setNetworkAvailable(networkIsAvailable);

        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean isIntercept = true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    keyMenuPressed = true;
                    isIntercept = super.onKeyDown(keyCode, event);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (!viewer.onKeyDown(keyCode)) {
                        isIntercept = super.onKeyDown(keyCode, event);
                    }
                    break;
                default:
                    isIntercept = super.onKeyDown(keyCode, event);
                    break;
            }
            return isIntercept;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean isIntercept = true;

            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    if (keyMenuPressed) {
                        if (viewer.isOpen()) {
                            viewer.doc.setContextInfo(null);
                        }
                        viewer.showOptionsMenu(13);
                    }
                    keyMenuPressed = false;
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (!viewer.onKeyUp(keyCode)) {
                        isIntercept = super.onKeyUp(keyCode, event);
                    }
                    break;
                default:
                    isIntercept = super.onKeyUp(keyCode, event);
                    break;
            }
            return isIntercept;
        }

        /**
         * True only when the active tool is the HTML default tool and it is in long-press status.
         */
        private boolean isLongPressMode() {
            IKJViewerTool tool = viewer.getActiveTool();
            return (tool != null && tool instanceof KJViewerHtmlDefaultTool) ? ((KJViewerHtmlDefaultTool) tool).isLongPressStatus() : false;
        }

        /**
         * 获取内容真实高度
         */
        @SuppressWarnings("deprecation")
        public float getRealContentHeight() {
            float contentHeight = this.getContentHeight() * this.getScale();
            if (contentHeight > 0) {
                mOldContentHeight = contentHeight;
            }
            return contentHeight;
        }

        /**
         * 是否到达末尾
         */
        public boolean isEof() {
            // Bottom is reached when scrollY reaches the scroll range minus the view height: range
            // 3000 and height 800 make 2200 the end.
            int range = this.computeVerticalScrollRange();
            range -= this.getHeight();
            int scroll = getScrollY();
            return scroll >= range;
        }

        /**
         * 是否到达顶部
         */
        public boolean isBof() {
            int pos = this.getScrollY();
            return pos == 0;
        }

        /**
         * 模拟按下左Shift键以进行文字选择
         */
        public void selectAndCopyText() {
            try {
                // The key event has action 0 (ACTION_DOWN); failures are swallowed so the call
                // never throws.
                this.dispatchKeyEvent(new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0));
            } catch (Exception exp) {
            } catch (Error e) {
            }

        }

        protected void onLayout(boolean changed, int left, int top, int right,
                                int bottom) {
            boolean layoutChanged = changed;
            super.onLayout(layoutChanged, left, top, right, bottom);
            // 3.0及以上版本布局变化时设置近乎透明的背景
            if (layoutChanged && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // Alpha 1 of 255 leaves the background visually transparent.
                this.setBackgroundColor(Color.argb(1, 0, 0, 0));
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    viewer.onPointDown(0, (int) event.getX(), (int) event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    viewer.onPointMove(0, (int) event.getX(), (int) event.getY());
                    break;

                case MotionEvent.ACTION_UP:

                    if (isLongPressMode()) {
                        viewer.onPointUp(0, (int) event.getX(),
                                (int) event.getY());
                    } else {
                        super.onTouchEvent(event);
                        HitTestResult result = webView.getHitTestResult();
                        // 点击空白或图片区域
                        if ((result == null) || (result.getType() == HitTestResult.IMAGE_TYPE)
                                || (result.getType() == HitTestResult.UNKNOWN_TYPE)) {
                            viewer.onPointUp(0, (int) event.getX(),
                                    (int) event.getY());
                        } else {
                            viewer.getActiveTool().onDeactive();
                        }

                    }

                    viewer.updateInfoArea(false, true);
                    return true;
                default:
                    break;

            }
            return super.onTouchEvent(event);
        }

    }

    /**
     * Last positive on-screen content height, written by getRealContentHeight and read by
     * getCurPos while the current height is 0.
     */
    float mOldContentHeight = 0.0f;

    private Runnable pageRunnable = null;
}
