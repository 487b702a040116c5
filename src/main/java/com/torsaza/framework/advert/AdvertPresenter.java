package com.torsaza.framework.advert;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;

/**
 * Fills an advert view with the advert AdvertDisplayManager is preparing (its texts, picture and
 * the reader's colours) and opens the advert's page when the view is clicked.
 */
public class AdvertPresenter extends BasePresenter {
    private AdvertInfo mAdvertInfo;

    public AdvertPresenter(IAdvertView view) {
        super(view);
    }

    public AdvertInfo getAdvertInfo() {
        return mAdvertInfo;
    }

    public void setAdvertViewSetting() {
        if (mView != null) {
            mView.setAdvertViewSetting(AdvertDisplayManager.getInstance().getAdvertViewSetting());
        }
    }

    /** Binds the advert being prepared; the view keeps it for its clicks. */
    public void setAdvertInfo() {
        mAdvertInfo = AdvertDisplayManager.getInstance().getCurrentAdvertInfo();
        if (mView != null) {
            mView.setAdvertInfo(mAdvertInfo);
        }
    }

    /** Opens the advert's page (or its download, as the advert says). */
    public void doClickEvent() {
        if (mView != null && mAdvertInfo != null) {
            AdverInfoManager.getInstance().openWAP(mView.getContext(), mAdvertInfo);
        }
    }
}
