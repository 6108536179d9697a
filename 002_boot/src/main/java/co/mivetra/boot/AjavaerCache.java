/*
 * Looks up the cache service for an engine from a static map that is filled from the Spring
 * context's CacheService beans on the first synchronized engine() call. redis() and caffeine()
 * both go through engine().
 */
package co.mivetra.boot;

import co.mivetra.boot.cache.service.CacheService;
import co.mivetra.boot.cache.type.CacheEngine;
import co.mivetra.boot.common.spring.SpringContext;

import java.util.HashMap;
import java.util.Map;

/**
 * @Desc 简单封装，按缓存引擎获取对应的缓存服务
 */
public class AjavaerCache {

    public static final AjavaerCache ME = new AjavaerCache();

    private static final Map<CacheEngine, CacheService> ENGINES = new HashMap<>();

    public void init() {
        Map<String, CacheService> beansOfType = SpringContext.getBeansOfType(CacheService.class);
        beansOfType.forEach((k, v) -> {
            // Beans reporting the same engine overwrite each other, so one service per engine is
            // kept.
            ENGINES.put(v.getCacheEngine(), v);
        });
    }

    public static CacheService redis() {
        return engine(CacheEngine.redis);
    }

    public static CacheService caffeine() {
        return engine(CacheEngine.caffeine);
    }

    public static synchronized CacheService engine(CacheEngine engine) {
        if (ENGINES.isEmpty()) {
            ME.init();
        }
        // Returns null when no bean reports the engine.
        return ENGINES.get(engine);
    }
}
