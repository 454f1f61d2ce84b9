/*
 * Sums a run of pages into one session row: create takes the pages in stored order, so the first
 * gives the start and the last the end, and SessionStore.addSession writes the result.
 */
package com.tencent.bugly.crashreport.biz;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A session: the pages from one start of the session to its end, summed up.
 */
public class SessionBean {

    public String id;
    public int cause;
    public long startTime;
    public long endTime;
    public int pageCount;
    public long timeSpent;
    public List<String> pageNames = new ArrayList<String>();

    /**
     * Null when there are no pages.
     */
    public static SessionBean create(String id, int cause, List<PageBean> pages) {
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        SessionBean session = new SessionBean();
        session.id = id;
        session.cause = cause;
        session.startTime = pages.get(0).resumeTime;
        // While the last page is still open its endTime is -1, and so is the session's end.
        session.endTime = pages.get(pages.size() - 1).endTime;
        session.pageCount = pages.size();
        for (PageBean page : pages) {
            session.timeSpent += page.timeSpent;
            // Only the first pageLimit names are kept, while pageCount and timeSpent cover all
            // pages; e.g. 12 pages with a limit of 10 keep 10 names.
            if (session.pageNames.size() < AppSessionTracker.pageLimit) {
                session.pageNames.add(page.name);
            }
        }
        return session;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, %d pages, %d ms, from %d to %d: %s",
                id, pageCount, timeSpent, startTime, endTime, pageNames);
    }
}
