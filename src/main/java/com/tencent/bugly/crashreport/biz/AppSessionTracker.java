/*
 * Tracks app launches, sessions and time spent on each page (activity), storing everything through
 * the shared static SessionStore. init must run first: it reads timeouts from the strategy,
 * creates the store and runs onAppLaunch, either at once or after a delay. onAppLaunch records the
 * launch, works out which activity launched the app and registers lifecycle callbacks.
 * ResumePageTask and PausePageTask record page visits, and when a session expires or grows too
 * large they close it and start a new one. PageTimerThread adds elapsed time to the current page
 * every 30 seconds until shutdown clears the initialized flag.
 */
package com.tencent.bugly.crashreport.biz;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;

import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.crashreport.common.info.AppInfo;
import com.tencent.bugly.crashreport.common.strategy.StrategyBean;
import com.tencent.bugly.crashreport.common.strategy.StrategyManager;
import com.tencent.bugly.proguard.EventTimes;
import com.tencent.bugly.proguard.TaskRunner;
import com.tencent.bugly.proguard.TimeUtil;
import com.tencent.bugly.proguard.TrackerLog;

import java.util.List;

public final class AppSessionTracker {

    /**
     * Replaced by the strategy's value in init, and by applyStrategy only when the bean's value is
     * positive.
     */
    static int pageLimit = 10;
    static long reportIntervalMs = 300000L;
    /**
     * Read by isSessionExpired; a value of zero or less turns session expiry off.
     */
    static long sessionTimeoutMs = 30000L;
    /**
     * Negative input to setDelayOverride stores the strategy's session timeout instead.
     */
    static long delayOverride = 0L;
    static long pendingTime = 0L;
    static long lastLaunchTime;
    static long sessionStartTime;
    static int foregroundCount;
    static Class<?> userInfoActivity = null;
    /**
     * Null until init runs; the page tasks and the timer thread dereference it without checking.
     */
    public static SessionStore sessionStore;
    /**
     * Keeps init from running twice; shutdown clears it, which lets init run again and makes
     * PageTimerThread exit at its next wake-up.
     */
    private static boolean initialized = false;
    /**
     * Created once and reused, so shutdown unregisters the same instance that onAppLaunch
     * registered.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = null;

    /**
     * Runs once for each effective init call, either on the calling thread or later on TaskRunner.
     */
    private static void onAppLaunch(Context context, BuglyStrategy buglyStrategy) {
        boolean recordAllPages = true;
        boolean recordOncePerDay = false;

        if (buglyStrategy != null) {
            recordAllPages = buglyStrategy.isEnableUserInfo();
            recordOncePerDay = buglyStrategy.recordUserInfoOnceADay();
        }

        // In once-a-day mode the method returns early if today's launch of this version is already
        // stored. Otherwise it continues with recordAllPages set to false, so lifecycle callbacks
        // are never registered in this mode.
        if (recordOncePerDay) {
            AppInfo appInfo = AppInfo.create(context);
            boolean found = false;
            List<UserInfoBean> list = sessionStore.getUserInfos(appInfo.appId);
            if (list != null) {
                int i = 0;
                while (true) {
                    if (i >= list.size()) {
                        break;
                    }
                    UserInfoBean userInfo = list.get(i);
                    // Only launches (type 1) of the app version in appInfo.versionName are compared.
                    if (userInfo.appVersion.equals(appInfo.versionName) && userInfo.type == 1) {
                        long todayStart = TimeUtil.startOfToday();
                        // With no valid start of day the scan stops, found stays false, and the
                        // launch is recorded again.
                        if (todayStart <= 0) {
                            break;
                        }
                        // a launch record already exists from today
                        if (userInfo.recordTime >= todayStart) {
                            // A record with no positive reportTime triggers sessionStore.report()
                            // before the early return.
                            if (userInfo.reportTime <= 0) {
                                sessionStore.report();
                            }
                            found = true;
                            break;
                        }
                    }
                    i++;
                }
            }

            if (!found) {
                recordAllPages = false;
            } else {
                return;
            }
        }

        // AppInfo.getInstance() may return null, and then no launch activity is set.
        AppInfo appInfo = AppInfo.getInstance();
        if (appInfo != null) {
            // find out whether the launch came from an Activity's onCreate
            String launchActivity = null;
            boolean isActivity = false;
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // The last onCreate frame on the stack wins. appInfo.launchedFromActivity is set only
            // when an android.app.Activity frame is also present.
            for (StackTraceElement element : stack) {
                if (element.getMethodName().equals("onCreate")) {
                    launchActivity = element.getClassName();
                }
                if (element.getClassName().equals("android.app.Activity")) {
                    isActivity = true;
                }
            }
            // With no onCreate frame the result is "unknown". With an onCreate frame but no
            // android.app.Activity frame, for example a launch from a non-activity onCreate, the
            // result is "background".
            if (launchActivity == null) {
                launchActivity = "unknown";
            } else if (isActivity) {
                appInfo.launchedFromActivity = true;
            } else {
                launchActivity = "background";
            }
            appInfo.launchActivity = launchActivity;
        }

        // Registration needs API 14 or later and an Application as the application context; any
        // exception leaves callbacks unregistered without failing the launch.
        if (recordAllPages && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application app = null;
            if (context.getApplicationContext() instanceof Application) {
                app = (Application) context.getApplicationContext();
            }
            if (app != null) {
                try {
                    if (lifecycleCallbacks == null) {
                        lifecycleCallbacks = new ActivityLifecycleTracker();
                    }
                    app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                } catch (Exception e) {
                }
            }
        }

        // Records a launch entry (type 1), then schedules a report, then posts a save-and-report
        // task to run after 21600000 ms, which is six hours.
        sessionStartTime = System.currentTimeMillis();
        sessionStore.recordUserInfo(1, true, 0L);
        EventTimes.getInstance().saveTime(1001, System.currentTimeMillis());
        TrackerLog.info("[session] launch app, new start");
        sessionStore.scheduleReport();
        TaskRunner.getInstance().post(sessionStore.new SaveAndReportTask(null, true), 21600000L);
    }

