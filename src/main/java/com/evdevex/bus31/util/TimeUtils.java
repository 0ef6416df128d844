/*
 * Time helpers: a coarse countdown label between two instants, hour-of-day bands in the device
 * time zone, parsing of the schedules API timestamps, and English weekday names.
 */
package com.evdevex.bus31.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {
    private static final String SATURDAY = "Saturday";
    private static final String SUNDAY = "Sunday";
    private static final String MONDAY = "Monday";
    private static final String TUESDAY = "Tuesday";
    private static final String WEDNESDAY = "Wednesday";
    private static final String THURSDAY = "Thursday";
    private static final String FRIDAY = "Friday";
    private static final String MIN = " min";
    private static final String SEC = " sec";

    private static SimpleDateFormat tisseoDateFormat;

    public static String getRelativeTimeSpanString(long timeMs, long referenceMs) {
        String result;
        // Integer division truncates, so 59999 ms counts as 59 s; a time already past gives a
        // negative value and falls through to 0 sec.
        long elapsedSeconds = (timeMs - referenceMs) / 1000;

        if (elapsedSeconds >= 60) { // Score supérieur à 1 minute
            // Minutes are rounded to the nearest whole number: 89 s gives 1.48, shown as 1 min,
            // while 90 s gives 1.5, shown as 2 min.
            long elapsedMinutes = Math.round(((double) elapsedSeconds) / 60);
            result = "" + elapsedMinutes + MIN;
        } else if (elapsedSeconds >= 45) { // Score = 1 minute
            result = "1" + MIN;
        } else if (elapsedSeconds >= 15) { // Score = 30 secondes
            result = "30" + SEC;
        } else if (elapsedSeconds >= 5) { // Score = 15 secondes
            result = "15" + SEC;
        } else { // Score < 5 secondes, ou le passage est passé
            result = "0" + SEC;
        }
        return result;
    }

    /**
     * The three bands 4–19, 20–21 and 22–3 cover all 24 hours without overlap, so exactly one of
     * these three methods is true for any instant.
     */
    public static boolean isDayNightTime(long refTimeMs) {
        int hour = getHourOfDay(refTimeMs);

        return (hour>=20 && hour<=21);
    }

    public static boolean isDayTime(long refTimeMs) {
        int hour = getHourOfDay(refTimeMs);

        return (hour>=4 && hour<=19);
    }

    public static boolean isNightTime(long refTimeMs) {
        int hour = getHourOfDay(refTimeMs);

        return (hour>=22 || hour<=3);
    }


    @SuppressLint("SimpleDateFormat")
    public static long parseTisseoDateTime(String sTime) throws ParseException {
        // Created on first use and then reused. API timestamps are read in CET, whereas
        // getHourOfDay uses the device's default zone.
        if (tisseoDateFormat == null) {
            tisseoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            tisseoDateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
        }
        // Text that does not match the pattern throws ParseException, and TisseoFetcher then drops
        // that departure.
        return tisseoDateFormat.parse(sTime).getTime();
    }

    public static String weekDayToString(int weekDay) {
        String sDayStr = "";

        // Expects a Calendar.DAY_OF_WEEK value; any other number returns the empty string.
        switch (weekDay) {
            case Calendar.SUNDAY:
                sDayStr = SUNDAY;
                break;
            case Calendar.MONDAY:
                sDayStr = MONDAY;
                break;
            case Calendar.TUESDAY:
                sDayStr = TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                sDayStr = WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                sDayStr = THURSDAY;
                break;
            case Calendar.FRIDAY:
                sDayStr = FRIDAY;
                break;
            case Calendar.SATURDAY:
                sDayStr = SATURDAY;
                break;
        }
        return sDayStr;
    }

    private static int getHourOfDay(long refTimeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(refTimeMs);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
}
