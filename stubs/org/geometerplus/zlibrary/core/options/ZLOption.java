/*
 * Stand-in for FBReader's ZLOption (org.geometerplus.zlibrary; not served by any registry): one named
 * option, kept as text in ZLSQLiteConfig (only in memory while no config exists). Part of the plain
 * FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.options;

import org.geometerplus.zlibrary.core.sqliteconfig.ZLSQLiteConfig;

public abstract class ZLOption {
    private final String myGroup;
    private final String myName;
    private String myValue;
    private boolean myLoaded;

    protected ZLOption(String group, String name) {
        myGroup = group;
        myName = name;
    }

    /** The stored text, or null when nothing was stored. */
    protected synchronized String getConfigValue() {
        if (!myLoaded) {
            ZLSQLiteConfig config = ZLSQLiteConfig.Instance();
            if (config != null) {
                myValue = config.getValue(myGroup, myName, null);
                myLoaded = true;
            }
        }
        return myValue;
    }

    protected synchronized void setConfigValue(String value) {
        myValue = value;
        ZLSQLiteConfig config = ZLSQLiteConfig.Instance();
        if (config != null) {
            config.setValue(myGroup, myName, value);
            myLoaded = true;
        }
    }
}
