/*
 * Stand-in for the ad SDK's InstlLayout (com.jalnotra.widget; the SDK is not served by any
 * registry): the view an interstitial ad shows in its dialog. Child 0 is the ad's box (a
 * RelativeLayout) holding, by ad type, a picture (2: ImageView 20001 under a clickable layer 20005),
 * an HTML page (4: WebView 20004 with an AdWebViewClient) or a picture page (others: WebView 20001),
 * an optional title strip (clickable 20005 with title 20006) and a close button (20002).
 */
package com.jalnotra.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.obj.AdsBean;
import com.jalnotra.obj.ApplyAdBean;

public class InstlLayout extends RelativeLayout {
    public static final int ID_CONTENT = 20001;
    public static final int ID_CLOSE = 20002;
    public static final int ID_HTML = 20004;
    public static final int ID_CLICK = 20005;
    public static final int ID_TITLE = 20006;

    private final AdsBean adsBean;
    private WebView webView;
    private WebView imageWebView;
    private LinearLayout clickLayout;
    private ImageView closeView;
    private final AdWebViewClient htmlClient = new AdWebViewClient();

    /** applyBean is the request the ad answers; the layout needs only the ad. */
    public InstlLayout(Context context, ApplyAdBean applyBean, AdsBean adsBean) {
        super(context);
        this.adsBean = adsBean;
    }

    /** The ad's size fitted into 90 % of the screen, keeping its proportions ({width, height}). */
    public int[] getLayoutSize(int width, int height) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int maxW = dm.widthPixels * 9 / 10;
        int maxH = dm.heightPixels * 9 / 10;
        if (width <= 0 || height <= 0) {
            return new int[] {maxW, maxW * 5 / 6};
        }
        float scale = Math.min((float) maxW / width, (float) maxH / height);
        return new int[] {Math.round(width * scale), Math.round(height * scale)};
    }

    public void initLayout(int[] size, String imagePath, boolean showClose, String title, String subTitle,
            int adType, Drawable icon, Drawable closeImage) {
        removeAllViews();
        Context ctx = getContext();
        RelativeLayout box = new RelativeLayout(ctx);
        box.setBackgroundColor(Color.WHITE);
        addView(box, new LayoutParams(size[0], size[1]));

        LayoutParams full = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (adType == 4) {
            webView = new WebView(ctx);
            webView.setId(ID_HTML);
            webView.setWebViewClient(htmlClient);
            box.addView(webView, full);
        } else if (adType == 2) {
            ImageView image = new ImageView(ctx);
            image.setId(ID_CONTENT);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (imagePath != null) {
                image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            }
            box.addView(image, full);
            clickLayout = new LinearLayout(ctx);
            clickLayout.setId(ID_CLICK);
            box.addView(clickLayout, new LayoutParams(full));
        } else {
            imageWebView = new WebView(ctx);
            imageWebView.setId(ID_CONTENT);
            box.addView(imageWebView, full);
        }

        // Empty texts fall back to the ad's own title and subtitle.
        if (TextUtils.isEmpty(title) && adsBean != null) {
            title = adsBean.getTitle();
        }
        if (TextUtils.isEmpty(subTitle) && adsBean != null) {
            subTitle = adsBean.getSubTitle();
        }
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(subTitle) || icon != null) {
            LinearLayout strip = new LinearLayout(ctx);
            if (clickLayout == null) {
                strip.setId(ID_CLICK);
                clickLayout = strip;
            }
            strip.setOrientation(LinearLayout.HORIZONTAL);
            strip.setGravity(Gravity.CENTER_VERTICAL);
            strip.setBackgroundColor(0xCCFFFFFF);
            if (icon != null) {
                ImageView iconView = new ImageView(ctx);
                iconView.setImageDrawable(icon);
                strip.addView(iconView);
            }
            TextView titleView = new TextView(ctx);
            titleView.setId(ID_TITLE);
            titleView.setTextColor(Color.BLACK);
            titleView.setText(TextUtils.isEmpty(subTitle) ? title
                    : TextUtils.isEmpty(title) ? subTitle : title + "\n" + subTitle);
            strip.addView(titleView);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_BOTTOM);
            box.addView(strip, lp);
        }

        if (showClose) {
            closeView = new ImageView(ctx);
            closeView.setId(ID_CLOSE);
            closeView.setImageDrawable(closeImage != null ? closeImage
                    : ctx.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel, null));
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.addRule(ALIGN_PARENT_RIGHT);
            box.addView(closeView, lp);
        }
    }

    /** The HTML ad's page (type 4), else null. */
    public WebView getWebView() {
        return webView;
    }

    /** The picture page (types other than 2 and 4), else null. */
    public WebView getImageWebView() {
        return imageWebView;
    }

    /** The clickable layer or title strip, or null when the ad has neither. */
    public LinearLayout getClickLayout() {
        return clickLayout;
    }

    public ImageView getCloseView() {
        return closeView;
    }

    public AdWebViewClient getHtmlClient() {
        return htmlClient;
    }
}
