package com.torsaza.framework.advert;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEvent;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import org.simple.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The advert pages of a text book in the reader. When a TXT book opens, init takes the reader's
 * colours and requestDisplayRule asks the advert server for the reader's adverts (kind 8). Their
 * display rule (AdvertInfo.iFirstPage, iPageSpace) says where advert pages go: counting the pages
 * turned forward since the book opened, page iFirstPage is an advert page, then every
 * (iPageSpace + 1)-th page after it; the adverts take turns in their server order. Each advert's
 * picture is fetched first, then its view (display style iDetailType 1: AdTitleView, 2:
 * AdNoTitleView) is made; an advert of style 3 is the reader's jump button (JumpButtonManager).
 * <p>
 * TextDocument turns pages through jumpPage (counts the turn) and setIfAdPage (marks the page an
 * advert page or not); an advert page keeps the text of the page before it, so the reading position
 * does not move. The text renderer draws the advert (drawAdvertPage) on a page marked so, and the
 * page view offers touches on it to mBaseView.
 */
public class AdvertDisplayManager {
    /** The advert kind of the reader's pages. */
    public static final int ADVERT_TYPE_READER_PAGE = 8;
    /** Display styles (AdvertInfo.iDetailType of a reader advert). */
    public static final int DISPLAY_TYPE_TITLE = 1;
    public static final int DISPLAY_TYPE_NO_TITLE = 2;
    public static final int DISPLAY_TYPE_JUMP_BUTTON = 3;

    private static AdvertDisplayManager sInstance;

    /** How many adverts are ready to be shown on pages. */
    public int mAdNumber;
    /** The advert view of the advert page last laid out (the one on screen while it shows). */
    public IAdvertView mBaseView;
    /** True while the progress bar is dragged: the page moves it makes are not page turns. */
    public boolean isSeekBarDrag;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdvertViewSetting mViewSetting;
    private final List<AdvertInfo> mAdverts = new ArrayList<AdvertInfo>();
    private final List<IAdvertView> mViews = new ArrayList<IAdvertView>();
    private final List<Integer> mStyles = new ArrayList<Integer>();
    private final List<Bitmap> mBitmaps = new ArrayList<Bitmap>();
    private AdvertInfo mCurrentAdvert;
    private Bitmap mCurrentBitmap;
    private int mCurrentStyle = -1;
    private AdvertInfo mJumpAdvert;
    /** The book the rule was asked for; other books get no advert pages. */
    private String mFilePath;
    private int mFirstPage;
    private int mPageSpace;
    /** Pages turned forward minus pages turned back since the book opened. */
    private int mPageIndex;
    /** Number of the latest request; an answer to an older one is dropped. */
    private int mRequest;

