package co.mivetra.boot.cache.service;

import co.mivetra.boot.cache.type.CacheEngine;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * @Desc 定义缓存引擎操作的基础方法
 */
public interface CacheService {

    /**
     * 添加并设置过期时间
     * @param key key
     * @param value value
     * @param expire 时间周期
     * @param timeUnit TimeUnit
     */
    void put(String key, Object value, long expire, TimeUnit timeUnit);

    /**
     * 添加
     * @param key key
     * @param value value
     */
    void put(String key, Object value);

    /**
     * 根据key获取值
     * @param key key
     * @param <T> 泛型
     * @return 值
     */
    <T> T get(String key);
    /**
     * 设置key的过期时间
     * @param key key
     * @param expire 时间周期
     * @param timeUnit TimeUnit
     */
    void expire(String key, long expire, TimeUnit timeUnit);

    /**
     * 当值是一个数字的时候，可以进行自身的数字增长，即常说的计数器
     * @param key key
     * @param count 增量值
     * @return 当前计数
     */
    long increment(String key, long count);

    /**
     * 判断key是否存在
     * @param key key
     * @return 是/否
     */
    boolean exists(String key);

    /**
     * 根据key删除数据
     * @param key key
     */
    void delete(String key);

    /**
     * 获取缓存引擎
     * @return 缓存引擎
     */
    CacheEngine getCacheEngine();

    /**
     * 直接获取所有的key
     * @param keyPrefix key前缀
     * @return key集合
     */
    Set<String> keys(String keyPrefix);
}