    /**
     * Strategy values are read before the SessionStore is built. Calls made after the first one do
     * nothing until shutdown.
     */
    public static void init(Context context, BuglyStrategy buglyStrategy) {
        if (!initialized) {
            sessionTimeoutMs = StrategyManager.getInstance().getStrategy().sessionTimeoutMs;
            pageLimit = StrategyManager.getInstance().getStrategy().pageLimit;
            sessionStore = new SessionStore(context);
            initialized = true;

            long delay = 0;
            if (buglyStrategy != null) {
                userInfoActivity = buglyStrategy.getUserInfoActivity();
                delay = buglyStrategy.getAppReportDelay();
            }
            // A null strategy gives a delay of 0, so the launch is handled synchronously on the
            // caller's thread.
            if (delay <= 0) {
                onAppLaunch(context, buglyStrategy);
            } else {
                TaskRunner.getInstance().post(new Runnable() {
                    @Override
                    public final void run() {
                        AppSessionTracker.onAppLaunch(context, buglyStrategy);
                    }
                }, delay);
            }
        }
    }

    public static void setDelayOverride(long ms) {
        // Example: ms = -1 stores the strategy's sessionTimeoutMs; ms = 0 stores 0.
        delayOverride = ms < 0 ? StrategyManager.getInstance().getStrategy().sessionTimeoutMs : ms;
    }

    /**
     * Only positive fields override the current values. Example: a bean with sessionTimeoutMs 0
     * keeps the 30000 default.
     */
    public static void applyStrategy(StrategyBean bean) {
        if (bean != null) {
            if (bean.sessionTimeoutMs > 0) {
                sessionTimeoutMs = bean.sessionTimeoutMs;
            }
            if (bean.pageLimit > 0) {
                pageLimit = bean.pageLimit;
            }
            if (bean.reportIntervalMs > 0) {
                reportIntervalMs = bean.reportIntervalMs;
            }
        }
    }

    /**
     * Records a type 2 entry; before init this does nothing because sessionStore is null.
     */
    public static void onAppBackground() {
        if (sessionStore != null) {
            sessionStore.recordUserInfo(2, false, 0L);
        }
    }

