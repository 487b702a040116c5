/*
 * Stand-in for FBReader's ZLEnumOption (org.geometerplus.zlibrary; not served by any registry): a
 * stored choice among an enum's values. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.options;

public final class ZLEnumOption<T extends Enum<T>> extends ZLOption {
    private final T myDefault;

    public ZLEnumOption(String group, String name, T defaultValue) {
        super(group, name);
        myDefault = defaultValue;
    }

    public T getValue() {
        String v = getConfigValue();
        if (v == null) {
            return myDefault;
        }
        try {
            return Enum.valueOf(myDefault.getDeclaringClass(), v);
        } catch (IllegalArgumentException e) {
            return myDefault;
        }
    }

    public void setValue(T value) {
        if (value != null) {
            setConfigValue(value.name());
        }
    }
}
