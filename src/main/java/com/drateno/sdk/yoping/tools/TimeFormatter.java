/*
 * Turns a millisecond timestamp into a short relative-time label in Chinese for display.
 */
package com.drateno.sdk.yoping.tools;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeFormatter {
    /**
     * Times under one hour ago print as minutes, a future time as 0 minutes. Older times print as
     * today or yesterday with HH:mm, or as a month-day date, with the year added before this year.
     */
    public final static String format(long time) {
        StringBuffer sb = new StringBuffer();

        long now = System.currentTimeMillis();

        // Clamping to zero puts future times in the minutes branch as 0. For example, 90,000 ms
        // ago gives 90000/60/1000 = 1 minute.
        long sub = Math.max(0L, now - time);

        if (sub < 3600000L) {
            sb.append(sub / 60L / 1000L + "分钟前");
        } else {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(now);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // This holds midnight at the start of today. Times after it count as today, and times
            // in the 24 hours before it count as yesterday.
            long yesterday = calendar.getTimeInMillis();
            // Setting day-of-year after the time fields are zeroed gives midnight on January 1 of
            // this year, the cut-off for printing a year.
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            long lastyear = calendar.getTimeInMillis();
            // The calendar moves to the input time so the date and HH:mm fields below describe
            // that time, not now.
            calendar.setTimeInMillis(time);

            if (time > yesterday) {
                sb.append("今天 ");
            } else if (time > yesterday - 24 * 3600000L) {
                sb.append("昨天 ");
            } else {
                if (time < lastyear) {
                    sb.append(calendar.get(Calendar.YEAR));
                    sb.append("-");
                }
                // Calendar.MONTH counts from 0, so January prints as 1.
                sb.append(calendar.get(Calendar.MONTH) + 1);
                sb.append("-");
                sb.append(calendar.get(Calendar.DAY_OF_MONTH));
                sb.append(" ");
            }

            sb.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
            sb.append(":");
            sb.append(twoDigits(calendar.get(Calendar.MINUTE)));
        }
        return sb.toString();

    }

    /**
     * Pads single digits, so 7 becomes '07' and 12 stays '12'.
     */
    private final static String twoDigits(int v) {
        if (v < 10) return "0" + v;
        return "" + v;
    }
}
