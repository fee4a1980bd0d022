/*
 * Formats epoch milliseconds in the phone's default time zone with a Chinese locale, building a
 * new formatter on each call so no instance is shared.
 */
package com.seldavia.test.commonlibrary.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static String getDateToString(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    public static String getTimeToString(long millis) {
        return getDateToString(millis, "yyyy-MM-dd HH:mm");
    }
}
