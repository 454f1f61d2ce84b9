/*
 * Keeps user infos, pages and sessions in one SQLite database, and the current session id in
 * memory. User infos are recorded through SaveAndReportTask on the TaskRunner thread, which
 * inserts the row and may then report every unreported row by HTTP POST; scheduleReport queues a
 * report alone after the report interval. Pages are added on resume, updated while resumed and
 * closed on pause or when their process is gone, and the find methods return the newest match by
 * row id. updateTimerPage keeps one live page timer thread.
 */
package com.tencent.bugly.crashreport.biz;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.common.info.AppInfo;
import com.tencent.bugly.proguard.TaskRunner;
import com.tencent.bugly.proguard.TrackerLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The store: user infos, pages and sessions in one SQLite database, and the current session id.
 */
public class SessionStore extends SQLiteOpenHelper {

    /**
     * The application context, so the store holds no activity; report uses it for the manifest
     * lookup.
     */
    private final Context context;
    /**
     * Kept only in memory; startNewSession replaces it with the bytes of a random UUID's text.
     */
    private byte[] currentSessionId;
    /**
     * Package-visible, so code in this package, the tests included, can read the timer;
     * updateTimerPage replaces it when it is null or has ended.
     */
    AppSessionTracker.PageTimerThread pageTimer;

    public SessionStore(Context ctx) {
        super(ctx, "session_tracker.db", null, 1);
        context = ctx.getApplicationContext();
        // Builds a new AppInfo each time a store is made, replacing the one getInstance returns;
        // recordUserInfo and EventTimes read it from there.
        AppInfo.create(ctx);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Times are ms since the epoch; a report_time of 0 or less marks a user info not yet
        // reported.
        db.execSQL("CREATE TABLE user_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT,"
                + " type INTEGER, record_time INTEGER, report_time INTEGER, version TEXT)");
        db.execSQL("CREATE TABLE page (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pid INTEGER,"
                + " overflow INTEGER, session TEXT, previous TEXT, resume_time INTEGER, end_time INTEGER,"
                + " spent INTEGER, state INTEGER)");
        db.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT,"
                + " cause INTEGER, start_time INTEGER, end_time INTEGER, page_count INTEGER, spent INTEGER,"
                + " pages TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The stored records are not carried over: the tables start anew.
        db.execSQL("DROP TABLE IF EXISTS user_info");
        db.execSQL("DROP TABLE IF EXISTS page");
        db.execSQL("DROP TABLE IF EXISTS session");
        onCreate(db);
    }

    // that app's user infos, oldest first
    public List<UserInfoBean> getUserInfos(String appId) {
        return userInfos("app_id = ?", new String[]{appId});
    }

