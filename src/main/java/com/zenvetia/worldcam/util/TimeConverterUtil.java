package com.zenvetia.worldcam.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeConverterUtil {
    /** The server's time format. */
    public static String UTCPattern = "yyyy-MM-dd'T'HH:mm:ss";
    public static String localPattern = "yyyy/MM/dd HH:mm";
    public static String localPatternD = "yyyy/MM/dd";

    /**
     * Parses utcTime as UTC with fromPattern and formats it in the default time zone with
     * toPattern. Input that does not parse is returned unchanged.
     */
    public static String utc2Local(String utcTime, String fromPattern, String toPattern) {
        if (utcTime == null) {
            return null;
        }
        SimpleDateFormat from = new SimpleDateFormat(fromPattern, Locale.US);
        from.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = from.parse(utcTime);
            SimpleDateFormat to = new SimpleDateFormat(toPattern, Locale.US);
            to.setTimeZone(TimeZone.getDefault());
            return to.format(date);
        } catch (ParseException e) {
            return utcTime;
        }
    }
}
