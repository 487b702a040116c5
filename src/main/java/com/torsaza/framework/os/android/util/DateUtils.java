package com.torsaza.framework.os.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day arithmetic for caches and daily content.
 */
public class DateUtils {

    /** Today as one number, yyyyMMdd (e.g. 20240131), so two days compare equal only when the same. */
    public static int getDay() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Whether a cached chapter may still be read: its end date ("yyyy-MM-dd", a time after it is
     * allowed) is today or later. An empty or unreadable date allows nothing.
     */
    public static boolean judgeDateCache(String endDate) {
        if (endDate == null || endDate.trim().length() < 10) {
            return false;
        }
        try {
            Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(endDate.trim().substring(0, 10));
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            return !end.before(today.getTime());
        } catch (ParseException e) {
            return false;
        }
    }
}
