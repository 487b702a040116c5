package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;

/**
 * 书架: the shelf's recommendation card (kinds 11 book, 12 book list, 13 banner; GuideViewNew). It is fetched through
 * Advert.sendGetAdvertRequest; a click opens the advert's page.
 */
public class ShelfAdvert extends Advert {

    public ShelfAdvert(int type) {
        super(type);
    }

    @Override
    void doClick(Context context, View v, Object advertInfo) {
        if (advertInfo instanceof AdvertInfo) {
            AdverInfoManager.getInstance().openWAP(context, (AdvertInfo) advertInfo);
        }
    }
}
