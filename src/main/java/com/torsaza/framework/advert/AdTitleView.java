/*
 * Builds an advert view with a title, a description, a sized image, a logo and an orange tag, tied
 * to an AdvertPresenter created in the constructor. inflater inflates whatever layout the caller
 * passes and binds the children. It then invokes the presenter's setAdvertViewSetting and
 * setAdvertInfo, whose view-side counterparts here fill in the texts, colours and image. The image
 * is sized from the screen width and filled either from AdvertDisplayManager's cached bitmap or
 * from a URL chosen by the advert's numeric type. dispatchTouchEventForInst passes edge touches
 * back to the caller and turns a short tap elsewhere into a presenter click.
 */
package com.torsaza.framework.advert;

import android.annotation.SuppressLint;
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
 * 有标题的广告展现页面
 */
public class AdTitleView implements View.OnClickListener, IAdvertView {

    private TextView mAdTitleTv;// 标题
    private TextView mAdDescrptionTv;// 描述
    private WebImageView mAdImageIv;// 图片
    private TextView mAdTagTv;
    private RelativeLayout mAdLayout;
    private ImageView mAdLogoIv;

    private Context mContext;

    private AdvertPresenter mAdvertPresenter;

    private View mAdView;

    /**
     * X of the last ACTION_DOWN, which decides for the whole gesture whether it counts as an edge
     * touch.
     */
    private float mDownX;

    /**
     * X of the last ACTION_UP, compared with mDownX to tell a tap from a swipe.
     */
    private float mDownX1;

    public AdTitleView() {
        mAdvertPresenter = new AdvertPresenter(this);
    }

    @Override
    public View inflater(Context context, int layoutResId) {

        // The caller's layout is inflated, so it must contain every id looked up below, or the
        // later setters will find null views.
        View representView = LayoutInflater.from(context).inflate(layoutResId, null);
        mContext = context;
        mAdTagTv = (TextView) representView.findViewById(R.id.tv_tag);
        mAdLayout = (RelativeLayout) representView.findViewById(R.id.rylyt_adLayout_Y);
        mAdTitleTv = (TextView) representView.findViewById(R.id.tv_title);
        mAdDescrptionTv = (TextView) representView.findViewById(R.id.tv_description);
        mAdImageIv = (WebImageView) representView.findViewById(R.id.iv_image_Y);
        mAdLogoIv = (ImageView) representView.findViewById(R.id.iv_ad_logo);

        mAdView = representView;

        // This is called only after all children are bound, so whatever the presenter feeds back
        // lands on initialised fields.
        if (mAdvertPresenter != null) {
            mAdvertPresenter.setAdvertViewSetting();
            mAdvertPresenter.setAdvertInfo();
        }
        setAdvertTag();
        return representView;
    }

    @SuppressLint("NewApi")
    private void setAdvertTag() {
        GradientDrawable drawable = new GradientDrawable();
        // Each size goes through px2dip; the padding is halved vertically and the corner radius is
        // doubled.
        int stroke = DensityUtil.px2dip(mContext, 1);
        int strokeColor = Color.parseColor("#FF9147");
        int solidColor = Color.parseColor("#FF9147");
        int radius = DensityUtil.px2dip(mContext, 4) * 2;
        int padding = DensityUtil.px2dip(mContext, 20);
        drawable.setStroke(stroke, strokeColor);//设置边框的宽度，颜色
        drawable.setColor(solidColor);//设置填充色
        drawable.setCornerRadius(radius);//设置rectangle的圆角半径
        mAdTagTv.setPadding(padding, padding / 2, padding, padding / 2);
        mAdTagTv.setBackgroundDrawable(drawable);
        mAdTagTv.setTextColor(mContext.getResources().getColor(R.color.text_color_3));
        mAdTagTv.setTextSize(DensityUtil.px2dip(mContext, mContext.getResources().getDimension(R.dimen.text_size_f3)));
        mAdTagTv.setText(mContext.getResources().getString(R.string.txt_status_expand));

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

        // With a 1080 px wide screen, a DOWN at x below 80 or above 1000 returns the event
        // unchanged for the caller; anything between is handled here.
        if (mDownX < 80 || mDownX > AndroidUtil.getDisplayWidth(mContext) - 80) {
            return event;
        }

        // Fires the image click when UP lands within 10 px of DOWN.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(mDownX - mDownX1) < 10) {
            onClick(mAdImageIv);
        }
        // Null tells the caller the event was used, for every action of a non-edge gesture, not
        // only for the tap.
        return null;
    }

    @Override
    public void setAdvertInfo(AdvertInfo info) {
        // A null info leaves every child view exactly as it was.
        if (info != null) {
            String title = "";
            String description = "";
            // Both texts are always set, to an empty string when the field is empty, so neither
            // view keeps earlier text.
            if (!StringUtil.isEmpty(info.vcFstTitle))
                title = info.vcFstTitle;
            if (!StringUtil.isEmpty(info.vcSecTitle))
                description = info.vcSecTitle;
            mAdTitleTv.setText(title);
            mAdDescrptionTv.setText(description);
            // The cast requires the image's parent in the layout to be a RelativeLayout.
            RelativeLayout.LayoutParams adImageParams = (RelativeLayout.LayoutParams) mAdImageIv.getLayoutParams();
            adImageParams.width = mContext.getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(mContext, 100);
            // Height keeps a 500:888 width-to-height ratio using integer division; on a 1080 px
            // screen where dip2px(100) gives 300, the width is 780 and the height is 780 * 888 /
            // 500 = 1385.
            adImageParams.height = adImageParams.width * 888 / 500;
            mAdImageIv.setLayoutParams(adImageParams);

            // A cached bitmap takes priority over both URLs, with the generic logo.
            if (AdvertDisplayManager.getInstance().getCurrentBitmap() != null) {
                mAdImageIv.setImageBitmap(AdvertDisplayManager.getInstance().getCurrentBitmap());
                mAdLogoIv.setImageResource(R.drawable.guanggao);
            } else {
                String scrType = info.getiAdvType();
                if (!StringUtil.isEmpty(scrType)) {
                    // A non-numeric type stays 0 and only sets the generic logo; an empty type
                    // leaves the image and logo unset.
                    int sourceType = 0;
                    try {
                        sourceType = Integer.parseInt(scrType);
                    } catch (Exception e) {

                    }

                    // Type 3 loads the icon URL; type 4 loads the image URL and shows a different
                    // logo.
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
    }

    @Override
    public BasePresenter getPresenter() {
        return mAdvertPresenter;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void onClick(View v) {
        // Only the image id triggers the presenter; other ids do nothing.
        switch (v.getId()) {
            case R.id.iv_image_Y:
                mAdvertPresenter.doClickEvent();
                break;
        }
    }

    @Override
    public View getView() {
        return mAdView;
    }

    @Override
    public void setAdvertViewSetting(AdvertViewSetting setting) {
        // A null setting changes nothing; otherwise the title and description take separate
        // colours from the setting.
        if (setting != null) {
            AdvertDisplayManager.getInstance().setAdViewBackground(setting, mAdLayout);
            mAdTitleTv.setTextColor(setting.mTitleColor);
            mAdDescrptionTv.setTextColor(setting.mFontColor);
        }
    }

}
