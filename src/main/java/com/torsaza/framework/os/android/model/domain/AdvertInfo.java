package com.torsaza.framework.os.android.model.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One advert as the book-store server's getadvertinfo op returns it (the JSON keys are the field
 * names), or the parameters of such a request (iPosition, iAdvType).
 * iAdvType: the advert kind (AdverInfoManager.ADVERT_TYPE_*; 11/12/13 the shelf's book, book list
 * and banner; 8 the reader's page advert). iDetailType: the kind's sub type (for the reader's page
 * advert its display style, see AdvertDisplayManager). isGo "2" opens vcGoUrl in the browser;
 * otherwise iDownType "1" opens it as a page and any other value downloads the APK named vcAdvName.
 * iFirstPage and iPageSpace are the reader's display rule: the first advert page comes after
 * iFirstPage text pages, the next ones after every iPageSpace text pages.
 */
public class AdvertInfo {
    /** Where the advert is shown: AdverInfoManager.ADVERT_BOOKSHELF or ADVERT_KINGREADERAPP. */
    public int iPosition;
    public String id;
    public String iAdvType;
    public String iDetailType;
    public String iOrder;
    public String vcAdvName;
    public String vcFstTitle;
    public String vcSecTitle;
    public String vcThrTitle;
    public String vcImgUrl;
    public String vcIconUrl;
    public String vcGoUrl;
    public String isGo;
    public String iDownType;
    public int iFirstPage;
    public int iPageSpace;

    public AdvertInfo(int position) {
        this.iPosition = position;
    }

    public String getiAdvType() {
        return iAdvType;
    }

    public String getVcAdvName() {
        return vcAdvName;
    }

    public String getVcFstTitle() {
        return vcFstTitle;
    }

    public String getVcSecTitle() {
        return vcSecTitle;
    }

    public String getVcThrTitle() {
        return vcThrTitle;
    }

    public String getVcImgUrl() {
        return vcImgUrl;
    }

    public String getVcGoUrl() {
        return vcGoUrl;
    }

    public String getIsGo() {
        return isGo;
    }

    public String getiDownType() {
        return iDownType;
    }

    public static AdvertInfo fromJSON(JSONObject obj) {
        AdvertInfo info = new AdvertInfo(obj.optInt("iPosition", 0));
        info.id = obj.optString("id", null);
        info.iAdvType = obj.optString("iAdvType", null);
        info.iDetailType = obj.optString("iDetailType", null);
        info.iOrder = obj.optString("iOrder", null);
        info.vcAdvName = obj.optString("vcAdvName", null);
        info.vcFstTitle = obj.optString("vcFstTitle", null);
        info.vcSecTitle = obj.optString("vcSecTitle", null);
        info.vcThrTitle = obj.optString("vcThrTitle", null);
        info.vcImgUrl = obj.optString("vcImgUrl", null);
        info.vcIconUrl = obj.optString("vcIconUrl", null);
        info.vcGoUrl = obj.optString("vcGoUrl", null);
        info.isGo = obj.optString("isGo", null);
        info.iDownType = obj.optString("iDownType", null);
        info.iFirstPage = obj.optInt("iFirstPage", 0);
        info.iPageSpace = obj.optInt("iPageSpace", 0);
        return info;
    }

    /** The adverts of a reply's dt, in the server's order (items that are not objects are skipped). */
    public static ArrayList<AdvertInfo> fromJSONArray(JSONArray array) {
        ArrayList<AdvertInfo> list = new ArrayList<AdvertInfo>();
        if (array == null)
            return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null)
                list.add(fromJSON(obj));
        }
        return list;
    }
}
