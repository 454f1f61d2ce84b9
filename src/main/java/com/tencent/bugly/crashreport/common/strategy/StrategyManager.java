/*
 * Holds one StrategyBean for the process; getStrategy returns the same object each time, so a
 * change to its fields is seen by every caller.
 */
package com.tencent.bugly.crashreport.common.strategy;

/**
 * The strategy manager: holds the strategy in force.
 */
public final class StrategyManager {

    private static final StrategyManager instance = new StrategyManager();
    private final StrategyBean strategy = new StrategyBean();

    public static StrategyManager getInstance() {
        return instance;
    }

    public StrategyBean getStrategy() {
        return strategy;
    }
}
