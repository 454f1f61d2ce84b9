package com.tencent.bugly.crashreport.common.strategy;

public class StrategyBean {

    // session timeout, ms
    public long m = 30000L;
    // page limit
    public int s = 10;
    // report interval, ms
    public long t = 300000L;
}
