/*
 * Tests of the tracker's upload of user info records to a local server: a record sent with a 200
 * answer gets a report time, while a record that is refused or never sent keeps 0 and goes out
 * with a later report.
 */
package com.tencent.bugly.crashreport.biz;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportTest extends TrackerTestBase {

    @Test
    public void launchIsReportedAndTheBackgroundGoesWithTheNextReport() throws Exception {
        startReportServer(200);
        // The launch record is sent during launch; the background record from the pause and stop
        // waits for store().report(), which then sends it alone.
        launch().pause().stop();
        waitForTasks();

        assertEquals(1, reports.size());
        JSONArray first = new JSONArray(reports.get(0));
        assertEquals(1, first.length());
        assertEquals(1, first.getJSONObject(0).getInt("type"));
        assertEquals("1.0", first.getJSONObject(0).getString("version"));
        assertTrue(userInfos(1).get(0).reportTime > 0);
        assertEquals(0, userInfos(2).get(0).reportTime);

        store().report();

        JSONArray second = new JSONArray(reports.get(1));
        assertEquals(1, second.length());
        assertEquals(2, second.getJSONObject(0).getInt("type"));
        assertTrue(userInfos(2).get(0).reportTime > 0);
    }

    @Test
    public void failedReportsLeaveRecordsForALaterReport() throws Exception {
        HttpServer failing = startReportServer(500);
        launch();
        assertEquals(1, reports.size());
        assertEquals(0, userInfos(1).get(0).reportTime);

        // With the server stopped the upload cannot connect, and the record again stays
        // unreported.
        failing.stop(0);
        store().report();
        assertEquals(0, userInfos(1).get(0).reportTime);

        // The new server changes REPORT_URL to its own port; reports holds the bodies from both
        // servers, hence 2.
        startReportServer(200);
        store().report();
        assertEquals(2, reports.size());
        assertTrue(userInfos(1).get(0).reportTime > 0);
    }
}
