/*
 * Stand-in for the ad SDK's KyAdBaseView (com.jalnotra; the SDK is not served by any registry): the
 * base of KyAdInstlView. It holds the ad's size, bean and settings and the listener, writes the ad
 * request and the impression/click reports as XML, reads the agent's XML answer into an AdsBean,
 * passes messages to handlerMsgs on the main thread, and asks before opening a click when the ad
 * says so. Request and answer formats are this stand-in's own (see writeApplyAdXml and readXML);
 * the agent's address is a setting pointing at 127.0.0.1 (AdSettings.getAdAddress).
 */
package com.jalnotra;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;

import com.jalnotra.obj.AdSettings;
import com.jalnotra.obj.AdsBean;
import com.jalnotra.obj.ApplyAdBean;
import com.jalnotra.utils.AdViewUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public abstract class KyAdBaseView extends View {
    /** Ad size codes (adSize) and their width x height in pixels; 7 is the interstitial. */
    private static final int[][] SIZES = {
            {320, 50}, {320, 50}, {300, 250}, {480, 60}, {728, 90}, {468, 60}, {120, 600}, {600, 500}};

    protected int adSize;
    protected int adWidth;
    protected int adHeight;
    protected int screenWidth;
    protected int screenHeight;
    protected AdsBean adsBean;
    protected AdSettings adSettings;
    protected KyInstlAdListener instlAdListener;

    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        handlerMsgs(msg);
        return true;
    });

    public KyAdBaseView(Context context) {
        super(context);
    }

    public void setInstlAdListener(KyInstlAdListener listener) {
        this.instlAdListener = listener;
    }

    public AdsBean getAdsBean() {
        return adsBean;
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    protected abstract boolean handleResponse(Object response);

    /** Fetches what the ad shows (e.g. its picture); true when it can be shown. */
    protected abstract boolean prepareResource(Object response);

    /** Runs on the main thread for each notifyMsg: what 0 ad ready, 1 no ad in the answer, 2 no answer. */
    public abstract void handlerMsgs(Message msg);

    /** Follows a click: curURL, or the ad's click address when null. */
    protected abstract void handleClick(MotionEvent event, int x, int y, String curURL);

    /** Sets adWidth and adHeight from the adSize code. */
    protected void calcAdSize() {
        int[] size = adSize >= 0 && adSize < SIZES.length ? SIZES[adSize] : SIZES[0];
        adWidth = size[0];
        adHeight = size[1];
    }

    protected void notifyMsg(int what, String obj) {
        Message.obtain(handler, what, obj).sendToTarget();
    }

    /** A token for one request: the MD5 of the app id, ad size, interstitial type and the time. */
    protected String makeRequestToken(ApplyAdBean bean) {
        return AdViewUtils.md5(bean.getAppId() + "|" + bean.getAdSize() + "|" + bean.getInstlType() + "|"
                + System.currentTimeMillis());
    }

    /** The ad request: an &lt;application&gt; element with one child per field of the bean. */
    protected String writeApplyAdXml(ApplyAdBean bean) {
        if (bean == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><application>");
        tag(sb, "appid", bean.getAppId());
        tag(sb, "clienttype", bean.getClientType());
        tag(sb, "admode", bean.getAdMode());
        tag(sb, "adsize", bean.getAdSize());
        tag(sb, "adcount", bean.getAdCount());
        tag(sb, "instltype", bean.getInstlType());
        tag(sb, "token", bean.getToken());
        tag(sb, "imei", bean.getImei());
        tag(sb, "screensize", bean.getScreenSize());
        tag(sb, "testmode", bean.getTestMode());
        return sb.append("</application>").toString();
    }

    /** An impression or click report for the agent. */
    protected String getKyBuffer(ApplyAdBean bean, AdsBean ad, int display, int click, int clickCount) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><report>");
        tag(sb, "appid", bean == null ? null : bean.getAppId());
        tag(sb, "token", bean == null ? null : bean.getToken());
        tag(sb, "imei", bean == null ? null : bean.getImei());
        tag(sb, "adid", ad == null ? null : ad.getAdId());
        tag(sb, "display", display);
        tag(sb, "click", click);
        tag(sb, "clickcount", clickCount);
        tag(sb, "time", System.currentTimeMillis() / 1000);
        return sb.append("</report>").toString();
    }

    /**
     * Reads the agent's answer: an &lt;ad&gt; element whose children adid, adtype, imageurl, html,
     * clickurl, width, height, title, subtitle and confirm (1: ask before opening a click) fill an
     * AdsBean. The caller turned each "&amp;amp;" into "#$amp;"; values get "&amp;" back. Null when
     * there is no ad or the answer does not parse.
     */
    protected AdsBean readXML(String xml) {
        if (xml == null) {
            return null;
        }
        AdsBean ad = null;
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            String field = null;
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    if ("ad".equals(p.getName())) {
                        ad = new AdsBean();
                    } else if (ad != null) {
                        field = p.getName();
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    field = null;
                } else if (ev == XmlPullParser.TEXT && ad != null && field != null) {
                    set(ad, field, p.getText().replace("#$amp;", "&").trim());
                }
            }
        } catch (Exception e) {
            Log.w("KyAdBaseView", "ad answer not read: " + e);
            return null;
        }
        return ad;
    }

    private void set(AdsBean ad, String field, String value) {
        switch (field) {
            case "adid": ad.setAdId(value); break;
            case "adtype": ad.setAdType(Integer.valueOf(value)); break;
            case "imageurl": ad.setImageUrl(value); break;
            case "html": ad.setHtmlContent(value); break;
            case "clickurl": ad.setClickUrl(value); break;
            case "width": ad.setAdWidth(value); break;
            case "height": ad.setAdHeight(value); break;
            case "title": ad.setTitle(value); break;
            case "subtitle": ad.setSubTitle(value); break;
            case "confirm":
                if (adSettings == null) {
                    adSettings = new AdSettings();
                }
                adSettings.setConfirmMode(Integer.parseInt(value));
                break;
            default: break;
        }
    }

    /** Asks whether to open the ad; yes follows the click (clickUrl, or the ad's own when null). */
    public void createConfirmDialog(Context context, final String clickUrl, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setMessage("是否打开此广告？")
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, (d, which) -> handleClick(null, -2, -2, clickUrl))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void tag(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>');
        if (value != null) {
            sb.append(TextUtils.htmlEncode(String.valueOf(value)));
        }
        sb.append("</").append(name).append('>');
    }
}
