/*
 * Feeds activity callbacks into AppSessionTracker's shared static state. Starts and stops keep a
 * count of started activities, which marks when the app goes to the background and when it comes
 * back. Resumes and pauses are posted as page tasks to the one TaskRunner thread, so page writes
 * run there in the order they were posted. A start after a spell in the background longer than the
 * limit records a launch user info.
 */
package com.tencent.bugly.crashreport.biz;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tencent.bugly.proguard.TaskRunner;
import com.tencent.bugly.proguard.TrackerLog;

/**
 * The page callbacks: records pages, moves to the background and returns after a long absence.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Back from the background: a long absence counts as a new launch. With a user info
        // activity set, only its start counts.
        if (AppSessionTracker.foregroundCount++ == 0 && AppSessionTracker.pendingTime > 0
                && (AppSessionTracker.userInfoActivity == null
                || AppSessionTracker.userInfoActivity == activity.getClass())) {
            // A positive delayOverride replaces the session timeout; e.g. with delayOverride 1 and
            // sessionTimeoutMs 30000, a return 20 ms after the stop already counts as a launch.
            long limit = AppSessionTracker.delayOverride > 0
                    ? AppSessionTracker.delayOverride : AppSessionTracker.sessionTimeoutMs;
            long now = System.currentTimeMillis();
            if (now - AppSessionTracker.pendingTime > limit) {
                AppSessionTracker.lastLaunchTime = now;
                AppSessionTracker.sessionStore.recordUserInfo(1, true, 0L);
                TrackerLog.info("[session] launch app, back after %d ms", now - AppSessionTracker.pendingTime);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Posted with no delay, so among tasks due at once it runs after those posted earlier, off
        // the main thread.
        TaskRunner.getInstance().post(new AppSessionTracker().new ResumePageTask(activity), 0);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        TaskRunner.getInstance().post(new AppSessionTracker().new PausePageTask(activity), 0);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before a delayed launch registered these callbacks stops uncounted.
        AppSessionTracker.foregroundCount = Math.max(AppSessionTracker.foregroundCount - 1, 0);
        if (AppSessionTracker.foregroundCount == 0) {
            // pendingTime marks when the app left the foreground; onActivityStarted measures the
            // absence from it.
            AppSessionTracker.pendingTime = System.currentTimeMillis();
            AppSessionTracker.onAppBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
