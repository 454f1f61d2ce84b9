/*
 * Holds one process-wide AppInfo built from a context: create replaces it each time and
 * getInstance returns the latest, or null before any create. The package name serves as the app
 * id, and the version name is read from the package manager.
 */
package com.tencent.bugly.crashreport.common.info;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.bugly.proguard.TrackerLog;

/**
 * The app's info, made from its context.
 */
public final class AppInfo {

    private static AppInfo instance = null;
    public final Context context;
    // app id: the package name
    public String appId;
    public String versionName;
    // launched from an activity's onCreate
    public boolean launchedFromActivity;
    // the launching activity, or "unknown", "background"
    public String launchActivity;

    private AppInfo(Context ctx) {
        context = ctx.getApplicationContext();
        appId = ctx.getPackageName();
        try {
            versionName = ctx.getPackageManager().getPackageInfo(appId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, versionName stays null and the exception is logged.
            TrackerLog.error(e);
        }
    }

    public static synchronized AppInfo create(Context context) {
        instance = new AppInfo(context);
        return instance;
    }

    public static synchronized AppInfo getInstance() {
        return instance;
    }
}
