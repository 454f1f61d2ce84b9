/*
 * Robolectric tests of how the session tracker records activity pages in its store and when it
 * closes a session. Each test launches MainActivity through TrackerTestBase and then pauses or
 * resumes it through the returned controller, waiting after each step for the background task
 * runner so that the store reflects that step. Some tests plant rows by addPage or raw SQL before
 * the next resume and then check what that resume leaves: the page rows, the session rows and
 * their cause, and the session ids. The number pairs passed to findPage follow the page's state: 1
 * after a pause, 2 while resumed and 5 once closed for a gone process.
 */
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

        assertEquals(1, store().countPages());
        PageBean page = store().findPage(MAIN, 1, 1);
        assertArrayEquals(store().getSessionId(), page.sessionId);
        // A launch and a pause give a single row whose time spent is exactly its end time minus
        // its resume time.
        assertTrue(page.endTime >= page.resumeTime);
        assertEquals(page.endTime - page.resumeTime, page.timeSpent);
    }

    @Test
    public void resumeAfterTheSessionTimeoutStoresTheSession() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        // the page ended a minute ago, past the 30 s session timeout
        ContentValues ended = new ContentValues();
        ended.put("end_time", System.currentTimeMillis() - 60000);
        // The update has no where clause, so it backdates every page row; it runs after
        // waitForTasks so that the pause has already written its row.
        store().getWritableDatabase().update("page", ended, null, null);
        // The id is kept as a String because the session id is a byte array, and it must be read
        // before the resume replaces it.
        String lastSession = new String(store().getSessionId());

        controller.resume();
        waitForTasks();

        // Cause 1 is the timeout: the closed session lists its one page, and only the new page
        // stays in the page table, linked to the old session by previousSessionId.
        assertEquals(MAIN, sessionPages(1));
        assertEquals(1, store().countPages());
        PageBean page = store().findPage(null, null, null);
        assertEquals(lastSession, page.previousSessionId);
        assertFalse(lastSession.equals(new String(page.sessionId)));
    }

    @Test
    public void moreThan200PagesStartASessionMarkedOnItsFirstPage() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        // Each planted page is paused (state 1), has zero time in the current session and ends
        // now, so the timeout cannot end the session and only the count of 201 pages (with MAIN)
        // can.
        for (int k = 0; k < 200; k++) {
            PageBean page = PageBean.create(app, "page" + k);
            page.sessionId = store().getSessionId();
            page.state = 1;
            page.endTime = page.resumeTime;
            store().addPage(page);
        }

        controller.resume();
        waitForTasks();

        // the names of at most pageLimit pages
        assertEquals(AppSessionTracker.pageLimit, sessionPages(3).split(",").length);
        // The page table shrinks to the new page, which alone carries overflow 1.
        assertEquals(1, store().countPages());
        assertEquals(1, store().findPage(null, null, null).overflow);
    }

    @Test
    public void moreThan5OpenPagesStartASession() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        // the newest is closed for its gone process, six stay open
        for (int k = 0; k < 7; k++) {
            store().addPage(openPageOfGoneProcess("other" + k));
        }

        controller.resume();
        waitForTasks();

        // Cause 2 marks the session ended for too many open pages, and its pages are cleared as
        // well.
        assertEquals(1, sessions(2));
        assertEquals(1, store().countPages());
    }

    @Test
    public void openPageOfAGoneProcessIsClosedAtItsLastKnownTime() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        PageBean gone = openPageOfGoneProcess("gone");
        // Example: a resume 5000 ms back with 1000 ms spent gives an end time 4000 ms back rather
        // than the current time, and the time spent stays 1000.
        gone.resumeTime -= 5000;
        gone.timeSpent = 1000;
        store().addPage(gone);

        controller.resume();
        waitForTasks();

        PageBean closed = store().findPage("gone", 5, 5);
        assertEquals(gone.resumeTime + 1000, closed.endTime);
        assertEquals(1000, closed.timeSpent);
        // no session ended: the new page goes on in the same one
        assertEquals(3, store().countPages());
        assertArrayEquals(gone.sessionId, store().findPage(null, null, null).sessionId);
    }

    @Test
    public void unnamedPageIsNamedByTheNextResumeOrPause() throws Exception {
        ActivityController<MainActivity> controller = launch().pause();
        waitForTasks();
        // a context that is no activity, with no top task to name it
        TaskRunner.getInstance().post(new AppSessionTracker().new ResumePageTask(app), 0);
        waitForTasks();
        assertNotNull(store().findPage("_U", 2, 2));

        controller.resume();
        waitForTasks();
        // The resume renamed the unnamed row instead of adding one: no _U page remains in state 1
        // or 2, and there are still only two rows.
        assertNull(store().findPage("_U", 1, 2));
        assertEquals(MAIN, store().findPage(null, null, null).name);
        assertEquals(2, store().countPages());

        controller.pause();
        // A resume with no activity is followed by a pause for a bare Activity; that pause gives
        // the open _U page the activity's class name and leaves it paused.
        TaskRunner.getInstance().post(new AppSessionTracker().new ResumePageTask(app), 0);
        Activity other = Robolectric.buildActivity(Activity.class).get();
        TaskRunner.getInstance().post(new AppSessionTracker().new PausePageTask(other), 0);
        waitForTasks();
        assertNull(store().findPage("_U", 1, 2));
        assertNotNull(store().findPage(Activity.class.getName(), 1, 1));
    }

    @Test
    public void timerAddsTimeToTheResumedPageOnly() throws Exception {
        ActivityController<MainActivity> controller = launch();
        long deadline = System.currentTimeMillis() + 5000;
        // The resumed page's time comes from the timer thread, so the test polls every 10 ms, for
        // up to 5 s, until that time moves.
        while (store().findPage(MAIN, 2, 2).timeSpent == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(store().findPage(MAIN, 2, 2).timeSpent > 0);

        controller.pause();
        waitForTasks();
        PageBean paused = store().findPage(MAIN, 1, 1);
        // The wait gives the timer a chance to tick; if the time spent still equals end minus
        // resume, the timer no longer adds to the paused page.
        Thread.sleep(200);

        assertEquals(paused.endTime - paused.resumeTime, store().findPage(MAIN, 1, 1).timeSpent);
    }

    /**
     * Builds an open page in the current session, owned by GONE_PID; callers adjust it and add it
     * to the store themselves.
     */
    private PageBean openPageOfGoneProcess(String name) {
        PageBean page = PageBean.create(app, name);
        page.pid = GONE_PID;
        page.sessionId = store().getSessionId();
        return page;
    }
}
