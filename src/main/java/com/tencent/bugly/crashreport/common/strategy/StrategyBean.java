/*
 * Defaults: a 30 s session timeout, 10 pages and a 5 min report interval.
 */
package com.tencent.bugly.crashreport.common.strategy;

public class StrategyBean {

    public long sessionTimeoutMs = 30000L;
    public int pageLimit = 10;
    public long reportIntervalMs = 300000L;
}
