/*
 * Computes midnight of the current day in the default time zone; LaunchTest uses it to tell
 * yesterday's records from today's.
 */
package com.tencent.bugly.proguard;

import java.util.Calendar;

public final class TimeUtil {

    /**
     * The start of the current day, local time, in ms.
     */
    public static long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
