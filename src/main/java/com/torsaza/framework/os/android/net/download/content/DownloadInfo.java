/*
 * Holds one downloadable entry's display text, link, identifier and icon, filled either through
 * the init overloads or by fromJSON from one object of a catalog array. fromJSON stores the "icon"
 * value only as a path, and the bitmap is attached later by whatever matches that path.
 */
package com.torsaza.framework.os.android.net.download.content;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfo {

    public String desc;
    public String info;
    public String name;
    public String url;
    public String id; // 对应的应用程序包名

    public void init(String name, String desc, String info, Bitmap icon) {
        init(name, desc, info, icon, null, null);
    }

    public void init(String name, String desc, String info, Bitmap icon, String url) {
        init(name, desc, info, icon, url, null);
    }

    public void init(String name, String desc, String info, Bitmap icon, String url, String id) {
        this.name = name;
        this.desc = desc;
        this.info = info;
        this.icon = icon;
        this.url = url;
        this.id = id;
    }

    public boolean isValid() {
        // An entry counts as valid only when both name and url are non-null and non-empty; desc,
        // info, id and icon are not checked.
        return name != null && name.length() > 0 && url != null && url.length() > 0;
    }

    public String iconPath;
    public Bitmap icon;

    public static DownloadInfo fromJSON(JSONObject obj) {
        DownloadInfo info = null;
        if (obj != null) {
            info = new DownloadInfo();
            try {
                info.name = obj.getString("name");
                info.desc = obj.getString("desc");
                // The JSON "size" value is stored in the info field.
                info.info = obj.getString("size");
                info.url = obj.getString("url");
                info.iconPath = obj.getString("icon");
                info.id = obj.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }
}
