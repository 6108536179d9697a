package co.mivetra.boot.cache.type;

/**
 * @Desc 用于定义缓存的引擎
 */
public enum CacheEngine {

    /** Redis */
    redis,
    /** Caffeine */
    caffeine,
    /**
     * Each CacheService reports one of these values, which serves as its lookup key.
     */
    ;
}
