package com.tencent.bugly.crashreport.common.info;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.bugly.proguard.TrackerLog;

/**
 * The app's info, made from its context.
 */
public final class a {

    private static a instance = null;
    public final Context context;
    // app id: the package name
    public String d;
    // version name
    public String i;
    // launched from an activity's onCreate
    public boolean n;
    // the launching activity, or "unknown", "background"
    public String o;

    private a(Context ctx) {
        context = ctx.getApplicationContext();
        d = ctx.getPackageName();
        try {
            i = ctx.getPackageManager().getPackageInfo(d, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TrackerLog.error(e);
        }
    }

    public static synchronized a a(Context context) {
        instance = new a(context);
        return instance;
    }

    public static synchronized a a() {
        return instance;
    }
}
