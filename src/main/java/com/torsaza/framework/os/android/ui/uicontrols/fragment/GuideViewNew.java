/*
 * Shows one recommendation card taken from a list of adverts: either a full-width banner image or
 * a book or book-list card with a cover, titles and buttons. refreshData takes the first entry and
 * picks the layout from its type code. It fills the views and reports either the title or a
 * fallback request through the OnRefreshCommend listener. The fields info, commendType and mBookId
 * are set by refreshData and later read by onClick, which either opens the advert link or fetches
 * book details and then reads the book or adds it to the cloud shelf. The listener must be set
 * before refreshData, or those callbacks are skipped.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;
import com.torsaza.framework.os.android.util.DensityUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.List;

public class GuideViewNew extends LinearLayout implements View.OnClickListener {
    /**
     * Type codes are compared against the advert's getiAdvType() value; any code other than book
     * or book list is handled like an ad in onClick.
     */
    public static final String COMMEND_TYPE_BOOK = "11";
    public static final String COMMEND_TYPE_BOOKLIST = "12";
    public static final String COMMEND_TYPE_AD = "13";
    /**
     * Defaults to the ad type, so before any data arrives a tap on the card body does nothing, and
     * the button and banner taps are ignored because info is still null.
     */
    private String commendType = COMMEND_TYPE_AD;

    /**
     * Converted to pixels for the current density in adjustImgViewWH.
     */
    private static float COVER_IMG_WIDTH = 86.666664f; // cover width in dp
    /**
     * The height is derived from the pixel width: a 260px-wide cover becomes (int)(260 * 1.35) =
     * 351px tall.
     */
    private static float COVER_IMG_HEIGHT = 1.35f; // cover height as a multiple of its width

    private LinearLayout mBackLl;
    private WebImageView mCoverIv;
    private TextView mGuideDetailTitleTv;
    private TextView mGuideDetailTv;
    private TextView mAuthorTv;
    private Button readBtn;
    private Button collectBtn;
    /**
     * Captured from the inflated layout so a book card can restore the label after a book-list
     * card has replaced it with the detail label.
     */
    private CharSequence mReadBtnText;

    private WebImageView mAdCover;

    private Context mContext;

    private OnRefreshCommend refreshListener;
    private String commendTitle;
    private String commendDetailTitle;
    private String commendDetail;
    private String authorName;
    private String imgUrl;
    /**
     * Filled only for book-type adverts and kept across later refreshes; getBookInfo and readBook
     * act on it.
     */
    private String mBookId;
    /**
     * The advert currently shown; onClick reads it and passes it on when opening links or the
     * store page.
     */
    private AdvertInfo info;

    public GuideViewNew(Context context) {
        this(context, null);
    }

    public GuideViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI();
    }

    public void setRefreshListener(OnRefreshCommend listener) {
        this.refreshListener = listener;
    }

    /**
     * Only the first list entry is used. Because info is assigned inside the condition, a null
     * first entry also clears info before the fallback is requested.
     */
    public void refreshData(List<AdvertInfo> list) {
        if (!ValueUtil.isListNotEmpty(list) || (info = list.get(0)) == null) {
            showSignView();
            return;
        }

        Resources res = mContext.getResources();
        commendType = info.getiAdvType();
        // Every title below falls back to the app name when the advert field is empty, except the
        // author line.
        commendTitle = StringUtil.isEmpty(info.getVcThrTitle()) ? res.getString(R.string.app_name) : info.getVcThrTitle();
        imgUrl = info.getVcImgUrl();
        // An ad shows only the banner, sized to the screen width, and hides the detail block.
        if (commendType.equals(COMMEND_TYPE_AD)) {
            setCoverImg(mAdCover, imgUrl, true);
            commendUISet(false, false);
        } else {
            commendDetailTitle = StringUtil.isEmpty(info.getVcAdvName()) ? res.getString(R.string.app_name) : info.getVcAdvName();
            commendDetail = StringUtil.isEmpty(info.getVcSecTitle()) ? res.getString(R.string.app_name) : info.getVcSecTitle();
            // With no first title the author text is an empty string, not the app name.
            authorName = StringUtil.isEmpty(info.getVcFstTitle()) ? "" : res.getString(R.string.shelf_commend_auther) + info.getVcFstTitle();

            if (commendType.equals(COMMEND_TYPE_BOOK)) {
                // The book id comes from the advert's go-url field and must later parse as a long
                // for the bookmark lookup and for reading.
                mBookId = info.getVcGoUrl();
                if (null == mBookId) {
                    showSignView();
                    return;
                }
                // a recommended book already on the shelf is not shown
                if (checkBookInShelf(mBookId)) {
                    showSignView();
                    return;
                }
                commendUISet(true, true);
                // Restores the label saved in initUI, undoing an earlier book-list refresh.
                readBtn.setText(mReadBtnText);
                mAuthorTv.setText(authorName);
            } else if (commendType.equals(COMMEND_TYPE_BOOKLIST)) {
                // A book list reuses the read button with a detail label and hides the collect
                // button and author line.
                readBtn.setText(res.getString(R.string.shelf_commend_detail_btn));
                commendUISet(true, false);
            }
            // Reached for every non-ad type; an unknown type fills the cover and titles without
            // changing any visibilities.
            setCoverImg(mCoverIv, imgUrl, false);
            mGuideDetailTitleTv.setText(commendDetailTitle);
            mGuideDetailTv.setText(commendDetail);
        }
        // The title is reported only when a card is actually shown; the early returns request the
        // sign view instead.
        if (refreshListener != null) {
            refreshListener.onRefreshTitle(commendTitle);
        }
    }

    /**
     * isShelf shows the collect button and author line on a card; without it they are hidden.
     */
    private void commendUISet(boolean isBook, boolean isShelf) {
        // true shows the detail block and read button and hides the banner; false does the reverse
        // and leaves the buttons untouched.
        if (isBook) {
            if (isShelf) {
                collectBtn.setVisibility(View.VISIBLE);
                mAuthorTv.setVisibility(View.VISIBLE);
            } else {
                collectBtn.setVisibility(View.GONE);
                mAuthorTv.setVisibility(View.GONE);
            }
            readBtn.setVisibility(View.VISIBLE);
            mBackLl.setVisibility(VISIBLE);
            mAdCover.setVisibility(View.GONE);
        } else {
            mBackLl.setVisibility(GONE);
            mAdCover.setVisibility(VISIBLE);
        }
    }

    private void showSignView() {
        if (refreshListener != null) {
            refreshListener.onShowSignView();
        }
    }

    private void adjustImgViewWH() {
        // The cast requires the cover's parent in shelf_commend_view to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCoverIv.getLayoutParams();
        params.width = DensityUtil.dip2px(mContext, COVER_IMG_WIDTH);
        params.height = (int) (params.width * COVER_IMG_HEIGHT);
        mCoverIv.setLayoutParams(params);
    }

    private void adjustADWH() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAdCover.getLayoutParams();
        params.width = dm.widthPixels;
        // The banner keeps a 3:1 ratio, for example 1080px wide gives 360px tall.
        params.height = (int) (params.width / 3);
        mAdCover.setLayoutParams(params);
    }

    private void initUI() {
        // Inflated with no parent, so the layout params declared on the XML root are not applied,
        // and the view is added with this layout's defaults.
        View mView = LayoutInflater.from(mContext).inflate(R.layout.shelf_commend_view, null);
        addView(mView);

        mBackLl = (LinearLayout) mView.findViewById(R.id.ll_back);
        mCoverIv = (WebImageView) mView.findViewById(R.id.img);
        mGuideDetailTitleTv = (TextView) mView.findViewById(R.id.commend_book_title_txt);
        mGuideDetailTv = (TextView) mView.findViewById(R.id.commend_book_detail_txt);
        mAuthorTv = (TextView) mView.findViewById(R.id.commend_book_detail_author);
        readBtn = (Button) mView.findViewById(R.id.commend_book_btn1);
        collectBtn = (Button) mView.findViewById(R.id.commend_book_btn2);
        mReadBtnText = readBtn.getText();

        mAdCover = (WebImageView) mView.findViewById(R.id.ad_img);

        // All four views share one handler, which switches on the view id.
        readBtn.setOnClickListener(this);
        collectBtn.setOnClickListener(this);
        mAdCover.setOnClickListener(this);
        mBackLl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commend_book_btn1:
            // The read button and the banner share handling: a book card fetches details and
            // reads; any other type opens the advert link.
            case R.id.ad_img:
                if (info != null) {
                    if (commendType.equals(GuideViewNew.COMMEND_TYPE_BOOK)) {
                        getBookInfo(1);
                    } else {
                        AdverInfoManager.getInstance().openWAP(mContext, info);
                    }
                }
                break;
            // Only visible on book cards, so this path always acts on a book id.
            case R.id.commend_book_btn2:
                getBookInfo(2);
                break;
            case R.id.ll_back:
                // The card body opens the store page only for a book, with the network up and a
                // logged-in user; with no network the user is prompted to enable it.
                if (commendType.equals(GuideViewNew.COMMEND_TYPE_BOOK)) {
                    if (!AndroidHardware.networkIsAvailable(mContext)) {
                        ApplicationInfo.youNeedToOpenNet(mContext);
                    } else if (ApplicationInfo.logined(mContext)) {
                        String path = ApplicationInfo.nbsApi.getGuideUrl(mContext, info);
                        if (!StringUtil.isEmpty(path)) {
                            // The cast assumes the view was created with an Activity context.
                            OnlineBookStoreActivity.open((Activity) mContext, path, null, null, R.string.recent_page_book_store);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // type 1 reads the book, any other type adds it to the shelf
    private void getBookInfo(final int type) {
        // An empty or null id makes every button a no-op.
        if (!StringUtil.isEmpty(mBookId)) {
            // This check uses the cloud shelf history, not the stored bookmark that refreshData
            // checked, so the two can disagree.
            if (checkBookInShelf()) {
                if (type == 1) {
                    // A book already on the shelf is opened directly by its id, with no details
                    // request.
                    readBook(null, true);
                } else {
                    ToastHelper.show(mContext, mContext.getResources().getString(R.string.have_allready_collect));
                }
            } else {
                // Otherwise the details are fetched behind a wait dialog; the result is then
                // routed by type, and any result that is not an NBSBookInfo is ignored.
                NBSApiCallback callback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object obj) {
                        if (obj instanceof NBSBookInfo) {
                            if (type == 1) {
                                readBook((NBSBookInfo) obj, false);
                            } else {
                                addBook((NBSBookInfo) obj);
                            }
                        }
                    }

                    @Override
                    public void onFailed(NBSError error) {
                        ToastHelper.show(mContext, mContext.getResources().getString(R.string.collect_net_error));
                    }
                };
                ApplicationInfo.nbsApi.getBookDetails(mContext, mBookId, callback, new WaitDialog(mContext, true));
            }
        }
    }

    private void addBook(NBSBookInfo info) {
        addBookSilent(info, false);
    }

    /**
     * Public so a caller can add a book without toasts; a success still triggers onRefreshShelf.
     */
    public void addBookSilent(NBSBookInfo info, final boolean silent) {
        // Returns with no message when there is no external storage or no logged-in user name.
        if (AndroidHardware.getExternalStoragePath() == null) {
            return;
        }
        OnlineResource resource = OnlineResourceFactory.getOnlineResource(info);
        String userName = ApplicationInfo.nbsApi.getUserName();
        if (StringUtil.isEmpty(userName)) {
            return;
        }
        // For example, cache dir "/c", user "u" and book name "B" give "/c/u/B.kot", which
        // makePath then extends with "0".
        String file = StorageService.getOnlineCacheDir() + "/" + userName + "/" + info.name + ".kot";
        file = KJFileUrl.makePath(file, "0");
        BookUrl bookUrl = new BookUrl(file);
        bookUrl.lastReadBmc = new BookmarkWithContent();
        bookUrl.initTime();
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object obj) {
                // Only the exact string "1" counts as success; any other result is treated as a
                // failure.
                if (obj instanceof String && obj.equals("1")) {
                    if (!silent)
                        ToastHelper.show(mContext, R.string.collect_success);
                    if (refreshListener != null) {
                        refreshListener.onRefreshShelf();
                    }
                } else {
                    if (!silent)
                        ToastHelper.show(mContext, mContext.getResources().getString(R.string.collect_net_error));
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (!silent)
                    ToastHelper.show(mContext, mContext.getResources().getString(R.string.collect_net_error));
            }
        };
        SyncUtil.addCloudBook("cll", bookUrl, resource, mContext, true, callback, info.cv, info.coid, info.rwy);
    }

    /**
     * isBook true opens the shelf copy using mBookId; false reads online using the fetched
     * details.
     */
    private void readBook(NBSBookInfo info, boolean isBook) {
        ChargeCenter chargeCenter = new ChargeCenter(mContext);
        if (isBook) {
            long lBookId = Long.parseLong(mBookId);
            chargeCenter.BookshelfOpen(mContext, lBookId, null, false);
        } else {
            chargeCenter.OnlineRead(info);
        }
    }

    /*****************************************
     * Checks whether the current book is in the cloud shelf history
     *****************************************/
    private boolean checkBookInShelf() {
        // Matches the decimal form of each history entry's netBookId against mBookId; any
        // exception during the scan yields false.
        boolean inShelf = false;
        try {
            int size = ApplicationInfo.cloudHistory.size();
            for (int i = 0; i < size; i++) {
                long bookNetId = ApplicationInfo.cloudHistory.get(i).netBookId;
                if (String.valueOf(bookNetId).equals(mBookId)) {
                    inShelf = true;
                    break;
                }
            }
        } catch (Exception ignore) {
        }
        return inShelf;
    }

    /*****************************************
     * Checks whether the user has a stored bookmark for the given book id
     *****************************************/
    private boolean checkBookInShelf(String vcBookId) {

        boolean inShelf = false;
        try {
            // Looks up a stored bookmark for the current user and the parsed id; a parse failure
            // or any other exception yields false.
            if (StorageService.instance().getBookNetMark(getUserName(), Long.parseLong(vcBookId)) != null) {
                inShelf = true;
            }
        } catch (Exception e) {
        }
        return inShelf;
    }

    /**
     * Prefers the live API user name and falls back to the saved login info; returns null when
     * neither is available.
     */
    private String getUserName() {
        String userName = null;
        if (ApplicationInfo.nbsApi.getUserName() == null) {
            NBSLoginInfo loginInfo = StorageService.instance().loadNBSLoginInfo();
            if (loginInfo != null) {
                userName = loginInfo.userName;
            }
        } else {
            userName = ApplicationInfo.nbsApi.getUserName();
        }
        return userName;
    }

    private void setCoverImg(WebImageView imageView, String url, boolean isAD) {

        if (isAD) {
            adjustADWH();
        } else {
            adjustImgViewWH();
        }

        // A null url shows the default cover drawable instead of loading from the web.
        if (url != null) {
            imageView.setImageUrl(url, 320);
        } else {
            imageView.setImageResource(R.drawable.shelf_cover_defalt_list);
        }

    }


    /**
     * onRefreshTitle fires when a card is shown, onRefreshShelf after a successful add, and
     * onShowSignView when there is nothing to show.
     */
    public interface OnRefreshCommend {
        void onRefreshTitle(String title);

        void onRefreshShelf();

        void onShowSignView();

    }
}
