package com.torsaza.framework.advert;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;

/**
 * A view that shows one advert (AdTitleView, AdNoTitleView). Its AdvertPresenter fills it from
 * AdvertDisplayManager when it is inflated, and a click goes back to the presenter.
 */
public interface IAdvertView {
    /** Inflates the advert's layout and binds the advert to it; returns the inflated view. */
    View inflater(Context context, int layoutResId);

    /**
     * Offers a touch on the reader's page to the advert: null when the advert took it (a tap on
     * the advert), otherwise the event, which the page then handles as usual.
     */
    MotionEvent dispatchTouchEventForInst(MotionEvent event);

    void setAdvertInfo(AdvertInfo info);

    void setAdvertViewSetting(AdvertViewSetting setting);

    BasePresenter getPresenter();

    Context getContext();

    View getView();
}
