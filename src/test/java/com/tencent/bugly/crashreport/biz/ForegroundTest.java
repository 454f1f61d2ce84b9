/*
 * Checks the foreground and background handling through MainActivity under Robolectric: stopping
 * the last activity records a type 2 user info, and a restart after more than the limit records a
 * type 1. It also checks that a user info activity narrows which start counts, that applyStrategy
 * keeps only positive values, and that shutdown ends the page timer until the next init.
 */
package com.tencent.bugly.crashreport.biz;

import android.app.Activity;

import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.crashreport.common.strategy.StrategyBean;
import com.tencent.tmgp.qqkp.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ForegroundTest extends TrackerTestBase {

    @Test
    public void stoppingTheLastActivityRecordsABackgroundUserInfo() throws Exception {
        launch().pause().stop();
        waitForTasks();

        assertEquals(1, userInfos(2).size());
    }

    @Test
    public void returnAfterLongerThanTheOverrideRecordsALaunch() throws Exception {
        ActivityController<MainActivity> controller = launch().pause().stop();
        // With a 60 s override the immediate restart is no long absence, so the count stays at the
        // one launch from start-up.
        AppSessionTracker.setDelayOverride(60000);
        controller.restart();
        waitForTasks();
        assertEquals(1, userInfos(1).size());

        controller.stop();
        // A 1 ms override and a 20 ms sleep make the next restart count as a launch, the second
        // type 1 record.
        AppSessionTracker.setDelayOverride(1);
        Thread.sleep(20);
        controller.restart();
        waitForTasks();
        assertEquals(2, userInfos(1).size());

        // After a negative value, delayOverride reads 30000, the default session timeout.
        AppSessionTracker.setDelayOverride(-1);
        assertEquals(30000, AppSessionTracker.delayOverride);
    }

    @Test
    public void afterADelayedLaunchTheBackgroundAndTheReturnAreRecorded() throws Exception {
        AppSessionTracker.init(app, new BuglyStrategy().setAppReportDelay(200));
        ActivityController<MainActivity> controller = launch();
        // The 300 ms sleep lets the launch delayed by 200 ms be recorded before the activity
        // stops.
        Thread.sleep(300);
        waitForTasks();
        controller.pause().stop();
        AppSessionTracker.setDelayOverride(1);
        Thread.sleep(20);
        controller.restart();
        waitForTasks();

        assertEquals(1, userInfos(2).size());
        assertEquals(2, userInfos(1).size());
    }

    @Test
    public void withAUserInfoActivityOnlyItsReturnCounts() throws Exception {
        AppSessionTracker.init(app, new BuglyStrategy().setUserInfoActivity(Activity.class));
        ActivityController<MainActivity> controller = launch().pause().stop();
        AppSessionTracker.setDelayOverride(1);
        Thread.sleep(20);
        // MainActivity is not the user info activity, so its restart records nothing; the later
        // start of a plain Activity does, for two launches in all.
        controller.restart().stop();
        Thread.sleep(20);
        Robolectric.buildActivity(Activity.class).setup();
        waitForTasks();

        assertEquals(2, userInfos(1).size());
    }

    @Test
    public void applyStrategyTakesPositiveFieldsOnly() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        StrategyBean bean = new StrategyBean();
        bean.sessionTimeoutMs = 1;
        // 0 and -1 are not positive, so pageLimit and reportIntervalMs keep 10 and 300000, while
        // the 1 ms timeout takes effect: resuming 20 ms after the pause gives the one session
        // checked below.
        bean.pageLimit = 0;
        bean.reportIntervalMs = -1;
        AppSessionTracker.applyStrategy(bean);
        Thread.sleep(20);

        controller.resume();
        waitForTasks();

        assertEquals(1, sessions(1));
        assertEquals(10, AppSessionTracker.pageLimit);
        assertEquals(300000, AppSessionTracker.reportIntervalMs);
    }

    @Test
    public void shutdownStopsPagesAndTimerUntilTheNextInit() throws Exception {
        launch();
        AppSessionTracker.PageTimerThread timer = store().pageTimer;

        AppSessionTracker.shutdown(app);
        timer.join(5000);
        assertFalse(timer.isAlive());
        // After shutdown a new activity adds no page, so the count stays at the one from launch.
        Robolectric.buildActivity(Activity.class).setup();
        waitForTasks();
        assertEquals(1, store().countPages());

        // The next init records a launch again, the second type 1 record.
        AppSessionTracker.init(app, new BuglyStrategy());
        waitForTasks();
        assertEquals(2, userInfos(1).size());
    }
}
