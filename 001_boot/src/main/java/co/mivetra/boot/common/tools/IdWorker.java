/*
 * Builds 64-bit, time-ordered IDs from the clock, a datacenter number and a worker number. Each
 * instance keeps the last timestamp and a per-millisecond counter. nextId is synchronized, so
 * concurrent callers on one instance never share a sequence value.
 */
package co.mivetra.boot.common.tools;

/**
 * 雪花ID：41位毫秒时间戳、5位数据中心、5位机器、12位序列
 */
public class IdWorker {

    private static final long EPOCH = 1577836800000L; // 2020-01-01 00:00:00 UTC
    /**
     * 31 is the largest value that fits in 5 bits, the width both ids get.
     */
    private static final long MAX_ID = 31L;
    /**
     * Keeps the low 12 bits, so the sequence wraps from 4095 to 0.
     */
    private static final long SEQUENCE_MASK = 4095L;

    private final long workerId;
    private final long datacenterId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public IdWorker(long workerId, long datacenterId) {
        if (workerId < 0 || workerId > MAX_ID || datacenterId < 0 || datacenterId > MAX_ID) {
            throw new IllegalArgumentException("workerId和datacenterId须在0到" + MAX_ID + "之间");
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        if (timestamp < lastTimestamp) {
            throw new IllegalStateException("时钟回拨，拒绝生成ID");
        }
        if (timestamp == lastTimestamp) {
            // At sequence 4095, (4095 + 1) & 4095 gives 0, which starts the wait below.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // 同一毫秒内序列用完，等到下一毫秒
            while (sequence == 0 && timestamp <= lastTimestamp) {
                timestamp = System.currentTimeMillis();
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // Example: 1 ms after EPOCH, with datacenter 1, worker 2 and sequence 3, the parts give
        // 4194304 | 131072 | 8192 | 3 = 4333571.
        return ((timestamp - EPOCH) << 22) | (datacenterId << 17) | (workerId << 12) | sequence;
    }
}
