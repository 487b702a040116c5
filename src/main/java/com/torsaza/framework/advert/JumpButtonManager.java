package com.torsaza.framework.advert;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.util.DensityUtil;

/**
 * The reader's jump button: a small button over the reading screen's lower right corner that
 * carries the title of the reader's jump advert (a reader advert of style 3, see
 * AdvertDisplayManager) and opens the advert's page when tapped. The reader builds it when told
 * "initJumpButton" (AdvertDisplayManager posts it once such an advert came): preLoadData takes the
 * screen and the advert, initJumpButton puts the button up (or takes it down when there is no
 * advert).
 */
public class JumpButtonManager {
    private static JumpButtonManager sInstance;

    private Activity mActivity;
    private AndroidKJFileViewFrame mFrame;
    private AdvertInfo mAdvert;
    private TextView mButton;

    public static synchronized JumpButtonManager getInstance() {
        if (sInstance == null) {
            sInstance = new JumpButtonManager();
        }
        return sInstance;
    }

    public void preLoadData(Activity activity, AndroidKJFileViewFrame frame) {
        if (mActivity != activity || mFrame != frame) {
            release();
        }
        mActivity = activity;
        mFrame = frame;
        mAdvert = AdvertDisplayManager.getInstance().getJumpAdvert();
    }

    public void initJumpButton() {
        if (mActivity == null || mFrame == null || mAdvert == null) {
            release();
            return;
        }
        // over the reading screen, in the activity's content frame
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        if (mButton == null) {
            mButton = new TextView(mActivity);
            mButton.setTextColor(Color.WHITE);
            mButton.setBackgroundColor(0xCC1565C0);
            mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = DensityUtil.dip2px(mActivity, 8);
            mButton.setPadding(pad * 2, pad, pad * 2, pad);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdvert != null && mActivity != null) {
                        AdverInfoManager.getInstance().openWAP(mActivity, mAdvert);
                    }
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
            lp.rightMargin = DensityUtil.dip2px(mActivity, 16);
            lp.bottomMargin = DensityUtil.dip2px(mActivity, 72);
            content.addView(mButton, lp);
        }
        mButton.setText(mAdvert.vcFstTitle != null ? mAdvert.vcFstTitle : mAdvert.vcAdvName);
        mButton.setVisibility(View.VISIBLE);
    }

    /** The jump button's view while it is up, else null. */
    public View getJumpButton() {
        return mButton;
    }

    /** Takes the button down and forgets the screen. */
    public void release() {
        if (mButton != null && mButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) mButton.getParent()).removeView(mButton);
        }
        mButton = null;
        mActivity = null;
        mFrame = null;
        mAdvert = null;
    }
}
