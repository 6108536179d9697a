/*
 * Runs native SQL and JPA criteria queries through the EntityManagerFactory that a subclass
 * injects via setEntityManagerFactory, so emf must be set before any other call. Each
 * self-contained call opens a new EntityManager and closes it in finally. txBegin, txCommit and
 * txRollBack let a caller keep one manager and transaction across several executeUpdateWithoutTx
 * calls, which neither begin nor commit. The two createQuery overloads bind values either by
 * position from ?1 or by name from a Map, and the other methods route their parameters through
 * them.
 */
package co.mivetra.boot.core.orm.bin;

import co.mivetra.boot.common.tools.ObjectTools;
import co.mivetra.boot.core.orm.po.Po;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseRunSQL {

    private final Logger log = LoggerFactory.getLogger(BaseRunSQL.class);

    protected EntityManagerFactory emf;

    public abstract void setEntityManagerFactory(EntityManagerFactory emf);

    /**
     * Creates a manager whose transaction is already begun; the caller owns it and ends it with
     * txCommit or txRollBack, both of which close it.
     */
    public EntityManager txBegin() {

        EntityManager newEm = emf.createEntityManager();
        EntityTransaction newTx = newEm.getTransaction();
        newTx.begin();
        return newEm;
    }

    /**
     * A null manager is ignored. The manager is closed whether or not the commit succeeds.
     */
    public void txCommit(EntityManager entityManager) {
        if (entityManager != null) {
            try {
                entityManager.getTransaction().commit();
            } finally {
                entityManager.close();
            }
        }
    }

    /**
     * A null manager is ignored; otherwise the transaction is rolled back first and the manager
     * closed after.
     */
    public void txRollBack(EntityManager entityManager) {
        if (entityManager != null) {
            entityManager.getTransaction().rollback();
            entityManager.close();
        }
    }

    /**
     * Binds by position, so params[0] goes to ?1 and params[1] to ?2. A lone Map argument is
     * handed to the named overload, which is how callers pass new Object[]{map}. When
     * ObjectTools.isNotBlank rejects params, the query comes back unbound.
     */
    protected Query createQuery(EntityManager entityManager, String sql, Object... params) {

        Query query = entityManager.createNativeQuery(sql);

        if (ObjectTools.isNotBlank(params)) {

            if (params.length == 1 && params[0] instanceof Map) return createQuery(entityManager, sql, (Map) params[0]);

            for (int i = 0; i < params.length; i++) {
                query.setParameter(i + 1, params[i]);
            }
        }
        return query;
    }

    /**
     * Binds each entry by name but skips null values, so {id=5, name=null} binds only :id and
     * leaves :name unbound.
     */
    protected Query createQuery(EntityManager entityManager, String sql, Map<String, Object> params) {

        Query query = entityManager.createNativeQuery(sql);

        if (ObjectTools.isNotBlank(params)) {
            for (String o : params.keySet()) {
                if (params.get(o) == null) continue;
                query.setParameter(o, params.get(o));
            }
        }
        return query;
    }

    public <T> List<T> executeSQL(String sql, Class<T> clazz) {
        return executeSQL(sql, null, clazz);
    }

    /**
     * Lets the provider map rows onto clazz. Unlike createQuery, this binds null values as well,
     * and the manager is closed once the list is read.
     */
    public <T> List<T> executeSQL(String sql, Map<String, Object> parameters, Class<T> clazz) {

        EntityManager newEm = emf.createEntityManager();

        try {
            Query query = newEm.createNativeQuery(sql, clazz);

            if (parameters != null) {
                for (Map.Entry<String, Object> p : parameters.entrySet())
                    query.setParameter(p.getKey(), p.getValue());
            }

            return query.getResultList();

        } finally {
            newEm.close();
        }
    }

    /**
     * The empty map means no parameter is bound.
     */
    public List<?> executeSQL(String sql) {
        return executeSQL(sql, new HashMap<>());
    }

    public List<?> executeSQL(String sql, Map<String, Object> parameters) {

        EntityManager newEm = emf.createEntityManager();

        try {
            Query query = newEm.createNativeQuery(sql);

            // Both a null map and an empty map skip binding.
            if (parameters != null && parameters.size() > 0) {
                for (Map.Entry<String, Object> p : parameters.entrySet())
                    query.setParameter(p.getKey(), p.getValue());
            }

            return executeQuery(query);

        } finally {
            newEm.close();
        }
    }

    public List<?> executeSQL(CriteriaQuery<?> query) {

        EntityManager newEm = emf.createEntityManager();
        try {
            return executeQuery(newEm.createQuery(query));
        } finally {
            newEm.close();
        }
    }

    /**
     * getSingleResult throws the standard JPA exceptions when the query yields no row or more than
     * one.
     */
    public Object executeSQLSingleResult(String sql) {
        EntityManager newEm = emf.createEntityManager();
        try {
            return newEm.createNativeQuery(sql).getSingleResult();
        } finally {
            newEm.close();
        }
    }

    public List<?> executeQuery(Query query) {
        return query.getResultList();
    }

    private CriteriaBuilder getCriteriaBuilder() {
        return emf.createEntityManager().getCriteriaBuilder();
    }

    // 进行更新的操作
    private int executeUpdate(String sql, Object... params) {
        return executeUpdate(sql, (Object) params);
    }

    /**
     * A Map binds by name. An Object[] binds its elements by position, and any other value binds
     * as ?1. The statement runs and commits in its own transaction on a fresh manager, which is
     * rolled back if the update or the commit fails.
     */
    public int executeUpdate(String sql, Object params) {

        EntityManager newEm = emf.createEntityManager();

        try {
            if (log.isDebugEnabled()) log.debug("update sql:{},params:{}", sql, params);

            Query query;
            // The Map check comes first so that a map reaches named binding. Any value that is not
            // an array is wrapped as the single positional ?1.
            if (params instanceof Map) query = createQuery(newEm, sql, (Map<String, Object>) params);
            else query = createQuery(newEm, sql, params instanceof Object[] ? (Object[]) params : new Object[]{params});

            EntityTransaction newTx = newEm.getTransaction();
            newTx.begin();
            int count = query.executeUpdate();
            newTx.commit();

            return count;

        } finally {
            // Reached with an active transaction only if begin, executeUpdate or commit threw.
            // After a successful commit isActive is false, so nothing is rolled back.
            if (newEm.getTransaction().isActive()) newEm.getTransaction().rollback();
            newEm.close();
        }
    }

    /**
     * Runs on the caller's manager, such as one from txBegin, and leaves commit and rollback to
     * the caller.
     */
    public int executeUpdateWithoutTx(EntityManager entityManager, String sql, Object... params) {

        Query query = createQuery(entityManager, sql, params);

        return query.executeUpdate();
    }

    public int executeUpdateWithoutTx(EntityManager entityManager, String sql, Map<?, ?> params) {

        // Wrapping the map as the only element makes createQuery forward it to named binding.
        Query query = createQuery(entityManager, sql, new Object[]{params});

        return query.executeUpdate();
    }

    // 实体的动态更新,只update非null属性
    public abstract int dynamicUpdate(Po entity);
}
