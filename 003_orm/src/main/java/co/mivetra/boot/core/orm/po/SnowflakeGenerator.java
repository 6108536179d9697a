/*
 * Hibernate identifier generator that hands out snowflake IDs from one lazily built IdWorker
 * shared across the JVM. Both generate and the static nextId go through getIdWorker. On first use,
 * getIdWorker reads the worker and datacenter IDs from the Spring environment, so the Spring
 * context must be running before the first ID is needed.
 */
package co.mivetra.boot.core.orm.po;

import co.mivetra.boot.common.spring.SpringContext;
import co.mivetra.boot.common.tools.IdWorker;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * 雪花ID生成器
 */
public class SnowflakeGenerator implements IdentifierGenerator {
    public static final String TYPE = "co.mivetra.boot.core.orm.po.SnowflakeGenerator";
    private static IdWorker idWorker = null;

    @Override
    public Serializable generate(SharedSessionContractImplementor sharedSessionContractImplementor, Object object) throws HibernateException {
        return nextId();
    }

    /**
     * Synchronized so that concurrent first calls build only one IdWorker. Missing properties
     * default to 0, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    public static synchronized IdWorker getIdWorker() {
        if (idWorker == null) {
            String workId = SpringContext.env().getProperty("ajavaer.snowflake.worker-id", "0");
            String datacenterId = SpringContext.env().getProperty("ajavaer.snowflake.datacenter-id", "0");
            idWorker = new IdWorker(Integer.parseInt(workId), Integer.parseInt(datacenterId));
        }
        return idWorker;
    }

    public static Long nextId() {
        return getIdWorker().nextId();
    }
}
