/*
 * Base for the tracker tests under Robolectric: each test gets the Application, and after each
 * test the tracker is shut down, its timer thread joined, the report servers stopped and the
 * tracker's static settings reset. Tracker work runs on the TaskRunner thread, so tests call
 * waitForTasks after each lifecycle step before reading the store. The helpers read the store's
 * page and session tables and its user infos.
 */
package com.tencent.bugly.crashreport.biz;

import android.app.Application;
import android.database.DatabaseUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.bugly.proguard.TaskRunner;
import com.tencent.tmgp.qqkp.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app, waiting for the background thread, reading the store and a
 * report server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {

    static final String MAIN = MainActivity.class.getName();
    Application app;
    /**
     * The server's handler thread writes this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    final List<String> reports = new CopyOnWriteArrayList<String>();
    /**
     * Holds every server started, so that stopTracker can stop them all.
     */
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    @Before
    public void takeApp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopTracker() throws InterruptedException {
        AppSessionTracker.shutdown(app);
        // Waiting lets the shutdown's tasks run first; the store is null when no tracker was
        // started, and the join waits at most 5 s for the timer thread to end.
        waitForTasks();
        if (store() != null && store().pageTimer != null) {
            store().pageTimer.join(5000);
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
        // These fields are static, so a value one test changed would otherwise stay for the tests
        // after it; 300000 ms is five minutes.
        AppSessionTracker.foregroundCount = 0;
        AppSessionTracker.pendingTime = 0;
        AppSessionTracker.delayOverride = 0;
        AppSessionTracker.reportIntervalMs = 300000;
    }

    // the start: MainActivity launched and resumed, its tasks done
    ActivityController<MainActivity> launch() throws InterruptedException {
        // setup() takes the activity through create, start and resume, which posts the tracker's
        // work; the wait makes sure that work is done before returning.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForTasks();
        return controller;
    }

    static SessionStore store() {
        // This may be null, which is why stopTracker checks it.
        return AppSessionTracker.sessionStore;
    }

    // returns once the tasks handed to the background thread so far have run
    static void waitForTasks() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        TaskRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        }, 0);
        // The test fails if the runner does not reach the marker within 10 s, instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    List<UserInfoBean> userInfos(int type) {
        List<UserInfoBean> list = new ArrayList<UserInfoBean>();
        // Keeps only records of the given type; the tests use 1 for the launch record and 2 for
        // the background one.
        for (UserInfoBean bean : store().getUserInfos(app.getPackageName())) {
            if (bean.type == type) {
                list.add(bean);
            }
        }
        return list;
    }

    static long sessions(int cause) {
        return DatabaseUtils.queryNumEntries(store().getReadableDatabase(), "session", "cause = ?",
                new String[]{String.valueOf(cause)});
    }

    /**
     * stringForQuery reads the pages column of the first matching row and throws
     * SQLiteDoneException when no session has that cause.
     */
    static String sessionPages(int cause) {
        return DatabaseUtils.stringForQuery(store().getReadableDatabase(),
                "SELECT pages FROM session WHERE cause = ?", new String[]{String.valueOf(cause)});
    }

    // a server on 127.0.0.1 that keeps each body in reports and answers code; reports go to it
    HttpServer startReportServer(final int code) throws IOException {
        // Port 0 lets the system choose a free port, so that servers from several calls do not
        // clash.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends the status code with no response body.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            }
        });
        server.start();
        servers.add(server);
        // The URL goes into the app's meta-data through Robolectric's shadow package manager, so
        // each call points REPORT_URL at the newest server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("REPORT_URL",
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
        return server;
    }
}
