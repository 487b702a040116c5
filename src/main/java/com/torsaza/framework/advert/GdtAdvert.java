package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 广点通: an advert of the GDT network in the shelf's advert row. The network's adverts come, like
 * the others, from the advert server (kind 5). An advert counts as seen once it has been exposed
 * (doExpose, when its view is shown); a click on an advert not yet exposed exposes it first, then
 * opens its page.
 */
public class GdtAdvert extends Advert {
    private final Set<String> mExposed = new HashSet<String>();

    public GdtAdvert(int type) {
        super(type);
    }

    /** Fetches the kind-5 adverts into AdverInfoManager's list; the callback is told when done. */
    @Override
    public void sendGetAdvertRequest(Context context, AdvertInfo advertInfo, final NBSApiCallback callback) {
        mContext = context;
        getAdType = String.valueOf(advertType);
        ApplicationInfo.nbsApi.getAdvertInfo(context, getAdType, new NBSApiCallback() {
            @Override
            public void onFinished(Object obj) {
                List<AdvertInfo> adList = obj instanceof List ? (List<AdvertInfo>) obj : new ArrayList<AdvertInfo>();
                if (ValueUtil.isListNotEmpty(adList)) {
                    setAdvertData(adList);
                }
                if (callback != null) {
                    callback.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (callback != null) {
                    callback.onFinished(null);
                }
            }
        });
    }

    /** Records that the advert's view is on screen. */
    public void doExpose(Context context, View view, AdvertInfo adInfo) {
        if (adInfo != null && view != null) {
            synchronized (mExposed) {
                mExposed.add(key(adInfo));
            }
        }
    }

    public boolean isExposed(AdvertInfo adInfo) {
        synchronized (mExposed) {
            return adInfo != null && mExposed.contains(key(adInfo));
        }
    }

    @Override
    void doClick(Context context, View v, Object advertInfo) {
        if (advertInfo instanceof AdvertInfo) {
            AdvertInfo info = (AdvertInfo) advertInfo;
            if (!isExposed(info)) {
                doExpose(context, v, info);
            }
            AdverInfoManager.getInstance().openWAP(context, info);
        }
    }

    private static String key(AdvertInfo info) {
        return info.id != null ? info.id : info.iAdvType + "|" + info.vcGoUrl;
    }
}
