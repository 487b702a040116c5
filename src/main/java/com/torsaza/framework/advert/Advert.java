/*
 * Base for one advert kind: sendGetAdvertRequest asks the server for that kind, appends the
 * returned list into AdverInfoManager's shared list and reports to the caller, while subclasses
 * supply doClick. Results are stored for kinds 1, 2, 3, 4 and 7 only.
 */
package com.torsaza.framework.advert;

import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Advert {
    /**
     * Can be changed after creation through setAdvertType; both the request and the result switch
     * read it.
     */
    int advertType;
    Context mContext;
    /**
     * The kind list sent with the last request.
     */
    String getAdType;

    public Advert(int type) {
        this.advertType = type;
    }

    public int getAdvertType() {
        return advertType;
    }

    public void setAdvertType(int advertType){
        this.advertType = advertType;
    }


    /**
     * 获取广告
     * @param context   上下文
     * @param advertInfo  接口参数
     * @param callback    结果回调
     */
    public void sendGetAdvertRequest(final Context context, AdvertInfo advertInfo, final NBSApiCallback callback) {
        mContext = context;
        if (advertType == AdverInfoManager.ADVERT_TYPE_SHELF) {
            getAdType = "11,12,13";
        } else {
            getAdType = String.valueOf(advertType);
        }

        // The reply is read as a list; for kinds outside the switch, such as 5, nothing is stored
        // and callback is not called from here.
        ApplicationInfo.nbsApi.getAdvertInfo(context,getAdType, new NBSApiCallback() {
            @Override
            public void onFinished(Object obj) {
                super.onFinished(obj);
                ArrayList<? extends Object> adList  = (ArrayList<? extends Object>)obj;
                switch (advertType) {
                    case AdverInfoManager.ADVERT_TYPE_BOOKSHELF_SCREEN:
                    case AdverInfoManager.ADVERT_TYPE_BOOKSHELF_LOCALOLD:
                    case AdverInfoManager.ADVERT_TYPE_BOOKSHELF_POP:
                    case AdverInfoManager.ADVERT_TYPE_BOOKSHELF_LOCALNEW:
                    case AdverInfoManager.ADVERT_TYPE_SHELF:
                        // An empty reply leaves the shared list unchanged.
                        if (ValueUtil.isListNotEmpty(adList)) {
                            setAdvertData(adList);
                        }

                        // 只有书架和开屏广告把列表回传给调用方
                        if (callback != null) {
                            // Screen and shelf callers get the fetched list itself; the other
                            // kinds get null as a plain done signal.
                            if((advertType == AdverInfoManager.ADVERT_TYPE_SHELF || advertType == AdverInfoManager.ADVERT_TYPE_BOOKSHELF_SCREEN) && ValueUtil.isListNotEmpty(adList)){
                                callback.onFinished(adList);
                            }else{
                                callback.onFinished(null);
                            }
                            return;
                        }

                        break;
                }
            }

            @Override
            public void onFailed(NBSError error) {
                super.onFailed(error);
                // A failed request still ends the caller's wait, with null.
                if (callback != null) {
                    callback.onFinished(null);
                }
            }
        });
    }

    abstract void doClick(Context context, View v, Object mAdvertInfo);

    synchronized void setAdvertData(AdvertInfo tmpAdInfo, List<? extends Object> adInfoList) {

    }


    /**
     * 设置广告列表
     */
    synchronized void setAdvertData(List<? extends Object> adInfoList) {
        // If the shared list already has entries, the new ones are appended to it; otherwise the
        // fetched list object itself becomes the shared list, so later appends go into that
        // object.
        List<AdvertInfo> advertList = AdverInfoManager.getInstance().getmAdvertInfoData();
        if (ValueUtil.isListNotEmpty(advertList)) {
            advertList.addAll((Collection<? extends AdvertInfo>) adInfoList);
        } else {
            advertList = (List<AdvertInfo>) adInfoList;
        }
        AdverInfoManager.getInstance().setmAdvertInfoData(advertList);
    }

    /**
     * 获取广告数据
     */
    protected List<? extends Object> getAdvertData() {
        // Returns the shared list itself, not a copy.
        return AdverInfoManager.getInstance().getmAdvertInfoData();
    }
}
