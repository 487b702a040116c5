/*
 * Provides the shared frame for payment screens. initContentView inflates a layout with a scroll
 * view, a panel, a swipe-refresh layout and a pay button. It then requests the default pay
 * configuration and the help text, and last creates the refresh handler. Subclasses put their own
 * form into the panel through the overridden setContentView and implement payBtnClick, and may
 * override the channel, refresh and account hooks. Selector tabs and channel ids map both ways:
 * index 1 is channel 2, and any other index is channel 14.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.charge.OnRechargeListener;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.recharge.PaySubmit;
import com.torsaza.framework.os.android.net.recharge.RechargeInfo;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.SinglePayChannalSelector;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

public abstract class ChargeBaseActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Help topic keys; getHelpInfo sends whatever mHelpInfoName holds when it runs.
     */
    protected static final String HELPINFP_MEMBER = "android_vip";
    protected static final String HELPINFP_RECHARGE = "android_purchase";

    /**
     * The only message RefreshHandler handles; it stops the refresh spinner.
     */
    public static final int REFRESH_MSG = 101;

    private SwipeRefreshLayout mRefreshLayout;
    protected SinglePayChannalSelector mPayChannalSelector;
    protected Button mPayBtn;
    private ScrollView mScrollView;
    private TextView mHelpInfoView;
    private ViewGroup mChargePanel;

    protected String mHelpInfoName;
    protected RechargeInfo mPayChannal;
    protected String mUserId;
    protected int mPmid;
    protected int mBookMoney;
    protected int mRmbMoney;
    /**
     * Stays -1 until the default config arrives or the user picks a channel.
     */
    protected int mChannalId = -1;

    private RefreshHandler mHandler;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.activity_charge_base, null);
        // Calls the superclass version because this class's override only appends to mChargePanel,
        // which is still null at this point and would drop the view.
        super.setContentView(view);
        initUI(view);
        loadData();
        // The handler holds only a weak reference, so a pending delayed message does not keep a
        // closed activity alive.
        mHandler = new RefreshHandler(this);
    }

    @Override
    public void setContentView(View payPanel) {
        // Views passed before initUI has found the panel are silently dropped.
        if (payPanel == null || mChargePanel == null) {
            return;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        mChargePanel.addView(payPanel, params);
        // help_info is looked up in the subclass panel. Until it is found, setHelpInfo has no view
        // to write to.
        mHelpInfoView = (TextView) payPanel.findViewById(R.id.help_info);
    }

    private void loadData() {
        getDefaultPayChannal();
        getHelpInfo();
    }

    private void initUI(View view) {
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        mChargePanel = (ViewGroup) view.findViewById(R.id.panel);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        mPayBtn = (Button) view.findViewById(R.id.recharge_btn);
        mRefreshLayout.setColorSchemeResources(R.color.kr_swipe_refresh_layout_circle_color,
                R.color.kr_swipe_refresh_layout_circle_color,
                R.color.kr_swipe_refresh_layout_circle_color);
    }

    /**
     * Reads mPayChannalSelector when it is called, so a selector assigned afterwards gets no
     * channel listener.
     */
    protected void setListener() {
        if (mPayChannalSelector != null) {
            mPayChannalSelector.setOnChannalListener(new SinglePayChannalSelector.OnChannalListener() {
                @Override
                public void onChannal(int channal) {
                    // Channel taps are ignored until the default pay config has loaded.
                    if (mPayChannal != null) {
                        mChannalId = getPcid();
                        channalSelect();
                    }
                }
            });
        }
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pull-to-refresh is allowed only when the scroll view is at the top; otherwise a
                // downward drag scrolls the content.
                boolean enabled = mScrollView.getScrollY() == 0;
                mRefreshLayout.setEnabled(enabled);
            }
        });
        mRefreshLayout.setOnRefreshListener(this);
        mPayBtn.setOnClickListener(this);
    }

    private void setChannalID() {
        // Membership purchases always use channel 14, which overrides the server default.
        if (fromApplyMember) {
            mChannalId = 14;
        }
    }

    /**
     * Returns -1 when there is no selector, channel 2 for tab 1, and channel 14 for every other
     * tab.
     */
    protected int getPcid() {
        int pcid = -1;
        if (mPayChannalSelector == null) {
            return pcid;
        }
        int select = mPayChannalSelector.getSelect();
        switch (select) {
            case 1:
                pcid = 2;
                break;

            default:
                pcid = 14;
                break;
        }
        return pcid;
    }

    /**
     * The inverse of getPcid. It returns only 0 or 1, so -1 and 14 both map to tab 0.
     */
    protected int pcid2Index(int pcid) {
        int index = 0;
        switch (pcid) {
            case 2:
                index = 1;
                break;
            default:
                index = 0;
                break;
        }
        return index;
    }

    protected void setPayChannalSelect() {
        if (mPayChannal == null || mPayChannalSelector == null) {
            return;
        }
        int index = pcid2Index(mChannalId);
        // pcid2Index never returns a negative value, so a selector that is present is always
        // updated.
        if (index > -1) {
            mPayChannalSelector.setSelect(index);
        }
    }

    protected void getDefaultPayChannal() {
        WaitDialog mWaitDialog = new WaitDialog(this, true);
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object obj) {
                if (obj != null) {
                    mPayChannal = (RechargeInfo) obj;
                    mUserId = mPayChannal.userId;
                    mChannalId = mPayChannal.defaultChannalId;
                    setChannalID();
                    setPayChannalSelect();
                    defaultDataRefresh();
                }
            }
        };
        ApplicationInfo.nbsApi.getDefaultPayConfig(this, callback, mWaitDialog);
    }

    protected void getHelpInfo() {
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object ret) {
                try {
                    // Expects a JSON array whose first object has "ctx". Any other shape throws,
                    // the exception is swallowed, and the help text stays as it was.
                    String ctx = ((JSONArray) ret).getJSONObject(0).getString("ctx");
                    if (!TextUtils.isEmpty(ctx)) {
                        setHelpInfo(ctx);
                    }
                } catch (Exception e) {
                }
            }
        };
        ApplicationInfo.nbsApi.getHelpInfo(this, mHelpInfoName, callback);
    }

    protected void onRecharge(String payType, OnRechargeListener rechargeListener) {
        // Uses the current fields, so mUserId is null and mChannalId may be -1 if the config has
        // not arrived yet.
        PaySubmit paySubmit = new PaySubmit(this, mUserId);
        paySubmit.setApplyMemberData(fromApplyMember, mPmid);
        paySubmit.setOnRechargeListener(rechargeListener);
        paySubmit.onRecharge(payType, mChannalId, mBookMoney, mRmbMoney);
    }

    private boolean getNetworkIsAvailable() {
        return AndroidHardware.networkIsAvailable(this);
    }

    private void setHelpInfo(String info) {
        mHelpInfoView.setText(info);
    }

    /**
     * Reloads the config and the help text, then lets the subclass refresh its account data.
     */
    protected void dragToRefresh() {
        loadData();
        userAccountRefresh();
    }

    protected void userAccountRefresh() {
    }

    protected void channalSelect() {
    }

    protected void defaultDataRefresh() {
    }

    @Override
    public void onRefresh() {
        // With no network the spinner stops at once. Otherwise it stops after 1.5 s whether or not
        // the reload has finished.
        if (!getNetworkIsAvailable()) {
            mHandler.sendEmptyMessage(REFRESH_MSG);
        } else {
            dragToRefresh();
            mHandler.sendEmptyMessageDelayed(REFRESH_MSG, 1500);
        }
    }

    @Override
    public void onClick(View v) {
        // setListener registers this only on mPayBtn. Clicks that JSCatch.isJustClick reports are
        // ignored, and without a network the user is prompted to connect instead of paying.
        if (JSCatch.isJustClick()) {
            return;
        }
        if (!getNetworkIsAvailable()) {
            ApplicationInfo.youNeedToOpenNet(this);
        } else {
            payBtnClick();
        }
    }

    protected abstract void payBtnClick();

    public static class RefreshHandler extends Handler {
        WeakReference<ChargeBaseActivity> mBaseActivity;

        public RefreshHandler(ChargeBaseActivity base) {
            mBaseActivity = new WeakReference<ChargeBaseActivity>(base);
        }

        @Override
        public void handleMessage(Message msg) {
            ChargeBaseActivity mActivity = mBaseActivity.get();
            // If the activity has been collected, the message is dropped.
            if (mActivity != null) {
                switch (msg.what) {
                    case REFRESH_MSG:
                        mActivity.mRefreshLayout.setRefreshing(false);
                        break;
                }
            }
        }
    }
}
