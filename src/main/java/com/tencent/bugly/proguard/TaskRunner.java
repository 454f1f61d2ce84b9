/*
 * Queues tasks on a scheduled executor with a single daemon thread named session-tracker, so no
 * two tasks ever run at once and the thread does not keep the process alive.
 */
package com.tencent.bugly.proguard;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on one background daemon thread, each after its delay, in order.
 */
public final class TaskRunner {

    private static final TaskRunner instance = new TaskRunner();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable task) {
                    Thread thread = new Thread(task, "session-tracker");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public static TaskRunner getInstance() {
        return instance;
    }

    public void post(Runnable task, long delayMs) {
        // Tasks due at the same time run in posting order; an exception in a task is kept in the
        // returned future, which is dropped here, so it goes unseen.
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
