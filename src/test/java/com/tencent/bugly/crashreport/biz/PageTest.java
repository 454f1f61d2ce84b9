package com.tencent.bugly.crashreport.biz;

import android.app.Activity;
import android.content.ContentValues;

import com.tencent.bugly.proguard.TaskRunner;
import com.tencent.tmgp.qqkp.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PageTest extends TrackerTestBase {

    // a process other than this one (0 under Robolectric) that is not alive
    private static final int GONE_PID = 4242;

    @Test
    public void resumeAndPauseStoreOnePage() throws Exception {
        launch().pause();
        waitForTasks();

        assertEquals(1, store().d());
        PageBean page = store().a(MAIN, 1, 1);
        assertArrayEquals(store().c(), page.e);
        assertTrue(page.h >= page.g);
        assertEquals(page.h - page.g, page.i);
    }

    @Test
    public void resumeAfterTheSessionTimeoutStoresTheSession() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        // the page ended a minute ago, past the 30 s session timeout
        ContentValues ended = new ContentValues();
        ended.put("end_time", System.currentTimeMillis() - 60000);
        store().getWritableDatabase().update("page", ended, null, null);
        String lastSession = new String(store().c());

        controller.resume();
        waitForTasks();

        assertEquals(MAIN, sessionPages(1));
        assertEquals(1, store().d());
        PageBean page = store().a(null, null, null);
        assertEquals(lastSession, page.f);
        assertFalse(lastSession.equals(new String(page.e)));
    }

    @Test
    public void moreThan200PagesStartASessionMarkedOnItsFirstPage() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        for (int k = 0; k < 200; k++) {
            PageBean page = PageBean.a(app, "page" + k);
            page.e = store().c();
            page.state = 1;
            page.h = page.g;
            store().a(page);
        }

        controller.resume();
        waitForTasks();

        // the names of at most pageLimit pages
        assertEquals(AppSessionTracker.pageLimit, sessionPages(3).split(",").length);
        assertEquals(1, store().d());
        assertEquals(1, store().a(null, null, null).d);
    }

    @Test
    public void moreThan5OpenPagesStartASession() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        // the newest is closed for its gone process, six stay open
        for (int k = 0; k < 7; k++) {
            store().a(openPageOfGoneProcess("other" + k));
        }

        controller.resume();
        waitForTasks();

        assertEquals(1, sessions(2));
        assertEquals(1, store().d());
    }

    @Test
    public void openPageOfAGoneProcessIsClosedAtItsLastKnownTime() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        PageBean gone = openPageOfGoneProcess("gone");
        gone.g -= 5000;
        gone.i = 1000;
        store().a(gone);

        controller.resume();
        waitForTasks();

        PageBean closed = store().a("gone", 5, 5);
        assertEquals(gone.g + 1000, closed.h);
        assertEquals(1000, closed.i);
        // no session ended: the new page goes on in the same one
        assertEquals(3, store().d());
        assertArrayEquals(gone.e, store().a(null, null, null).e);
    }

    @Test
    public void unnamedPageIsNamedByTheNextResumeOrPause() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        // a context that is no activity, with no top task to name it
        TaskRunner.getInstance().post(new AppSessionTracker().new ResumePageTask(app), 0);
        waitForTasks();
        assertNotNull(store().a("_U", 2, 2));

        controller.resume();
        waitForTasks();
        assertNull(store().a("_U", 1, 2));
        assertEquals(MAIN, store().a(null, null, null).b_3);
        assertEquals(2, store().d());

        controller.pause();
        TaskRunner.getInstance().post(new AppSessionTracker().new ResumePageTask(app), 0);
        Activity other = Robolectric.buildActivity(Activity.class).get();
        TaskRunner.getInstance().post(new AppSessionTracker().new PausePageTask(other), 0);
        waitForTasks();
        assertNull(store().a("_U", 1, 2));
        assertNotNull(store().a(Activity.class.getName(), 1, 1));
    }

    @Test
    public void timerAddsTimeToTheResumedPageOnly() throws Exception {
        ActivityController<MainActivity> controller = launch();
        long deadline = System.currentTimeMillis() + 5000;
        while (store().a(MAIN, 2, 2).i == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(store().a(MAIN, 2, 2).i > 0);

        controller.pause();
        waitForTasks();
        PageBean paused = store().a(MAIN, 1, 1);
        Thread.sleep(200);

        assertEquals(paused.h - paused.g, store().a(MAIN, 1, 1).i);
    }

    private PageBean openPageOfGoneProcess(String name) {
        PageBean page = PageBean.a(app, name);
        page.c = GONE_PID;
        page.e = store().c();
        return page;
    }
}
