/*
 * Static helpers for the SDK: lenient number parsing, a calendar-day comparison, money rounding,
 * dp-to-pixel conversion, and a tap debounce whose last tap time is shared by all callers.
 */
package com.valrera.android.xsbusi.utils;

import android.content.Context;
import android.os.SystemClock;

import java.math.BigDecimal;
import java.util.Calendar;

public class Utils {

    private static final long FAST_CLICK_INTERVAL = 500;
    /**
     * Starting one interval below zero means the first tap after start is never fast; TestSupport
     * sets the field back to this value.
     */
    private static long lastClickTime = -FAST_CLICK_INTERVAL;

    // The parsers below give 0 for a missing or non-numeric value.
    public static float getFloatValue(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public static double getDoubleValue(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getLongValue(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Integer and long parsing also give 0 for decimals such as "12.5" and for values out of
     * range.
     */
    public static int getIntValue(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        // Uses the default time zone, so 23:59 and 00:01 the next day count as different days.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Rounds to two decimals, half up, as amounts are shown.
     */
    public static float formatFloatValue(float value) {
        // Going through String.valueOf rounds the decimal the float prints as: 1.005f gives
        // "1.005" and so 1.01, where its exact binary value would round to 1.00.
        return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public static int dip2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * True for a click that follows the previous one within half a second.
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < FAST_CLICK_INTERVAL;
        // Each tap is recorded even when it is fast, so taps 400 ms apart keep reading as fast.
        lastClickTime = now;
        return fast;
    }
}
