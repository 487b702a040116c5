package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;

/**
 * 弹窗广告: the pop-up advert over the shelf. It is fetched through
 * Advert.sendGetAdvertRequest; a click opens the advert's page.
 */
public class PopAdvert extends Advert {

    public PopAdvert(int type) {
        super(type);
    }

    @Override
    void doClick(Context context, View v, Object advertInfo) {
        if (advertInfo instanceof AdvertInfo) {
            AdverInfoManager.getInstance().openWAP(context, (AdvertInfo) advertInfo);
        }
    }
}
