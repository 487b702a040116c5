/*
 * Builds a title-less advert view from a fixed layout: an image, a logo and an orange tag, tied to
 * an AdvertPresenter created in the constructor. inflater binds the child views before it invokes
 * the presenter's setAdvertViewSetting and setAdvertInfo, so the view-side setters, which write
 * into those children, depend on inflater having run first. The image comes from a bitmap cached
 * by AdvertDisplayManager when one exists, otherwise from a URL chosen by the advert's numeric
 * type. Taps arrive through dispatchTouchEventForInst rather than a registered listener.
 */
package com.torsaza.framework.advert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.DensityUtil;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 无标题的广告展现页面
 */
public class AdNoTitleView implements View.OnClickListener, IAdvertView {

    private View mAdView;

    private WebImageView mAdImageIv;// 图片
    private TextView mAdTagTv;
    private RelativeLayout mAdLayout;
    private ImageView mAdLogoIv;

    private Context mContext;

    private AdvertPresenter mAdvertPresenter;

    /**
     * X of the last ACTION_DOWN, kept across calls so that every later event of the gesture is
     * judged by where the touch began.
     */
    private float mDownX;

    private float mDownX1;

    boolean isClick = false;

    public AdNoTitleView() {
        mAdvertPresenter = new AdvertPresenter(this);
    }

    @Override
    public View inflater(Context context, int layoutResId) {
        // The layoutResId argument is not used; this view always inflates the no-title layout.
        View representView = LayoutInflater.from(context).inflate(R.layout.advert_style_has_notitle, null);
        mContext = context;
        mAdImageIv = (WebImageView) representView.findViewById(R.id.iv_image_N);
        mAdTagTv = (TextView) representView.findViewById(R.id.tv_tag);
        mAdLayout = (RelativeLayout) representView.findViewById(R.id.rlyt_adLayout_N);
        mAdLogoIv = (ImageView) representView.findViewById(R.id.iv_ad_logo);

        mAdView = representView;

        // This runs only after every child view is found, so anything the presenter pushes back
        // into this view lands on bound fields.
        if (mAdvertPresenter != null) {
            mAdvertPresenter.setAdvertViewSetting();
            mAdvertPresenter.setAdvertInfo();
        }
        setAdvertTag();

        return representView;
    }

    private void setAdvertTag() {
        GradientDrawable drawable = new GradientDrawable();
        // Each size goes through px2dip; padding is applied in full on the sides and halved on top
        // and bottom, and the corner radius is doubled.
        int stroke = DensityUtil.px2dip(mContext, 1);
        int strokeColor = Color.parseColor("#FF9147");
        int solidColor = Color.parseColor("#FF9147");
        int radius = DensityUtil.px2dip(mContext, 4) * 2;
        int padding = DensityUtil.px2dip(mContext, 20);
        drawable.setStroke(stroke, strokeColor);//设置边框的宽度，颜色
        drawable.setColor(solidColor);//设置填充色
        drawable.setCornerRadius(radius);//设置rectangle的圆角半径
        mAdTagTv.setPadding(padding, padding / 2, padding, padding / 2);
        mAdTagTv.setBackground(drawable);
        mAdTagTv.setTextColor(mContext.getResources().getColor(R.color.text_color_3));
        mAdTagTv.setTextSize(DensityUtil.px2dip(mContext, mContext.getResources().getDimension(R.dimen.text_size_f3)));
        mAdTagTv.setText(mContext.getResources().getString(R.string.txt_status_expand));
    }

    @Override
    public void setAdvertInfo(AdvertInfo info) {
        // A cached bitmap takes priority over the advert's URLs, and info is read only when no
        // bitmap is cached.
        if (AdvertDisplayManager.getInstance().getCurrentBitmap() != null) {
            mAdImageIv.setImageBitmap(AdvertDisplayManager.getInstance().getCurrentBitmap());
            mAdLogoIv.setImageResource(R.drawable.guanggao);
        } else {
            String scrType = info.getiAdvType();
            if (!StringUtil.isEmpty(scrType)) {
                // A type that is not a number stays 0 and falls to the last branch, which sets the
                // logo but no image; an empty type sets neither.
                int sourceType = 0;
                try {
                    sourceType = Integer.parseInt(scrType);
                } catch (Exception e) {

                }

                if (sourceType == 3) {
                    mAdImageIv.setImageUrl(info.vcIconUrl, 320);
                    mAdLogoIv.setImageResource(R.drawable.guanggao);
                } else if (sourceType == 4) {
                    mAdImageIv.setImageUrl(info.vcImgUrl, 320);
                    mAdLogoIv.setImageResource(R.drawable.gdt_logo);
                } else {
                    mAdLogoIv.setImageResource(R.drawable.guanggao);
                }
            }
        }
    }

    @Override
    public BasePresenter getPresenter() {
        return mAdvertPresenter;
    }

    @Override
    public View getView() {
        return mAdView;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void onClick(View v) {
        // Only the image id reaches the presenter; other views are ignored.
        switch (v.getId()) {
            case R.id.iv_image_N:
                mAdvertPresenter.doClickEvent();
                break;
        }
    }

    // 屏幕两侧边缘的触摸交给外层处理，中间区域按点击处理并消费事件
    @Override
    public MotionEvent dispatchTouchEventForInst(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            mDownX1 = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        }

        // A gesture whose DOWN lies within 80 px of either screen edge is returned to the caller
        // unchanged; on a 1080 px wide screen, DOWN at 50 or 1010 is passed on, DOWN at 500 is
        // not.
        if (mDownX < 80 || mDownX > AndroidUtil.getDisplayWidth(mContext) - 80) {
            return event;
        }

        // Fires the image click when UP lands within 10 px of DOWN.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(mDownX - mDownX1) < 10) {
            onClick(mAdImageIv);
        }

        // Returning null marks the event as used here, for every action of a gesture that began
        // away from the edges.
        return null;
    }

    @Override
    public void setAdvertViewSetting(AdvertViewSetting setting) {
        // A null setting leaves the inflated background alone; mAdLayout must already be bound by
        // inflater.
        if (setting != null) {
            AdvertDisplayManager.getInstance().setAdViewBackground(setting, mAdLayout);
        }
    }
}
