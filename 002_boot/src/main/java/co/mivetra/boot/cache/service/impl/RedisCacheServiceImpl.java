/*
 * Keeps cache entries in Redis through a StringRedisTemplate. put serializes each value to JSON
 * text and get parses it back, so callers receive whatever JsonTools yields for Object.class, such
 * as an Integer for a stored 1. A positive expiry is set together with the write, and a null time
 * unit means seconds. Counters use Redis's own increment on the same string values, which get can
 * then parse as numbers.
 */
package co.mivetra.boot.cache.service.impl;

import co.mivetra.boot.cache.service.CacheService;
import co.mivetra.boot.cache.type.CacheEngine;
import co.mivetra.boot.common.tools.JsonTools;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * @Desc Redis缓存引擎实现，key为字符串，值以JSON保存，计数器与get读到的值一致
 */
@Service
public class RedisCacheServiceImpl implements CacheService {

    private final StringRedisTemplate redisTemplate;

    public RedisCacheServiceImpl(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void put(String key, Object value, long expire, TimeUnit timeUnit) {
        // expire不大于0时不设置过期时间
        if (expire > 0) {
            redisTemplate.opsForValue().set(key, JsonTools.beanToJson(value), expire, timeUnit == null ? TimeUnit.SECONDS : timeUnit);
        } else {
            redisTemplate.opsForValue().set(key, JsonTools.beanToJson(value));
        }
    }

    @Override
    public void put(String key, Object value) {
        // The -1 expiry takes the branch without a time limit, and in Redis that plain write also
        // drops any earlier limit on the key. An entry first put for one second and then put again
        // this way keeps its new value.
        this.put(key, value, -1, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key) {
        String value = redisTemplate.opsForValue().get(key);
        return value == null ? null : (T) JsonTools.jsonToBean(value, Object.class);
    }

    @Override
    public void expire(String key, long expire, TimeUnit timeUnit) {
        redisTemplate.expire(key, expire, timeUnit == null ? TimeUnit.SECONDS : timeUnit);
    }

    @Override
    public long increment(String key, long count) {
        // A missing key starts from zero, so increments of 5 return 5 and then 10, and an
        // increment of 0 reads the count without changing it.
        Long value = redisTemplate.opsForValue().increment(key, count);
        return value == null ? 0 : value;
    }

    @Override
    public boolean exists(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    @Override
    public void delete(String key) {
        redisTemplate.delete(key);
    }

    @Override
    public Set<String> keys(String keyPrefix) {
        return redisTemplate.keys(keyPrefix + "*");
    }

    @Override
    public CacheEngine getCacheEngine() {
        return CacheEngine.redis;
    }
}
