/*
 * Stand-in for FBReader's ZLColorOption (org.geometerplus.zlibrary; not served by any registry): a
 * stored colour. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.options;

import org.geometerplus.zlibrary.core.util.ZLColor;

public final class ZLColorOption extends ZLOption {
    private final ZLColor myDefault;

    public ZLColorOption(String group, String name, ZLColor defaultValue) {
        super(group, name);
        myDefault = defaultValue;
    }

    public ZLColor getValue() {
        String v = getConfigValue();
        if (v == null) {
            return myDefault;
        }
        try {
            return new ZLColor((int) Long.parseLong(v));
        } catch (NumberFormatException e) {
            return myDefault;
        }
    }

    public void setValue(ZLColor value) {
        if (value != null) {
            setConfigValue(Integer.toString(value.intValue()));
        }
    }
}
