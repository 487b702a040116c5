/*
 * Stand-in for FBReader's ZLIntegerRangeOption (org.geometerplus.zlibrary; not served by any
 * registry): a stored whole number kept within MinValue..MaxValue. Part of the plain FBReader
 * stand-in.
 */
package org.geometerplus.zlibrary.core.options;

public final class ZLIntegerRangeOption extends ZLOption {
    public final int MinValue;
    public final int MaxValue;
    private final int myDefault;

    public ZLIntegerRangeOption(String group, String name, int minValue, int maxValue, int defaultValue) {
        super(group, name);
        MinValue = minValue;
        MaxValue = maxValue;
        myDefault = clamp(defaultValue);
    }

    private int clamp(int value) {
        return Math.max(MinValue, Math.min(MaxValue, value));
    }

    public int getValue() {
        String v = getConfigValue();
        if (v == null) {
            return myDefault;
        }
        try {
            return clamp(Integer.parseInt(v));
        } catch (NumberFormatException e) {
            return myDefault;
        }
    }

    public void setValue(int value) {
        setConfigValue(Integer.toString(clamp(value)));
    }
}