    /**
     * initialized is cleared even on devices below API 14, where there are no callbacks to
     * unregister.
     */
    public static void shutdown(Context context) {
        if (initialized && context != null) {
            Application app = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (context.getApplicationContext() instanceof Application) {
                    app = (Application) context.getApplicationContext();
                }
                try {
                    if (app != null && lifecycleCallbacks != null) {
                        app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    }
                } catch (Exception e) {
                }
            }
            initialized = false;
        }
    }

    /**
     * Records a resumed page. It first decides whether the page continues the stored session or
     * whether that session is saved and a new one started.
     */
    class ResumePageTask implements Runnable {
        private Context context;

        public ResumePageTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        public void run() {
            try {
                // Uses the activity's class name, or otherwise the top running task's activity if
                // it belongs to this package; failing both, the name is null.
                String pageName = context instanceof Activity
                        ? context.getClass().getName()
                        : getTopActivityName();

                PageBean newPage = PageBean.create(context, pageName);
                // The page returned for all-null filters is treated as the most recent one and
                // supplies the session id to continue.
                PageBean lastPage = sessionStore.findPage(null, null, null);

                if (lastPage != null) {
                    sessionStore.setSessionId(lastPage.sessionId);
                    int cause;

                    // Equal pids mean the same process. In that case nothing new is stored: an unnamed
                    // "_U" page just takes the new name.
                    if (lastPage.isResumed()) {
                        if (newPage.pid == lastPage.pid) {
                            if ("_U".equals(lastPage.name) && !"_U".equals(newPage.name)) {
                                lastPage.resumeTime = newPage.resumeTime;
                                lastPage.name = newPage.name;
                                sessionStore.updatePage(lastPage);
                                TrackerLog.debug("[page] update last unnamed page to %s", newPage.name);
                                return;
                            }
                            return;
                        }
                        // A resumed page from another process whose process no longer shows memory
                        // use is closed with cause 5.
                        if (!isProcessAlive(lastPage.pid)) {
                            sessionStore.closePage(5, null, lastPage);
                        }
                    }

                    // Reached when the process differs, or when the last page is not resumed.
                    cause = resolveSessionCause(newPage.resumeTime, lastPage.endTime);
                    // -1 keeps the current session id; any other cause saves the old session and
                    // rolls over to a new one.
                    if (cause != -1) {
                        saveSession(newPage, cause);
                    }
                } else {
                    // No stored page at all means a fresh session.
                    sessionStore.startNewSession();
                }

                // Assigned after any rollover, so the new page joins the new session.
                newPage.sessionId = sessionStore.getSessionId();
                sessionStore.addPage(newPage);
                sessionStore.updateTimerPage(true, newPage.name);
                TrackerLog.debug("[page] resume record: %s", newPage.name);
            } catch (Throwable t) {
                if (!TrackerLog.error(t)) {
                    t.printStackTrace();
                }
                TrackerLog.debug("[page] resume record fail");
            }
        }

        // 1: session timed out, 3: too many pages stored, 2: otherwise, -1: keep the current session
        private int resolveSessionCause(long currentTime, long lastPageTime) {
            // 2 is returned only when the session has not expired and sessionStore.countPages(2) is
            // above 5.
            int result = 2;
            // Example with a 30000 ms timeout: pages at 60000 and 100000 differ by 40000, so the
            // result is 1. At a 10000 gap with countPages(2) = 3, a total of 250 pages gives 3, a
            // total of 50 gives -1, and countPages(2) = 6 gives 2.
            if (isSessionExpired(currentTime, lastPageTime)) {
                result = 1;
            } else if (sessionStore.countPages(2) <= 5) {
                result = AppSessionTracker.sessionStore.countPages() > 200 ? 3 : -1;
            }
            return result;
        }

        private void saveSession(PageBean newPage, int cause) {
            // The id is read before startNewSession() runs and becomes newPage.previousSessionId, so
            // the new page points at the session being closed.
            String sessionId = new String(AppSessionTracker.sessionStore.getSessionId());
            AppSessionTracker.sessionStore.startNewSession();
            newPage.previousSessionId = sessionId;

            SessionBean session = SessionBean.create(sessionId, cause,
                    AppSessionTracker.sessionStore.startNewSession());
            // Stored pages are deleted in both branches; only on success is the closed session
            // saved first.
            if (session == null) {
                TrackerLog.debug("[session] create session error. delete all pages");
                AppSessionTracker.sessionStore.deletePages();
            } else {
                AppSessionTracker.sessionStore.addSession(session);
                TrackerLog.debug("[session] save last session(cause: %d): %s", cause, session);
                AppSessionTracker.sessionStore.deletePages();
                // Flags the first page of a session that was split because the page count passed
                // 200.
                if (cause == 3) {
                    newPage.overflow = 1;
                }
            }
        }

        /**
         * A negative last time never expires. A clock that moved backwards always expires; for
         * example, last 50000 and current 40000 returns true.
         */
        private boolean isSessionExpired(long currentTime, long lastTime) {
            if (lastTime < 0) {
                return false;
            }
            if (AppSessionTracker.sessionTimeoutMs <= 0) {
                TrackerLog.warn("[session] SessionOverTime Warning: %d", AppSessionTracker.sessionTimeoutMs);
                return false;
            }
            return currentTime - lastTime > AppSessionTracker.sessionTimeoutMs
                    || currentTime < lastTime;
        }

        /**
         * Counts a process as alive only if it reports non-zero Dalvik or native PSS. Any failure
         * returns false, so the caller then closes the old page.
         */
        private boolean isProcessAlive(int pid) {
            boolean alive = false;
            try {
                ActivityManager am = (ActivityManager) context.getApplicationContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(new int[]{pid});
                if (memInfos[0].dalvikPss != 0 || memInfos[0].nativePss != 0) {
                    alive = true;
                }
            } catch (Throwable ignored) {
            }
            return alive;
        }

        /**
         * Returns null if another package's activity is on top or if the lookup throws.
         */
        private String getTopActivityName() {
            String result = null;
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ComponentName topComp = am.getRunningTasks(1).get(0).topActivity;
                if (topComp.getPackageName().equals(context.getPackageName())) {
                    result = topComp.getClassName();
                }
            } catch (Throwable ignored) {
            }
            return result;
        }
    }

    /**
     * Closes the resumed page matching the paused activity with cause 1, after turning the store's
     * page timer off for that name.
     */
    class PausePageTask implements Runnable {
        private Activity activity;

        public PausePageTask(Activity act) {
            this.activity = act;
        }

        @Override
        public void run() {
            try {
                String pageName = activity.getClass().getName();
                // Mirrors the updateTimerPage(true, ...) call in ResumePageTask, with the flag set
                // to false.
                sessionStore.updateTimerPage(false, pageName);
                PageBean page = findPageForName(pageName);
                if (page != null) {
                    sessionStore.closePage(1, null, page);
                    TrackerLog.debug("[page] pause record: %s, duration: %d", pageName, page.timeSpent);
                }
            } catch (Throwable t) {
                if (!TrackerLog.error(t)) {
                    t.printStackTrace();
                }
                TrackerLog.debug("[page] pause record fail");
            }
        }

        // falls back to an unnamed ("_U") resumed page and gives it this name
        private PageBean findPageForName(String pageName) {
            PageBean page = sessionStore.findPage(pageName, 1, 2);
            if (page == null) {
                page = sessionStore.findPage("_U", 1, 2);
                if (page != null) {
                    // The rename is only in memory; closePage receives the renamed page and stores
                    // it.
                    page.name = pageName;
                    TrackerLog.debug("[page] find unnamed resume page: %s", pageName);
                } else {
                    TrackerLog.debug("[page] resume can't find: %s", pageName);
                }
            }
            return page;
        }
    }

    /**
     * Wakes every 30 seconds and credits elapsed time to the page set by updatePage. It exits when
     * initialized is false, or permanently after any store error.
     */
    class PageTimerThread extends Thread {
        /**
         * enabled, pageName and lastRunTime are read and written only while holding this thread's
         * monitor.
         */
        private boolean enabled;
        private String pageName;
        private long lastRunTime;

        @Override
        public void run() {
            while (true) {
                // Sleeps before the first check, so a page is credited at most 30 seconds after it
                // starts; SystemClock.sleep ignores interrupts.
                SystemClock.sleep(30 * 1000L);

                if (!initialized) {
                    return;
                }

                // add the time spent on the current page since the last tick; the page and its
                // baseline are read and moved under updatePage's lock, the store is used outside it
                String name = null;
                long spent = 0;
                synchronized (this) {
                    if (pageName != null && enabled) {
                        name = pageName;
                        spent = SystemClock.elapsedRealtime() - lastRunTime;
                        // Moving the baseline to now means each interval is credited once, even if
                        // the store write below fails.
                        lastRunTime += spent;
                    }
                }
                if (name != null) {
                    try {
                        PageBean pageBean = AppSessionTracker.sessionStore.findPage(name, 1, 2);
                        if (pageBean != null) {
                            // Adds time since the last tick on the monotonic clock. Example:
                            // lastRunTime 100000, now 130000, timeSpent 5000 gives timeSpent = 35000.
                            pageBean.timeSpent = spent + pageBean.timeSpent;
                            AppSessionTracker.sessionStore.updatePage(pageBean);
                        }
                    } catch (Throwable t) {
                        if (!TrackerLog.error(t)) {
                            t.printStackTrace();
                        }
                        // Once the timer thread returns here, it stops crediting time until a new
                        // thread is started.
                        return;
                    }
                }
            }
        }

        /**
         * Resets the baseline to now, so time on a previous page is never credited to the new
         * name. With active false, no time accumulates.
         */
        public synchronized void updatePage(boolean active, String name) {
            enabled = active;
            pageName = name;
            lastRunTime = SystemClock.elapsedRealtime();
        }
    }
}
