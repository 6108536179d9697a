package co.mivetra.boot.cache.service.impl;

import co.mivetra.boot.cache.service.CacheService;
import co.mivetra.boot.cache.type.CacheEngine;
import co.mivetra.boot.cache.type.CacheKey;
import co.mivetra.boot.common.tools.ThreadPoolTools;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @Desc Caffeine缓存引擎实现，加了数据过期策略
 */
@Service
public class CaffeineCacheServiceImpl implements CacheService {

    private final Logger log = LoggerFactory.getLogger(CaffeineCacheServiceImpl.class);

    // 缓存对象
    private final Cache<String, Object> cache = Caffeine.newBuilder().build();
    // 线程池声明
    private final ScheduledThreadPoolExecutor threadPoolExecutor = ThreadPoolTools.newScheduledThreadPool(1, "caffeine-cache", true);
    // 延时队列声明
    private final DelayQueue<CacheKey> delayQueue = new DelayQueue<>();

    /**
     * One background task blocks on the delay queue and invalidates each key once its delay has
     * passed. Any exception or an interrupt ends the loop, and after that no further expiry takes
     * place.
     */
    public CaffeineCacheServiceImpl() {
        threadPoolExecutor.execute(() -> {
            try {
                while (!Thread.interrupted()) {
                    CacheKey cacheItem = delayQueue.take();
                    cache.invalidate(cacheItem.getKey());
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        });
    }

    @Override
    public void put(String key, Object value, long expire, TimeUnit timeUnit) {
        cache.put(key, value);
        // Removals scheduled by earlier puts of the key are cancelled. A negative expire stores
        // the value with no removal scheduled. Zero schedules an immediate removal, because
        // CacheKey leaves removeTime at 0.
        delayQueue.removeIf(item -> item.getKey().equals(key));
        if (expire >= 0) {
            delayQueue.add(new CacheKey(key, expire, timeUnit));
        }
    }

    @Override
    public void put(String key, Object value) {
        this.put(key, value, -1, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key) {
        return (T)cache.getIfPresent(key);
    }

    @Override
    public void expire(String key, long expire, TimeUnit timeUnit) {
        // Earlier scheduled removals for the key are replaced by this one.
        if (expire >= 0) {
            delayQueue.removeIf(item -> item.getKey().equals(key));
            delayQueue.add(new CacheKey(key, expire, timeUnit));
        }
    }

    @Override
    public long increment(String key, long count) {
        // An absent key gets a counter at 0 atomically, so concurrent first increments all count.
        // For example, increment("a", 5) on an absent key returns 5.
        Object value = cache.get(key, k -> new AtomicLong());
        // A non-AtomicLong value is replaced by a counter starting at count.
        if (!(value instanceof AtomicLong)) {
            cache.put(key, new AtomicLong(count));
            return count;
        }
        return ((AtomicLong) value).addAndGet(count);

    }

    @Override
    public boolean exists(String key) {
        return cache.getIfPresent(key) != null;
    }

    @Override
    public void delete(String key) {
        cache.invalidate(key);
    }

    @Override
    public Set<String> keys(String keyPrefix) {
        // Returns the keys that start with keyPrefix, as a copy.
        return cache.asMap().keySet().stream().filter(key -> key.startsWith(keyPrefix)).collect(Collectors.toSet());
    }

    @Override
    public CacheEngine getCacheEngine() {
        return CacheEngine.caffeine;
    }
}
