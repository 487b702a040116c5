package com.torsaza.framework.advert;

/**
 * The base of the presenters that fill an advert view and act on its clicks: holds the view
 * until it is detached.
 */
public abstract class BasePresenter {
    protected IAdvertView mView;

    public BasePresenter(IAdvertView view) {
        this.mView = view;
    }

    public IAdvertView getView() {
        return mView;
    }

    /** Lets the view go (when its advert is released); the presenter does nothing afterwards. */
    public void detachView() {
        mView = null;
    }
}
