/*
 * Holds the info-line settings together with the values it displays. The viewer pushes battery,
 * percent, title and time into it. assign copies one InfoArea into another, so a caller can keep
 * the last drawn state and ask isChanged whether to redraw.
 */
package com.torsaza.framework.model.viewer.config;

import java.util.Calendar;
import java.util.Locale;

/**
 * The info line under the text: time, reading percentage, book title and battery. The public
 * fields are settings; the rest is the state shown, refreshed by the viewer.
 */
public final class InfoArea implements Cloneable {
    public int infoFontSize;
    public int infoAreaRowGap;
    public boolean showBatteryIcon;

    /**
     * Held as a byte percent; it reads 100 until the first setBatteryLifePercent.
     */
    private byte batteryLife = 100;
    private float readPercent;
    private String bookTitle = "";
    private int hour;
    private int minute;
    private int month = 1;
    private int day = 1;

    public InfoArea() {
        setDefault();
        updateTime();
    }

    public void setDefault() {
        infoFontSize = 10;
        infoAreaRowGap = 4;
        showBatteryIcon = true;
    }

    /** Height of the info line in pixels. */
    public int height() {
        // With the defaults this is 10 + 4 = 14 pixels.
        return infoFontSize + infoAreaRowGap;
    }

    /**
     * Only the two fields that feed height() count here, so battery, title or time changes never
     * force a new layout.
     */
    public boolean needRecalcPage(InfoArea ia) {
        return infoFontSize != ia.infoFontSize || infoAreaRowGap != ia.infoAreaRowGap;
    }

    public byte getBatteryLifePercent() {
        return batteryLife;
    }

    public void setBatteryLifePercent(byte percent) {
        batteryLife = percent;
    }

    /** @param percent read fraction, 0..1 */
    public void setReadPercent(float percent) {
        // NaN is tested first because every comparison with NaN is false, so it would otherwise
        // slip past both bounds. For example, -0.2 is stored as 0 and 1.5 as 1.
        if (Float.isNaN(percent) || percent < 0) {
            percent = 0;
        } else if (percent > 1) {
            percent = 1;
        }
        readPercent = percent;
    }

    /** Read percentage, 0..100. */
    public double getPercent() {
        return readPercent * 100.0;
    }

    public String getPercentString() {
        // Locale.US keeps '.' as the decimal mark under any default locale; 0.1234 gives "12.34%".
        return String.format(Locale.US, "%.2f%%", getPercent());
    }

    public void updateTime() {
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        // Calendar.MONTH counts from 0, so 1 is added to store January as 1.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    public String getTimeString() {
        // 9:05 gives "09:05".
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    public int getMouth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String title) {
        // Null is stored as "", so isChanged and toString never meet a null title.
        bookTitle = title != null ? title : "";
    }

    public void assign(InfoArea src) {
        infoFontSize = src.infoFontSize;
        infoAreaRowGap = src.infoAreaRowGap;
        showBatteryIcon = src.showBatteryIcon;
        batteryLife = src.batteryLife;
        readPercent = src.readPercent;
        bookTitle = src.bookTitle;
        hour = src.hour;
        minute = src.minute;
        month = src.month;
        day = src.day;
    }

    /** True when anything shown differs from old. */
    public boolean isChanged(InfoArea old) {
        // Percent is compared through its two-decimal string, so moves under 0.01% do not count as
        // a change. Row gap, month and day are not compared.
        return infoFontSize != old.infoFontSize || showBatteryIcon != old.showBatteryIcon
                || batteryLife != old.batteryLife || hour != old.hour || minute != old.minute
                || !getPercentString().equals(old.getPercentString()) || !bookTitle.equals(old.bookTitle);
    }

    @Override
    public String toString() {
        return bookTitle + "  " + getPercentString() + "  " + getTimeString();
    }
}
