/*
 * Home-page sign-in card: a row of seven day cells shows how many days have been signed in a row,
 * with buttons to open the sign center and to sign in now. The caller passes a SignInfo to
 * initSignDatas, which rebuilds the seven cells from getCc. Cell margins are sized from the screen
 * width and the measured width of the first cell. Signing in goes through SignManager with a
 * callback that shows a dialog on day seven or a toast otherwise, posts an event asking for the
 * daily share dialog, and then notifies the optional hide callback.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.sign.SignManager;
import com.torsaza.framework.sign.SignSuccessDlg;

import org.simple.eventbus.EventBus;

/**
 * 首页签到日历控件类
 */
public class GuideSignView extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    private Button mMoreGiftBtn, mToSignBtn;
    private LinearLayout mCalenderLl;
    /**
     * Optional. Called with null after every sign attempt result, whether it succeeded or not.
     */
    private NBSApiCallback hideCallback = null;

    public void setHideCallback(NBSApiCallback hideCallback) {
        this.hideCallback = hideCallback;
    }

    public GuideSignView(Context context) {
        // Passes null attributes so both constructors inflate the same layout.
        this(context, null);
    }

    public GuideSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI();
    }

    /**
     * 印章界面初始化
     */
    public boolean initSignDatas(SignInfo signInfo) {
        // A null SignInfo leaves the calendar untouched and returns false.
        if (signInfo != null) {
            return setCalenderState(signInfo.getCc());
        } else {
            return false;
        }
    }

    /**
     * 自定义view界面初始化
     */
    private void initUI() {
        // Inflated without a parent and then added, so the layout root's own layout attributes are
        // not applied.
        View view = LayoutInflater.from(mContext).inflate(R.layout.sign_calender_layout, null);
        addView(view);

        mCalenderLl = (LinearLayout) view.findViewById(R.id.ll_sign_calender);
        mMoreGiftBtn = (Button) view.findViewById(R.id.btn_sign_more_gift);
        mToSignBtn = (Button) view.findViewById(R.id.btn_sign_to_sign);

        mMoreGiftBtn.setOnClickListener(this);
        mToSignBtn.setOnClickListener(this);
    }

    /**
     * 第7天额外的大图标，其余按已签到进行处理
     */
    private boolean setCalenderState(int state) {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        // Row width is the screen width minus 20dp. For example, 1080px at density 3 gives 1080 -
        // 60 = 1020px.
        int daysLayoutParentWidth = dm.widthPixels - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                daysLayoutParentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        mCalenderLl.setLayoutParams(layoutParam);
        // Cleared so that repeated calls rebuild exactly seven cells instead of appending more.
        mCalenderLl.removeAllViews();

        // The 3dp margin is only a starting value. It is replaced once the first cell has been
        // measured.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);

        int childWidth = 0;

        for (int i = 1; i <= 7; i++) {
            TextView textView = new TextView(mContext);

            // Day seven has its own drawables and is lit only when state is exactly 7. Days one to
            // six are lit when their index is at most state, so state 3 lights days 1 to 3 and
            // leaves 4 to 7 gray.
            if (i == 7) {
                if (state == i) {
                    textView.setBackgroundResource(R.drawable.sign_date_seven_color);
                    textView.setTextColor(0xFFF24A41);
                } else {
                    textView.setBackgroundResource(R.drawable.sign_date_seven);
                    textView.setTextColor(0xFF999999);
                }
            } else {
                if (i <= state) {
                    textView.setBackgroundResource(R.drawable.sign_dates_color);
                    textView.setTextColor(0xFFF24A41);
                } else {
                    textView.setBackgroundResource(R.drawable.sign_date_gray);
                    textView.setTextColor(0xFF999999);
                }
            }

            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setText(i + "天");

            // Added before its layout params are read below, because addView gives the TextView
            // LinearLayout params.
            mCalenderLl.addView(textView);

            // Only the first cell is measured, and all seven are assumed to share its width.
            if (childWidth == 0) {
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                textView.measure(w, h);
                childWidth = textView.getMeasuredWidth();

                // The width left after seven cells and another 20dp is split into 14 side margins.
                // For example, a 1020px row with 100px cells at density 3 gives (1020 - 700 - 60)
                // / 14 = 18px per side.
                margin = (daysLayoutParentWidth - childWidth * 7 - (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm)) / (sNum * 7);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
            params.setMargins(margin, 0, margin, 0);
            textView.setLayoutParams(params);
        }

        // True once cells have been added to the container.
        return mCalenderLl != null && mCalenderLl.getChildCount() > 0;
    }

    /**
     * Two margins per cell, one on each side. The margin divisor above is this value times seven.
     */
    private static final int sNum = 2;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_more_gift:
                SignManager.getInstance().openSignCenter(mContext);
                break;
            case R.id.btn_sign_to_sign:
                NBSApiCallback callback = new NBSApiCallback() {

                    @Override
                    public void onFinished(Object obj) {
                        // Any result that is not a SignInfo, null included, shows the
                        // already-signed message instead.
                        if (obj instanceof SignInfo) {
                            SignInfo info = (SignInfo) obj;
                            // 连续签到7天，弹框反馈界面
                            if (info.getCc() == 7) {
                                SignSuccessDlg dlg = new SignSuccessDlg(mContext);
                                dlg.setDatas(info);
                                dlg.show();
                            } else {
                                String repText = String.format(mContext.getString(R.string.sign_success_toast), info.getMs());
                                ToastHelper.show(mContext, repText);
                            }

                            // Posted with the tag showDailyShareDialog and the int 1, only for a
                            // SignInfo result.
                            EventBus.getDefault().post(new BaseEventNew.Builder().withInt(1).build(),
                                    "showDailyShareDialog");
                        } else {
                            ToastHelper.show(mContext, R.string.sign_already_signed);
                        }
                        // Runs for every outcome, after the dialog or toast.
                        if(hideCallback != null)
                            hideCallback.onFinished(null);
                    }

                };
                SignManager.getInstance().submitSign(mContext, callback);
                break;
            default:
                break;
        }
    }
}
