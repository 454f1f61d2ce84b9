package com.tencent.bugly.crashreport.common.strategy;

/**
 * The strategy manager: holds the strategy in force.
 */
public final class a {

    private static final a instance = new a();
    private final StrategyBean strategy = new StrategyBean();

    public static a a() {
        return instance;
    }

    public StrategyBean c() {
        return strategy;
    }
}