    /**
     * Rows come back ordered by _id, oldest insert first; the cursor is closed even when
     * getColumnIndexOrThrow throws for a missing column.
     */
    private List<UserInfoBean> userInfos(String where, String[] args) {
        List<UserInfoBean> list = new ArrayList<UserInfoBean>();
        Cursor cursor = getReadableDatabase().query("user_info", null, where, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                UserInfoBean bean = new UserInfoBean();
                bean.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                bean.appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
                bean.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                bean.recordTime = cursor.getLong(cursor.getColumnIndexOrThrow("record_time"));
                bean.reportTime = cursor.getLong(cursor.getColumnIndexOrThrow("report_time"));
                bean.appVersion = cursor.getString(cursor.getColumnIndexOrThrow("version"));
                list.add(bean);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // a new user info of that type, now, stored after delayMs
    public void recordUserInfo(int type, boolean report, long delayMs) {
        AppInfo appInfo = AppInfo.getInstance();
        UserInfoBean bean = new UserInfoBean();
        bean.type = type;
        // The record time is taken now, not when the delayed task runs; with delayMs 500 the row
        // is stored half a second later but keeps this time.
        bean.recordTime = System.currentTimeMillis();
        bean.appVersion = appInfo.versionName;
        bean.appId = appInfo.appId;
        // With report true the task reports all pending rows right after this insert.
        TaskRunner.getInstance().post(new SaveAndReportTask(bean, report), delayMs);
    }

    // the next report, after the report interval
    public void scheduleReport() {
        // Runs once; a later report needs another call or another user info recorded with report
        // true.
        TaskRunner.getInstance().post(new SaveAndReportTask(null, true), AppSessionTracker.reportIntervalMs);
    }

    /**
     * Sends the user infos not yet reported in one POST to the report URL of the manifest. On HTTP
     * 200 each gets its report time; on a failure they wait for the next report.
     */
    public void report() {
        // Picks every row never marked as reported, including rows whose earlier report failed.
        List<UserInfoBean> pending = userInfos("report_time <= 0", null);
        // With nothing pending no connection is made.
        if (pending.isEmpty()) {
            return;
        }
        try {
            JSONArray records = new JSONArray();
            for (UserInfoBean bean : pending) {
                records.put(new JSONObject().put("type", bean.type).put("time", bean.recordTime)
                        .put("version", bean.appVersion).put("appId", bean.appId));
            }
            // If the meta-data or the REPORT_URL entry is absent, this lookup or new URL throws,
            // the catch below logs it and the rows stay pending.
            String url = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("REPORT_URL");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            // The body is a JSON array holding one object of type, time, version and appId per
            // row.
            out.write(records.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any code other than 200 leaves all rows pending for the next report.
            if (code != 200) {
                TrackerLog.warn("[report] user infos not reported, HTTP %d", code);
                return;
            }
            // Only the rows read before the POST are marked, all with the same time, so a row
            // stored meanwhile stays pending.
            ContentValues values = new ContentValues();
            values.put("report_time", System.currentTimeMillis());
            for (UserInfoBean bean : pending) {
                getWritableDatabase().update("user_info", values, "_id = ?",
                        new String[]{String.valueOf(bean.rowId)});
            }
            TrackerLog.info("[report] %d user infos reported", pending.size());
        } catch (Exception e) {
            TrackerLog.warn("[report] user infos not reported: %s", e);
        }
    }

    public byte[] getSessionId() {
        return currentSessionId;
    }

    public void setSessionId(byte[] id) {
        currentSessionId = id;
    }

    // a new session id becomes current; the pages stored so far are returned
    public List<PageBean> startNewSession() {
        currentSessionId = UUID.randomUUID().toString().getBytes();
        // No filter: pages of every session come back, oldest row first, and nothing is deleted
        // here.
        return pages(null, null, "_id", null);
    }

    public int countPages() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "page");
    }

    public int countPages(int state) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "page", "state = ?",
                new String[]{String.valueOf(state)});
    }

    public void deletePages() {
        getWritableDatabase().delete("page", null, null);
    }

    // the newest page that matches the arguments that are not null
    public PageBean findPage(String name, String sessionId, String previousSessionId) {
        String[] columns = {"name", "session", "previous"};
        String[] values = {name, sessionId, previousSessionId};
        // Starting from "1" lets each given argument be appended with AND; with all three null the
        // clause is just 1 and the newest page of any kind is returned, as LaunchTest uses.
        StringBuilder where = new StringBuilder("1");
        List<String> args = new ArrayList<String>();
        for (int k = 0; k < columns.length; k++) {
            if (values[k] != null) {
                where.append(" AND ").append(columns[k]).append(" = ?");
                args.add(values[k]);
            }
        }
        return newest(where.toString(), args.toArray(new String[0]));
    }

    // the newest page of that name whose state lies between the two
    public PageBean findPage(String name, int fromState, int toState) {
        // BETWEEN is inclusive, so findPage(name, 1, 2) matches both paused and resumed pages.
        return newest("name = ? AND state BETWEEN ? AND ?",
                new String[]{name, String.valueOf(fromState), String.valueOf(toState)});
    }

    private PageBean newest(String where, String[] args) {
        // Sorted by _id descending and limited to one row, so the newest insert wins, not the
        // latest resume time.
        List<PageBean> pages = pages(where, args, "_id DESC", "1");
        return pages.isEmpty() ? null : pages.get(0);
    }

    private List<PageBean> pages(String where, String[] args, String order, String limit) {
        List<PageBean> list = new ArrayList<PageBean>();
        Cursor cursor = getReadableDatabase().query("page", null, where, args, null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                PageBean page = new PageBean();
                page.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                page.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                page.pid = cursor.getInt(cursor.getColumnIndexOrThrow("pid"));
                page.overflow = cursor.getInt(cursor.getColumnIndexOrThrow("overflow"));
                page.sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session")).getBytes();
                page.previousSessionId = cursor.getString(cursor.getColumnIndexOrThrow("previous"));
                page.resumeTime = cursor.getLong(cursor.getColumnIndexOrThrow("resume_time"));
                page.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("end_time"));
                page.timeSpent = cursor.getLong(cursor.getColumnIndexOrThrow("spent"));
                page.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                list.add(page);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void addPage(PageBean page) {
        ContentValues values = new ContentValues();
        values.put("name", page.name);
        values.put("pid", page.pid);
        values.put("overflow", page.overflow);
        values.put("session", new String(page.sessionId));
        values.put("previous", page.previousSessionId);
        values.put("resume_time", page.resumeTime);
        values.put("end_time", page.endTime);
        values.put("spent", page.timeSpent);
        values.put("state", page.state);
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that becomes
        // rowId, so later updates by this id match no row.
        page.rowId = getWritableDatabase().insert("page", null, values);
    }

    // Saves a page that is still resumed. The timer thread may hold an old copy: a closed page
    // stays as it is, and a named page is not given back its "_U".
    public void updatePage(PageBean page) {
        ContentValues values = new ContentValues();
        values.put("name", page.name);
        values.put("resume_time", page.resumeTime);
        values.put("spent", page.timeSpent);
        // A copy named "_U" matches only a row still named "_U", while a copy named after its
        // activity may update its own row or rename a "_U" row; state and end_time are never
        // changed here.
        getWritableDatabase().update("page", values, "_id = ? AND state = 2 AND (name = ? OR name = '_U')",
                new String[]{String.valueOf(page.rowId), page.name});
    }

    // closes the page with that state: 1 ends now, 5 at its last known time
    public void closePage(int state, String name, PageBean page) {
        page.state = state;
        // State 5 trusts the last stored time, since the process is gone; e.g. resumeTime 1000 and
        // timeSpent 400 give endTime 1400. Any other state ends now.
        page.endTime = state == 5 ? page.resumeTime + page.timeSpent : System.currentTimeMillis();
        // For state 5 this gives back the same spent time; for state 1 it is now minus the resume
        // time.
        page.timeSpent = page.endTime - page.resumeTime;
        // A null name keeps the page's current name, which may be "_U".
        if (name != null) {
            page.name = name;
        }
        ContentValues values = new ContentValues();
        values.put("name", page.name);
        values.put("state", page.state);
        values.put("end_time", page.endTime);
        values.put("spent", page.timeSpent);
        // Unlike updatePage, this update has no state condition, so an already closed page is
        // closed again with the new values.
        getWritableDatabase().update("page", values, "_id = ?", new String[]{String.valueOf(page.rowId)});
    }

    public void addSession(SessionBean session) {
        ContentValues values = new ContentValues();
        values.put("session_id", session.id);
        values.put("cause", session.cause);
        values.put("start_time", session.startTime);
        values.put("end_time", session.endTime);
        values.put("page_count", session.pageCount);
        values.put("spent", session.timeSpent);
        // Stored as one comma-joined string, e.g. Main,Settings.
        values.put("pages", TextUtils.join(",", session.pageNames));
        getWritableDatabase().insert("session", null, values);
    }

    // hands the page on to the page timer, starting it when none runs
    public synchronized void updateTimerPage(boolean active, String name) {
        if (pageTimer == null || !pageTimer.isAlive()) {
            pageTimer = new AppSessionTracker().new PageTimerThread();
            pageTimer.setDaemon(true);
            pageTimer.start();
        }
        pageTimer.updatePage(active, name);
    }

    /**
     * Runs on the TaskRunner thread: stores the user info if there is one, then reports if asked,
     * so that report always sees the row just inserted.
     */
    class SaveAndReportTask implements Runnable {
        private final UserInfoBean bean;
        private final boolean report;

        SaveAndReportTask(UserInfoBean userInfo, boolean reportNow) {
            bean = userInfo;
            report = reportNow;
        }

        @Override
        public void run() {
            if (bean != null) {
                ContentValues values = new ContentValues();
                values.put("app_id", bean.appId);
                values.put("type", bean.type);
                values.put("record_time", bean.recordTime);
                // A new bean's reportTime is 0, so the row counts as pending.
                values.put("report_time", bean.reportTime);
                values.put("version", bean.appVersion);
                bean.rowId = getWritableDatabase().insert("user_info", null, values);
            }
            if (report) {
                report();
            }
        }
    }
}
