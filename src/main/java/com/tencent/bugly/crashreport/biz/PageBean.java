package com.tencent.bugly.crashreport.biz;

import android.content.Context;
import android.os.Process;

/**
 * One page: an activity that the user resumed.
 */
public class PageBean {

    public long rowId;
    // page name, "_U" when not known
    public String b_3;
    // process id
    public int c;
    // 1 on the first page of a session begun for too many pages
    public int d;
    // session id
    public byte[] e;
    // the id of the session that it follows
    public String f;
    // resume time
    public long g;
    // end time, -1 while open
    public long h = -1L;
    // time spent, ms
    public long i;
    // 2 resumed, 1 paused, 5 closed because its process is gone
    public int state;

    /**
     * A resumed page of this process, now.
     */
    public static PageBean a(Context context, String name) {
        PageBean page = new PageBean();
        page.b_3 = name == null ? "_U" : name;
        page.c = Process.myPid();
        page.g = System.currentTimeMillis();
        page.state = 2;
        return page;
    }

    /**
     * Still resumed.
     */
    public boolean a() {
        return state == 2;
    }
}
