/*
 * One row of the user_info table; a reportTime above 0 marks a row already sent by
 * SessionStore.report.
 */
package com.tencent.bugly.crashreport.biz;

/**
 * One user info: an app launch (type 1) or a move to the background (type 2).
 */
public class UserInfoBean {

    public long rowId;
    public String appId;
    // 1 launch, 2 background
    public int type;
    public long recordTime;
    // 0 until reported
    public long reportTime;
    public String appVersion;
}
