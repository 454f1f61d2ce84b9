/*
 * Checks launch recording: a first start stores one launch user info with the app's version, saves
 * the launch time as event 1001, marks AppInfo as launched from MainActivity and keeps
 * MainActivity as the resumed page. It also checks that a report delay postpones the record, that
 * a second init adds none, and that the once-a-day option skips a same-day, same-version launch.
 */
package com.tencent.bugly.crashreport.biz;

import android.app.Activity;
import android.content.Context;

import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.crashreport.common.info.AppInfo;
import com.tencent.bugly.proguard.TimeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends TrackerTestBase {

    @Test
    public void startRecordsTheLaunchAndTheFirstPage() throws Exception {
        launch();

        List<UserInfoBean> launches = userInfos(1);
        assertEquals(1, launches.size());
        assertEquals("1.0", launches.get(0).appVersion);
        assertTrue(app.getSharedPreferences("event_times", Context.MODE_PRIVATE).getLong("1001", 0)
                >= launches.get(0).recordTime);
        AppInfo appInfo = AppInfo.getInstance();
        assertTrue(appInfo.launchedFromActivity);
        assertEquals(MAIN, appInfo.launchActivity);
        PageBean page = store().findPage(null, null, null);
        assertEquals(MAIN, page.name);
        assertTrue(page.isResumed());
    }

    @Test
    public void delayedLaunchIsRecordedAfterItsDelay() throws Exception {
        AppSessionTracker.init(app, new BuglyStrategy().setAppReportDelay(500));
        waitForTasks();
        // Right after init the 500 ms delay has not passed, so no launch row exists yet.
        assertEquals(0, userInfos(1).size());

        Thread.sleep(700);
        waitForTasks();
        assertEquals(1, userInfos(1).size());
    }

    @Test
    public void secondInitRecordsNoSecondLaunch() throws Exception {
        AppSessionTracker.init(app, new BuglyStrategy());
        AppSessionTracker.init(app, new BuglyStrategy());
        waitForTasks();

        assertEquals(1, userInfos(1).size());
    }

    @Test
    public void onceADaySkipsASecondLaunchOfTheDayAndReportsItsRecord() throws Exception {
        BuglyStrategy onceADay = new BuglyStrategy().setRecordUserInfoOnceADay(true);
        // The report server is started and stopped at once, so the first report cannot succeed and
        // the record keeps report time 0.
        startReportServer(500).stop(0);
        AppSessionTracker.init(app, onceADay);
        waitForTasks();
        // the first launch of the day is recorded, without page callbacks
        Robolectric.buildActivity(Activity.class).setup();
        waitForTasks();
        assertEquals(0, store().countPages());
        assertEquals(0, userInfos(1).get(0).reportTime);

        AppSessionTracker.shutdown(app);
        startReportServer(200);
        // The second init of the same day adds no launch row, yet its report sends the pending
        // first record, which now gets a report time; one report reaches the server.
        AppSessionTracker.init(app, onceADay);
        waitForTasks();

        List<UserInfoBean> launches = userInfos(1);
        assertEquals(1, launches.size());
        assertTrue(launches.get(0).reportTime > 0);
        assertEquals(1, reports.size());
    }

    @Test
    public void onceADayLetsALaunchThroughAfterYesterdaysOrAnotherVersionsRecord() throws Exception {
        SessionStore earlierStore = new SessionStore(app);
        // One ms before today's midnight, so it falls on the previous day.
        UserInfoBean yesterday = launchRecord(TimeUtil.startOfToday() - 1, "1.0");
        UserInfoBean otherVersion = launchRecord(System.currentTimeMillis(), "0.9");
        // Rows are written straight through SaveAndReportTask.run on this thread, without a
        // report.
        earlierStore.new SaveAndReportTask(yesterday, false).run();
        earlierStore.new SaveAndReportTask(otherVersion, false).run();

        AppSessionTracker.init(app, new BuglyStrategy().setRecordUserInfoOnceADay(true));
        waitForTasks();

        // Neither the earlier day's record nor the one of version 0.9 counts as today's launch of
        // 1.0, so init adds a third row.
        assertEquals(3, userInfos(1).size());
    }

    private UserInfoBean launchRecord(long time, String version) {
        UserInfoBean bean = new UserInfoBean();
        bean.type = 1;
        bean.recordTime = time;
        bean.appVersion = version;
        bean.appId = app.getPackageName();
        return bean;
    }
}
