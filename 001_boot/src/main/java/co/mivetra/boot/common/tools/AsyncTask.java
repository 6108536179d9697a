/*
 * Runs a function on a shared daemon thread pool while the caller blocks until it finishes. Failed
 * attempts are retried a set number of times, and the first successful result is returned.
 */
package co.mivetra.boot.common.tools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncTask {

    public static final AsyncTask ME = new AsyncTask();

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private ExecutorService executor;

    private AsyncTask() {
    }

    /**
     * Defaults to three attempts.
     */
    public <T, R> R execute(T t, Function<T, R> handler) {
        int totalCount = 3;
        return execute(t, totalCount, handler);
    }

    public <T, R> R execute(T t, int totalRetryCount, Function<T, R> handler) {
        // The pool is created once, lazily, under the instance lock, so concurrent first calls do
        // not build two pools.
        synchronized (this) {
            if (executor == null) {
                executor = new ScheduledThreadPoolExecutor(20,
                        new BasicThreadFactory.Builder().namingPattern("async-pool-%d").daemon(true).build());
            }
        }
        CountDownLatch downLatch = new CountDownLatch(1);
        AtomicInteger retryCount = new AtomicInteger(totalRetryCount);
        Map<String, R> data = new HashMap<>();
        executor.execute(() -> {
            try {
                // Each exception from the handler uses up one attempt; if all 3 of 3 attempts
                // fail, the loop exits and the caller gets null.
                while (retryCount.get() > 0) {
                    try {
                        data.put("result", handler.apply(t));
                        return;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        retryCount.getAndAdd(-1);
                        logger.debug("重试第" + (totalRetryCount - retryCount.get()) + "次");
                    }
                }
            } finally {
                // Counting down in finally releases the waiting caller whether the task succeeded,
                // ran out of attempts or threw an Error.
                downLatch.countDown();
            }
        });
        try {
            downLatch.await();
            return data.get("result");
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns null, without cancelling the task that is
            // still running.
            Thread.currentThread().interrupt();
            return null;
        }
    }

}