    public static synchronized AdvertDisplayManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdvertDisplayManager();
        }
        return sInstance;
    }

    /** Starts afresh for a newly opened book, in the colours of its theme. */
    public void init(ViewerSetting setting) {
        releaseAllResource();
        mViewSetting = AdvertViewSetting.fromTheme(setting != null ? setting.txtTheme : defaultTheme());
    }

    /** Asks the advert server for the reader's adverts and their display rule, for viewer's book. */
    public void requestDisplayRule(final Activity activity, KJViewer viewer) {
        if (activity == null || viewer == null || ApplicationInfo.nbsApi == null) {
            return;
        }
        final int request = ++mRequest;
        mFilePath = viewer.getOpenFilePath();
        ApplicationInfo.nbsApi.getAdvertInfo(activity, String.valueOf(ADVERT_TYPE_READER_PAGE), new NBSApiCallback() {
            @Override
            public void onFinished(Object obj) {
                if (request == mRequest && obj instanceof List) {
                    loadAdverts(activity, request, new ArrayList<AdvertInfo>((List<AdvertInfo>) obj));
                }
            }

            @Override
            public void onFailed(NBSError error) {
                // no adverts for this book
            }
        });
    }

    /** Fetches the adverts' pictures off the main thread, then makes their views on it. */
    private void loadAdverts(final Activity activity, final int request, final List<AdvertInfo> adverts) {
        new Thread("advert-pictures") {
            @Override
            public void run() {
                final List<Bitmap> pictures = new ArrayList<Bitmap>();
                for (AdvertInfo info : adverts) {
                    pictures.add(loadPicture(info.vcImgUrl));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request != mRequest || activity.isFinishing()) {
                            for (Bitmap b : pictures) {
                                if (b != null) {
                                    b.recycle();
                                }
                            }
                            return;
                        }
                        showAdverts(activity, adverts, pictures);
                    }
                });
            }
        }.start();
    }

    private void showAdverts(Activity activity, List<AdvertInfo> adverts, List<Bitmap> pictures) {
        for (int i = 0; i < adverts.size(); i++) {
            AdvertInfo info = adverts.get(i);
            Bitmap picture = pictures.get(i);
            int style = parseInt(info.iDetailType, -1);
            if (style == DISPLAY_TYPE_JUMP_BUTTON) {
                mJumpAdvert = info;
            }
            if (style != DISPLAY_TYPE_TITLE && style != DISPLAY_TYPE_NO_TITLE) {
                if (picture != null) {
                    picture.recycle();
                }
                continue;
            }
            // the view's presenter binds the advert and picture being prepared
            mCurrentAdvert = info;
            mCurrentBitmap = picture;
            IAdvertView view = style == DISPLAY_TYPE_TITLE ? new AdTitleView() : new AdNoTitleView();
            view.inflater(activity, style == DISPLAY_TYPE_TITLE ? R.layout.advert_style_has_title
                    : R.layout.advert_style_has_notitle);
            if (mAdverts.isEmpty()) {
                mFirstPage = Math.max(1, info.iFirstPage);
                mPageSpace = info.iPageSpace;
            }
            mAdverts.add(info);
            mViews.add(view);
            mStyles.add(style);
            mBitmaps.add(picture);
        }
        mCurrentAdvert = null;
        mCurrentBitmap = null;
        mAdNumber = mPageSpace > 0 ? mViews.size() : 0;
        if (mJumpAdvert != null) {
            EventBus.getDefault().post(new BaseEvent(), "initJumpButton");
        }
    }

    /** The picture at url (http, or a local file), or null. */
    private static Bitmap loadPicture(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() / 100 != 2) {
                    return null;
                }
                in = conn.getInputStream();
            } else {
                in = new java.io.FileInputStream(url);
            }
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean isReady(KJViewer viewer) {
        return mAdNumber > 0 && viewer != null && viewer.doc instanceof TextDocument
                && mFilePath != null && mFilePath.equals(viewer.getOpenFilePath());
    }

    private boolean isAdIndex(int index) {
        return index >= mFirstPage && (index - mFirstPage) % (mPageSpace + 1) == 0;
    }

    /** Counts a page turn (next: forward); nothing at either end of the book or while seeking. */
    public void jumpPage(KJViewer viewer, boolean next) {
        if (isSeekBarDrag || !isReady(viewer)) {
            return;
        }
        TextDocument doc = (TextDocument) viewer.doc;
        if (next ? doc.isEof() : doc.isBof()) {
            return;
        }
        mPageIndex += next ? 1 : -1;
    }

    /** Marks page, which the turn just counted leads to, as an advert page or not, by the rule. */
    public void setIfAdPage(KJViewer viewer, TextPage page) {
        if (page == null) {
            return;
        }
        boolean advert = !isSeekBarDrag && isReady(viewer) && isAdIndex(mPageIndex);
        page.isAdvertPage = advert;
        if (advert) {
            int k = ((mPageIndex - mFirstPage) / (mPageSpace + 1)) % mAdNumber;
            mBaseView = mViews.get(k);
            mCurrentAdvert = mAdverts.get(k);
            mCurrentBitmap = mBitmaps.get(k);
            mCurrentStyle = mStyles.get(k);
        }
    }

    /** Whether the page viewer shows is an advert page. */
    public boolean isAdvertPage(KJViewer viewer) {
        if (!isReady(viewer)) {
            return false;
        }
        TextPage page = ((TextDocument) viewer.doc).getPage();
        return page != null && page.isAdvertPage;
    }

    /** The display style of the advert page's view (DISPLAY_TYPE_*), -1 while there is none. */
    public int getDisplayType() {
        return mAdNumber > 0 && mBaseView != null ? mCurrentStyle : -1;
    }

    /**
     * Draws the advert of the current advert page into area of canvas (the page's background is
     * already drawn); false when there is no advert to draw.
     */
    public boolean drawAdvertPage(Canvas canvas, Rect area) {
        if (mAdNumber <= 0 || mBaseView == null || mBaseView.getView() == null || area.width() <= 0
                || area.height() <= 0) {
            return false;
        }
        View view = mBaseView.getView();
        view.measure(View.MeasureSpec.makeMeasureSpec(area.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(area.height(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, area.width(), area.height());
        int save = canvas.save();
        canvas.clipRect(area);
        canvas.translate(area.left, area.top);
        view.draw(canvas);
        canvas.restoreToCount(save);
        return true;
    }

    /** The advert being prepared or, after that, the one of the current advert page. */
    public AdvertInfo getCurrentAdvertInfo() {
        return mCurrentAdvert;
    }

    /** The picture of the advert being prepared or of the current advert page (null: none). */
    public Bitmap getCurrentBitmap() {
        return mCurrentBitmap != null && !mCurrentBitmap.isRecycled() ? mCurrentBitmap : null;
    }

    /** The advert of the reader's jump button, or null. */
    public AdvertInfo getJumpAdvert() {
        return mJumpAdvert;
    }

    public AdvertViewSetting getAdvertViewSetting() {
        if (mViewSetting == null) {
            mViewSetting = AdvertViewSetting.fromTheme(defaultTheme());
        }
        return mViewSetting;
    }

    /** Gives an advert's box the page colour of the setting. */
    public void setAdViewBackground(AdvertViewSetting setting, View layout) {
        if (setting != null && layout != null) {
            layout.setBackgroundColor(setting.mBackgroundColor);
        }
    }

    /** Drops the adverts, their views and pictures, and the rule (the book is closed). */
    public void releaseAllResource() {
        mRequest++;
        for (IAdvertView view : mViews) {
            if (view.getPresenter() != null) {
                view.getPresenter().detachView();
            }
        }
        for (Bitmap b : mBitmaps) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        mViews.clear();
        mAdverts.clear();
        mStyles.clear();
        mBitmaps.clear();
        mBaseView = null;
        mCurrentAdvert = null;
        mCurrentBitmap = null;
        mCurrentStyle = -1;
        mJumpAdvert = null;
        mAdNumber = 0;
        mPageIndex = 0;
        mFirstPage = 0;
        mPageSpace = 0;
        mFilePath = null;
        isSeekBarDrag = false;
        JumpButtonManager.getInstance().release();
    }

    private static Theme defaultTheme() {
        Theme theme = new Theme();
        theme.setTextDefault();
        return theme;
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
