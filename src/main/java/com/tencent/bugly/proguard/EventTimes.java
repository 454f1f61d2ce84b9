/*
 * Stores event times in the event_times SharedPreferences, keyed by the event id written as a
 * string.
 */
package com.tencent.bugly.proguard;

import android.content.Context;

import com.tencent.bugly.crashreport.common.info.AppInfo;

/**
 * Keeps the times of events (1001: the last launch) in the app's SharedPreferences.
 */
public final class EventTimes {

    private static final EventTimes instance = new EventTimes();

    public static EventTimes getInstance() {
        return instance;
    }

    public void saveTime(int id, long time) {
        // Needs AppInfo.create to have run first, since the context is read from its instance.
        Context context = AppInfo.getInstance().context;
        // apply writes to disk in the background, but the new value can be read at once, as
        // LaunchTest does.
        context.getSharedPreferences("event_times", Context.MODE_PRIVATE)
                .edit()
                .putLong(String.valueOf(id), time)
                .apply();
    }
}
