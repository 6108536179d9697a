/*
 * A cache key carrying an absolute removal time in epoch milliseconds, used as a DelayQueue
 * element. getDelay reports the time left until removeTime, and compareTo orders keys by
 * removeTime so the earliest removal is taken first. The three-argument constructor computes
 * removeTime once, so later setExpire or setTimeUnit calls do not move it.
 */
package co.mivetra.boot.cache.type;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * @Desc 缓存key的类定义
 */
public class CacheKey implements Delayed {

    /** 缓存 key */
    private String key;
    /** 过期时间 */
    private long expire;
    /** 时间单位 */
    private TimeUnit timeUnit;
    /** 移除时间 */
    private long removeTime;

    public CacheKey() {

    }

    public CacheKey(String key) {
        this.key = key;
        this.expire = -1;
        this.timeUnit = TimeUnit.SECONDS;
    }

    public CacheKey(String key, long expire, TimeUnit timeUnit) {
        this(key);
        this.expire = expire;
        this.timeUnit = timeUnit == null ? TimeUnit.SECONDS : timeUnit;
        // Only a positive expire sets removeTime. Zero or negative leaves it at 0, which is
        // already past, so such a key is due at once when queued. For example, expire 5 with
        // SECONDS gives the current time plus 5000 ms.
        if (this.expire > 0) {
            this.removeTime = System.currentTimeMillis() + this.timeUnit.toMillis(this.expire);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public long getExpire() {
        return expire;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    /**
     * 延迟时间
     * @param unit unit
     * @return long
     */
    @Override
    public long getDelay(TimeUnit unit) {
        if (unit == null) {
            unit = TimeUnit.SECONDS;
        }
        // The remaining milliseconds are converted to the requested unit, so the result is zero or
        // negative once removeTime has passed.
        return unit.convert(this.removeTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * compareTo
     * @param delayed o
     * @return int
     */
    @Override
    public int compareTo(Delayed delayed) {
        if (delayed==null){
            return 1;
        }
        if (delayed==this){
            return 0;
        }
        // Two CacheKeys are ordered by their removal time, so the key due first is taken first.
        // Other Delayed values compare by remaining delay.
        if (delayed instanceof CacheKey) {
            CacheKey other = (CacheKey)delayed;
            if (this.removeTime > other.removeTime) {
                return 1;
            } else if (this.removeTime == other.removeTime) {
                return 0;
            } else {
                return -1;
            }
        }

        long diff = this.getDelay(TimeUnit.MILLISECONDS) - delayed.getDelay(TimeUnit.MILLISECONDS);
        return (diff > 0) ? 1 : ((diff == 0) ? 0 : -1);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null){
            return false;
        }
        if (object instanceof CacheKey){
            // hashCode is the identity hash, so a CacheKey equals another only when their identity
            // hash codes match; two instances with the same key string are not equal by that
            // alone.
            return object.hashCode() == hashCode();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public long getRemoveTime() {
        return removeTime;
    }

    public void setRemoveTime(long removeTime) {
        this.removeTime = removeTime;
    }
}
