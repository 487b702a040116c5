package com.torsaza.framework.os.android.ui.activity;

import java.io.Serializable;

/**
 * A newer version of the app as the update server describes it.
 */
public class OnlineUpdateVersionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The version code, compared with the installed one. */
    public int appVerCode;
    /** The version name shown, e.g. "2.1.0". */
    public String appVerName;
    /** The release date shown. */
    public String updateDate;
    /** The package size shown, e.g. "3.2M". */
    public String fileSize;
    /** What is new, as HTML. */
    public String whatNew;
    /** Where the APK is downloaded from. */
    public String downloadUrl;
}
