package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;

/**
 * 本地(新): the advert row in the shelf's book list (AdverInfoManager.addAdvert). It is fetched through
 * Advert.sendGetAdvertRequest; a click opens the advert's page.
 */
public class LocalNewAdvert extends Advert {

    public LocalNewAdvert(int type) {
        super(type);
    }

    @Override
    void doClick(Context context, View v, Object advertInfo) {
        if (advertInfo instanceof AdvertInfo) {
            AdverInfoManager.getInstance().openWAP(context, (AdvertInfo) advertInfo);
        }
    }
}
