package com.tencent.bugly.proguard;

import android.content.Context;

/**
 * Keeps the times of events (1001: the last launch) in the app's SharedPreferences.
 */
public final class t {

    private static final t instance = new t();

    public static t a() {
        return instance;
    }

    public void a(int id, long time) {
        Context context = com.tencent.bugly.crashreport.common.info.a.a().context;
        context.getSharedPreferences("event_times", Context.MODE_PRIVATE)
                .edit()
                .putLong(String.valueOf(id), time)
                .apply();
    }
}
