/*
 * Describes one resumed activity as a page row: create fills in the name, this process id, the
 * resume time and the resumed state, and SessionStore then stores it, updates its time and closes
 * it.
 */
package com.tencent.bugly.crashreport.biz;

import android.content.Context;
import android.os.Process;

/**
 * One page: an activity that the user resumed.
 */
public class PageBean {

    public long rowId;
    // "_U" when not known
    public String name;
    public int pid;
    // 1 on the first page of a session begun for too many pages
    public int overflow;
    /**
     * Stored as text by SessionStore, which turns it into a String and back with the platform
     * charset.
     */
    public byte[] sessionId;
    // the id of the session that it follows
    public String previousSessionId;
    public long resumeTime;
    // -1 while open
    public long endTime = -1L;
    // ms
    public long timeSpent;
    // 2 resumed, 1 paused, 5 closed because its process is gone
    public int state;

    /**
     * A resumed page of this process, now.
     */
    public static PageBean create(Context context, String name) {
        PageBean page = new PageBean();
        page.name = name == null ? "_U" : name;
        page.pid = Process.myPid();
        page.resumeTime = System.currentTimeMillis();
        page.state = 2;
        return page;
    }

    /**
     * Still resumed.
     */
    public boolean isResumed() {
        return state == 2;
    }
}
