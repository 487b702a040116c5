/*
 * Stand-in for FBReader's ZLBooleanOption (org.geometerplus.zlibrary; not served by any registry): a
 * stored yes/no option. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.options;

public final class ZLBooleanOption extends ZLOption {
    private final boolean myDefault;

    public ZLBooleanOption(String group, String name, boolean defaultValue) {
        super(group, name);
        myDefault = defaultValue;
    }

    public boolean getValue() {
        String v = getConfigValue();
        return v == null ? myDefault : Boolean.parseBoolean(v);
    }

    public void setValue(boolean value) {
        setConfigValue(Boolean.toString(value));
    }
}
