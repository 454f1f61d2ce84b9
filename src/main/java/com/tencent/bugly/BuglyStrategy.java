/*
 * Holds the options read when AppSessionTracker.init is called: whether user infos are recorded,
 * whether a launch is recorded at most once a day, an activity whose start alone counts as a
 * return, and a delay in ms before the launch is recorded. Each setter returns the same object, so
 * calls chain, as in new BuglyStrategy().setAppReportDelay(200).
 */
package com.tencent.bugly;

/**
 * The settings that an app hands to {@code AppSessionTracker.init}.
 */
public class BuglyStrategy {

    private boolean enableUserInfo = true;
    private boolean recordUserInfoOnceADay = false;
    private Class<?> userInfoActivity = null;
    private long appReportDelay = 0L;

    public boolean isEnableUserInfo() {
        return enableUserInfo;
    }

    public BuglyStrategy setEnableUserInfo(boolean enable) {
        enableUserInfo = enable;
        return this;
    }

    public boolean recordUserInfoOnceADay() {
        return recordUserInfoOnceADay;
    }

    public BuglyStrategy setRecordUserInfoOnceADay(boolean onceADay) {
        recordUserInfoOnceADay = onceADay;
        return this;
    }

    public Class<?> getUserInfoActivity() {
        return userInfoActivity;
    }

    public BuglyStrategy setUserInfoActivity(Class<?> activity) {
        userInfoActivity = activity;
        return this;
    }

    public long getAppReportDelay() {
        return appReportDelay;
    }

    public BuglyStrategy setAppReportDelay(long delayMs) {
        appReportDelay = delayMs;
        return this;
    }
}
