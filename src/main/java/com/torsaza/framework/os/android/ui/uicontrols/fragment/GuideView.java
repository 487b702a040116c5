/*
 * Bookshelf banner that shows one randomly chosen cloud message, an optional advert with an icon
 * and two titles, and a close button. Cloud messages come from four places: local storage at
 * setup, a check scheduled when storage holds none, NotificationReceiver's listener, or
 * setAdinfoMsg. Each stores the set in mCloudMsgInfo and then shows it, either through a
 * main-looper handler or directly. For a logged-in user, tapping the message opens its URL in the
 * in-app book store or through an ACTION_VIEW intent. The context must be an Activity, since the
 * handler setup and the book-store launch cast it.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.UserAnalyseCountUtil;
import com.torsaza.framework.os.android.service.NotificationReceiver;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.lidroid.xutils.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.Random;

public class GuideView extends LinearLayout implements View.OnClickListener {

    /**
     * Set when the close button hides the banner. This class never sets it back to false.
     */
    public boolean isClose = false;
    private Context mContext;
    private ImageButton mCloseBtn;
    private LinearLayout mGuideLayout;
    private TextView mGuideTv, adTitle, adDesc;
    private ImageView adContent;
    /**
     * Handler message codes: ON shows a random cloud message, and OFF hides the text and its
     * layout.
     */
    protected static final int MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON = 1;
    protected static final int MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF = 2;
    private Handler handler;

    /**
     * Current message set, shared by the handler, the receive listener and the tap handler. Each
     * update replaces the whole set.
     */
    protected NBSAdInfoSet mCloudMsgInfo;
    private ListDataModel mDataModel;
    /**
     * Index of the message on screen, chosen in setGuideText and read by the tap handler. It is -1
     * until a message has been shown.
     */
    private int currentIndex = -1;
    private AdvertInfo gdt;
    private UIListener listener;

    public GuideView(Context context) {
        super(context);
        mContext = context;
        initUI();
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI();
    }

    @SuppressLint("NewApi")
    public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initUI();
    }

    /**
     * Runs the cloud-message setup again after initUI has already done it, creating a new handler
     * and registering the receive listener again.
     */
    public void initDataModel(ListDataModel dataModel) {
        mDataModel = dataModel;
        initCloudMsgEvent();
    }

    private void initUI() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.ctrl_bookshelf_guide_item, null);

        addView(view);

        mCloseBtn = (ImageButton) view.findViewById(R.id.ibtn_close);
        mGuideTv = (TextView) view.findViewById(R.id.tv_scroll);
        mGuideLayout = (LinearLayout) view.findViewById(R.id.llyt_guideLayout);
        adTitle = (TextView) view.findViewById(R.id.tv_ad_title);
        adDesc = (TextView) view.findViewById(R.id.tv_ad_desc);
        adContent = (ImageView) view.findViewById(R.id.iv_ad_content);

        // Setup happens during construction, so the Activity cast inside it must already hold
        // here.
        initCloudMsgEvent();
        mCloseBtn.setOnClickListener(this);
    }

    public void setAdvert(AdvertInfo gdt) {
        this.gdt = gdt;

        if (this.gdt != null) {
            BitmapUtils bitmapUtils = new BitmapUtils(mContext);
            // Loads the icon from vcIconUrl into adContent.
            bitmapUtils.display(adContent, this.gdt.vcIconUrl);
            adTitle.setText(this.gdt.getVcFstTitle());
            adDesc.setText(this.gdt.getVcSecTitle());
            // Exposure is reported each time a non-null advert is set.
            AdverInfoManager.getInstance().doExpose(mContext, adContent, gdt);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_close: {
                // Hides only the inner layout. The view itself stays attached.
                mGuideLayout.setVisibility(View.GONE);
                isClose = true;
            }
            break;
            default:
                break;
        }
    }

    private void initCloudMsgEvent() {
        // Bound to the main looper, so queued show and hide updates run on the UI thread.
        handler = new Handler(((Activity) mContext).getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON: {
                        updateCloudMsg();
                    }
                    break;
                    case MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF: {
                        hideCloudMsg();
                    }
                    break;
                    default:
                        break;
                }
            }
        };
        // The listener holds this view only weakly, so the static registration alone does not keep
        // the view alive.
        NotificationReceiver.setReceiveListener(newReceiveListener(new WeakReference<GuideView>(this)));
        // When offline, hides the banner and skips storage.
        if (!AndroidHardware.networkIsAvailable(mContext)) {
            handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_OFF);
        } else {
            //查看头部是否有滚动条
            if (null != StorageService.instance()) {
                mCloudMsgInfo = StorageService.instance().getAllCloudMsg("");
                //保存滚动消息的条数大于100的时候，删除全部并从头插入
                if (null == mCloudMsgInfo || mCloudMsgInfo.size() == 0) {
                    // When storage is empty, asks NotificationReceiver to check for cloud messages
                    // after 200ms. Results arrive through the listener registered above.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NotificationReceiver.NotificationUtil.checkCloudMsg(mContext, false, false);
                        }
                    }, 200);
                } else {
                    // Above 100 stored entries, the in-memory copy is also trimmed from the front
                    // down to its last 12. For example, 130 entries drop the first 118.
                    if (mCloudMsgInfo.size() > 100) {
                        StorageService.instance().deleteAllCloudMsg("");
                        while (mCloudMsgInfo.size() > 12) {
                            mCloudMsgInfo.remove(0);
                        }
                    }
                    handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON);
                }
            }
        }
    }

    /**
     * Static, so the anonymous listener captures only the weak reference and not the view.
     */
    private static NotificationReceiver.ReceiveCloudMsgListener newReceiveListener(final WeakReference<GuideView> ref) {
        return new NotificationReceiver.ReceiveCloudMsgListener() {
            @Override
            public void OnReceivedNewMsg(NBSAdInfoSet cloudMsgList) {
                GuideView view = ref.get();
                // If the view has been collected, the new messages are dropped.
                if (view == null)
                    return;
                view.mCloudMsgInfo = cloudMsgList;
                if (view.handler != null)
                    view.handler.sendEmptyMessage(MSG_UPDATE_CLOUD_MSG_BTN_STATUS_ON);
            }
        };
    }

    int setGuideText() {
        // Picks uniformly at random. updateCloudMsg checks that size is above 0 first, because
        // Random.nextInt throws on a bound of zero.
        int index = new Random().nextInt(mCloudMsgInfo.size());
        NBSAdInfo info = this.mCloudMsgInfo.get(index);
        mGuideTv.setText(info.extra);
        return index;
    }


    private void updateCloudMsg() {
        if (mGuideTv != null) {
            if (mCloudMsgInfo != null && mCloudMsgInfo.size() > 0) {
                mGuideLayout.setVisibility(View.VISIBLE);
                mGuideTv.setVisibility(View.VISIBLE);

                // The index is kept so that a tap opens the same message the text shows.
                currentIndex = setGuideText();
                mGuideTv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Taps do nothing unless the user is logged in.
                        if (ApplicationInfo.nbsApi.isLogin()) {
                            try {
                                String getCloudMsgUrl;
                                if (null != mCloudMsgInfo) {
                                    NBSAdInfo cloudMsg = mCloudMsgInfo.get(currentIndex);
                                    getCloudMsgUrl = ApplicationInfo.nbsApi.getUrl(mContext, cloudMsg);
                                    if (getCloudMsgUrl != null) {
                                        UserAnalyseCountUtil.onClickCount(mContext, "local_bkshelf_scrolltxt_5", Long.toString(cloudMsg.id));
                                        // URLs outside the book store host are handed to the
                                        // system through ACTION_VIEW with the message's goUrl.
                                        // Book-store URLs open in-app, and the message is then
                                        // updated in storage with the value 1 for the current user
                                        // name.
                                        if (!getCloudMsgUrl.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
                                            Intent action = new Intent(Intent.ACTION_VIEW);
                                            action.setData(Uri.parse(cloudMsg.goUrl));
                                            mContext.startActivity(action);
                                        } else {
                                            OnlineBookStoreActivity.open((Activity) mContext, getCloudMsgUrl, null, null, R.string.recent_page_book_store);
                                            StorageService.instance().updateCloudMsg(String.valueOf(cloudMsg.id), 1, ApplicationInfo.nbsApi.getUserName());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure while opening is printed, and the tap has no further
                                // effect.
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } else {
                hideCloudMsg();
            }
        }
    }

    /**
     * Hides both the text and its container. Does nothing if the text view was never found.
     */
    protected void hideCloudMsg() {
        if (mGuideTv != null) {
            mGuideTv.setVisibility(GONE);
            mGuideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置广告信息
     */
    public void setAdinfoMsg(NBSAdInfoSet info) {
        // Replaces the set and refreshes immediately on the calling thread, without going through
        // the handler.
        mCloudMsgInfo = info;
        updateCloudMsg();
    }


    /**
     * 设置 guide view 的监听器
     */
    public void setAdInfoMsgListener(UIListener listener) {
        this.listener = listener;
    }
}
