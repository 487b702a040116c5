/*
 * Formats how long ago a date was as a Chinese relative phrase, by subtracting it from the current
 * time and choosing a unit from fixed thresholds. The order is seconds under one minute, minutes
 * under 45 minutes, hours under a day, 昨天 under two days, days under 30 days, then months, then
 * years. Each count that would be zero or less is raised to 1.
 */
package org.htmlparser.util;

import java.util.Date;

public class RelativeDateFormat
{

    /**
     * 根据目标时间与现在时间的时间差来格式化时间
     *
     * @param d1
     * @return
     */
    public static String format(Date d1)
    {
        Date endDate = new Date();
        long duration = endDate.getTime() - d1.getTime();

        if (duration < 1 * 60 * 1000)
        {
            // A duration under one second, or a future date that gives a negative duration, still
            // prints 1秒前 because of the raise to 1.
            return (toSeconds(duration) > 0 ? toSeconds(duration) : 1) + "秒前";
        }
        else if (duration < 45 * 60 * 1000)
        {
            return (toMinutes(duration) > 0 ? toMinutes(duration) : 1) + "分钟前";
        }
        else if (duration < 24 * 60 * 60 * 1000)
        {
            // Example: 50 minutes is 3,000,000 ms; toHours gives 0, which is raised to 1, so the
            // result is 1小时前.
            return (toHours(duration) > 0 ? toHours(duration) : 1) + "小时前";
        }
        else if (duration < 2 * 24 * 60 * 60 * 1000)
        {
            return "昨天";
        }
        else if (duration < 30L * 24 * 60 * 60 * 1000)
        {
            return (toDays(duration) > 0 ? toDays(duration) : 1) + "天前";
        }
        else if (duration < 29030400000L)
        {
            return (toMonths(duration) > 0 ? toMonths(duration) : 1) + "月前";
        }
        else
        {
            return (toYears(duration) > 0 ? toYears(duration) : 1) + "年前";
        }
    }

    private static long toSeconds(long date)
    { return date / 1000L; }

    private static long toMinutes(long date)
    { return toSeconds(date) / 60L; }

    private static long toHours(long date)
    { return toMinutes(date) / 60L; }

    private static long toDays(long date)
    { return toHours(date) / 24L; }

    /**
     * Months here are 30-day blocks and years are 12 such months, so units are coarse; 59 days
     * gives 1月前.
     */
    private static long toMonths(long date)
    { return toDays(date) / 30L; }

    private static long toYears(long date)
    { return toMonths(date) / 12L; }
}
