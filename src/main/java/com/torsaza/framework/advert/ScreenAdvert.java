package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;

/**
 * 开屏广告: the splash advert shown when the app starts. It is fetched through
 * Advert.sendGetAdvertRequest; a click opens the advert's page.
 */
public class ScreenAdvert extends Advert {

    public ScreenAdvert(int type) {
        super(type);
    }

    @Override
    void doClick(Context context, View v, Object advertInfo) {
        if (advertInfo instanceof AdvertInfo) {
            AdverInfoManager.getInstance().openWAP(context, (AdvertInfo) advertInfo);
        }
    }
}
