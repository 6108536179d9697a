/*
 * Creates scheduled executors whose threads are named from a prefix and marked daemon or not.
 */
package co.mivetra.boot.common.tools;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class ThreadPoolTools {

    private ThreadPoolTools() {
    }

    public static ScheduledThreadPoolExecutor newScheduledThreadPool(int size, String namePrefix, boolean daemon) {
        // namingPattern fills %d with the factory's running thread count. Daemon threads do not
        // keep the JVM alive.
        return new ScheduledThreadPoolExecutor(size,
                new BasicThreadFactory.Builder().namingPattern(namePrefix + "-%d").daemon(daemon).build());
    }
}
