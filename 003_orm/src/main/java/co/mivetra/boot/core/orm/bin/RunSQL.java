/*
 * A Spring repository that adds entity-aware helpers on top of the native SQL runner, using
 * Hibernate metadata. loadFieldMapping walks every entity persister to record table, column and
 * property names in entityMapping. It then scans the Spring Boot scan packages for @EntityRef
 * classes and records each one against its target in entityRef. dynamicUpdate uses these maps to
 * build an UPDATE of non-null mapped properties. executeObject and toMapResult use them to rename
 * result columns to property names. Every method that depends on mappings loads them on first use,
 * checking the volatile mappingLoaded flag.
 */
package co.mivetra.boot.core.orm.bin;

import co.mivetra.boot.common.exception.AjavaerException;
import co.mivetra.boot.common.spring.SpringBootInfo;
import co.mivetra.boot.common.tools.AnnotationTools;
import co.mivetra.boot.common.tools.JsonTools;
import co.mivetra.boot.common.tools.ObjectTools;
import co.mivetra.boot.common.tools.ReflectTools;
import co.mivetra.boot.common.tools.StringTools;
import co.mivetra.boot.core.orm.annotation.EntityRef;
import co.mivetra.boot.core.orm.po.Po;

import java.lang.annotation.Annotation;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;
import javax.persistence.Query;

import org.hibernate.SessionFactory;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.persister.walking.spi.AttributeDefinition;
import org.hibernate.query.internal.NativeQueryImpl;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Repository;

@Repository
public class RunSQL extends BaseRunSQL {

    private final Logger log = LoggerFactory.getLogger(RunSQL.class);

    /**
     * Keyed by entity class; only loadFieldMapping writes here, and nothing removes entries.
     */
    private final Map<Class<?>, EntityMapping> entityMapping;
    private final Map<Class<?>, Class<?>> entityRef;// po关联类映射
    // 映射全部加载完成后才置为true，加载中的映射不会被当作已加载
    private volatile boolean mappingLoaded;

    public RunSQL() {
        this.entityMapping = new ConcurrentHashMap<>();
        this.entityRef = new ConcurrentHashMap<>();
    }

    @Override
    @PersistenceUnit
    public void setEntityManagerFactory(EntityManagerFactory emf) {
        this.emf = emf;
    }

    /**
     * Mappings are loaded lazily here too, the same way as in executeObject.
     */
    @Override
    public int dynamicUpdate(Po entity) {

        // The check is not synchronized, so two threads may both call the loader; it then runs
        // twice and the second run overwrites the same entries.
        if (!mappingLoaded) {
            loadFieldMapping();
        }
        // Looked up by the entity's exact runtime class.
        EntityMapping mapping = entityMapping.get(entity.getClass());

        Map<String, Object> map = ReflectTools.toMap(entity);

        // 实体属性映射的字段名称
        Map<String, String> fieldMapping = mapping.getField2ColumnMapping();

        StringBuilder sqlBuilder = new StringBuilder().append("update ").append(mapping.getTableName()).append(" ");
        StringBuilder setBuilder = new StringBuilder("set ");
        Map<String, Object> params = new HashMap<>();

        // For each property other than id, updateAt is always set to the current time, even when
        // it is null. Any other property is set only when it is non-null and has a column. For
        // example, {id=7, name="a", age=null} with name mapped to c_name gives "set c_name=:name,"
        // plus the updateAt pair.
        Objects.requireNonNull(map).forEach((field, value) -> {
            if (!field.equals("id")) {
                if (field.equals("updateAt")) {
                    setBuilder.append(fieldMapping.get(field)).append("=").append(":").append(field).append(",");
                    params.put(field, LocalDateTime.now());
                }else if (value != null && fieldMapping.containsKey(field)) {
                    setBuilder.append(fieldMapping.get(field)).append("=").append(":").append(field).append(",");
                    params.put(field, value);
                }
            }
        });

        // The id is always bound from the entity's own id property and becomes the WHERE key.
        params.put("id", map.get("id"));
        // throw exception if not have field mapping to update
        String setSql = setBuilder.substring("set ".length());
        if (StringTools.isBlank(setSql)) {
            throw AjavaerException.of("没有要更新的属性");
        }

        // Appends setBuilder without its last character, which removes the trailing comma.
        String sql = sqlBuilder.append(setBuilder.toString(), 0, setBuilder.length() - 1).append(" where id=:id").toString();

        // The Map overload binds these by name and commits in its own transaction.
        return executeUpdate(sql, params);
    }

    public List<Map<String, Object>> executeMap(SqlParams params) {
        return executeMap(params.getSql(), params.getParams());
    }

    /**
     * The empty array leaves the query unbound.
     */
    public List<Map<String, Object>> executeMap(String sql) {
        return executeMap(sql, new Object[0]);
    }

    public List<Map<String, Object>> executeMap(String sql, Map<String, Object> params) {
        // Wrapping the map as the sole element routes it to named binding in createQuery.
        return executeMap(sql, new Object[]{params});
    }

    public List<Map<String, Object>> executeMap(String sql, Object... params) {

        EntityManager newEm = emf.createEntityManager();
        try {
            if (log.isDebugEnabled()) {
                log.debug("Params:{}", JsonTools.beanToJson(params));
            }

            Query query = createQuery(newEm, sql, params);

            // The unwrap requires Hibernate as the JPA provider; ALIAS_TO_ENTITY_MAP turns each
            // row into a map keyed by column alias.
            NativeQueryImpl nativeQuery = query.unwrap(NativeQueryImpl.class);
            nativeQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            return query.getResultList();

        } catch (Exception e) {
            // The query is logged and then rethrown, so the caller still receives the original
            // exception.
            log.error("[RunSQL] error,execute sql:\n{},params:\n{}", sql, JsonTools.beanToJson(params));
            throw e;
        } finally {
            newEm.close();
        }
    }


    public <T> List<T> executeObject(String sql, Class<T> clazz) {
        return executeObject(sql, clazz, new Object[0]);
    }

    public <T> List<T> executeObject(SqlParams params, Class<T> clazz) {
        return executeObject(params.getSql(), clazz, params.getParams());
    }

    public <T> List<T> executeObject(String sql, Class<T> clazz, Object... params) {

        if (!mappingLoaded) {
            loadFieldMapping();
        }

        if (log.isDebugEnabled()) {
            log.debug("Class:{}, Params:{}", clazz.getSimpleName(), JsonTools.beanToJson(params));
        }

        List<Map<String, Object>> mapResult = executeMap(sql, params);

        boolean containsKey = entityMapping.containsKey(clazz);
        if (containsKey || entityRef.containsKey(clazz)) {

            // An @EntityRef class borrows the column mapping of the entity named in its
            // annotation.
            Class<?> targetClass = containsKey ? clazz : entityRef.get(clazz);

            List<Map<String, Object>> transfer = new ArrayList<>();
            EntityMapping mapping = entityMapping.get(targetClass);
            mapResult.forEach(row -> {
                Map<String, Object> newKeyMap = new HashMap<>();
                row.forEach((k, v) -> {
                    // Columns without a mapping keep their key. With user_name mapped to userName,
                    // "user_name" becomes "userName" while an alias such as "cnt" stays "cnt".
                    String s = StringTools.nvl(mapping.getColumn2FieldMapping().get(k), k);
                    newKeyMap.put(s, v);
                });
                transfer.add(newKeyMap);
            });
            mapResult = transfer;
        }

        // JsonTools builds the result objects from the renamed keys, so those keys must match what
        // clazz expects from JSON.
        String json = JsonTools.beanToJson(mapResult);
        return JsonTools.jsonToList(json, clazz);
    }

    /**
     * 将map列表进行字段驼峰命名或转换po
     */
    protected List<Map<String, Object>> toMapResult(Class<?> clazz, List<Map<String, Object>> mapResult) {

        if (!mappingLoaded) {
            loadFieldMapping();
        }
        boolean containsKey = entityMapping.containsKey(clazz);

        List<Map<String, Object>> transfer = new ArrayList<>();

        if (containsKey || entityRef.containsKey(clazz)) {

            Class<?> targetClass = containsKey ? clazz : entityRef.get(clazz);
            EntityMapping mapping = entityMapping.get(targetClass);
            mapResult.forEach(row -> {
                Map<String, Object> newKeyMap = new HashMap<>();
                row.forEach((k, v) -> {
                    String s = StringTools.nvl(mapping.getColumn2FieldMapping().get(k), k);
                    newKeyMap.put(s, v);
                });
                transfer.add(newKeyMap);
            });
        }

        return ObjectTools.isNotBlank(transfer) ? transfer : mapResult;
    }

    /**
     * 执行sql，返回长整型，并关闭当前实体管理器，无需调用完成后txCommit
     */
    public Long executeSQLForCount(SqlParams para) {
        EntityManager newEm = emf.createEntityManager();
        try {
            Query query = createQuery(newEm, para.getSql(), para.getParams());
            List<?> resultList = query.getResultList();
            if (resultList.isEmpty()) {
                return 0L;
            }
            return Long.valueOf(resultList.get(0).toString());
        } finally {
            newEm.close();
        }
    }

    /**
     * Same as the SqlParams version; a lone Map among params is bound by name through createQuery.
     */
    public Long executeSQLForCount(String sql, Object... params) {
        EntityManager newEm = emf.createEntityManager();
        try {
            Query query = createQuery(newEm, sql, params);
            List<?> resultList = query.getResultList();
            if (resultList.isEmpty()) {
                return 0L;
            }
            return Long.valueOf(resultList.get(0).toString());
        } finally {
            newEm.close();
        }
    }

    /**
     * 执行sql带有一个返回结果。
     */
    public Object executeSingleObject(String sql, Map<?, ?> params) {

        EntityManager newEm = emf.createEntityManager();
        try {
            if (log.isDebugEnabled()) {
                log.debug("Params:{}", JsonTools.beanToJson(params));
            }
            Query query = createQuery(newEm, sql, new Object[]{params});
            return query.getSingleResult();

        } finally {
            newEm.close();
        }
    }

    // 加载字段映射，用于字段动态更新等操作的实现
    public synchronized void loadFieldMapping() {

        SessionFactoryImpl sessionFactory = (SessionFactoryImpl) emf.unwrap(SessionFactory.class).getMetamodel().getSessionFactory();
        Map<String, EntityPersister> persisterMap = sessionFactory.getMetamodel().entityPersisters();

        for (Map.Entry<String, EntityPersister> entity : persisterMap.entrySet()) {

            Class<?> targetClass = entity.getValue().getMappedClass(); // Po实体类
            // Any persister that is not a SingleTableEntityPersister makes this cast throw
            // ClassCastException.
            SingleTableEntityPersister persister = (SingleTableEntityPersister) entity.getValue();
            Iterable<AttributeDefinition> attributes = persister.getAttributes();

            EntityMapping entityMapping = new EntityMapping();
            entityMapping.setEntityClass(targetClass);
            entityMapping.setTableName(persister.getTableName());

            for (AttributeDefinition attr : attributes) {

                String propertyName = attr.getName();// 获取po实体属性名
                String[] columnName = persister.getPropertyColumnNames(propertyName);// 获取db字段名
                // Only the first column of each property is recorded, so a property spanning
                // several columns keeps just columnName[0].
                entityMapping.getColumn2FieldMapping().put(columnName[0], propertyName);
                entityMapping.getField2ColumnMapping().put(propertyName, columnName[0]);
                entityMapping.getField2FieldTypeMapping().put(propertyName, attr.getType().getName());
            }

            this.entityMapping.put(targetClass, entityMapping);
        }

        // 获取当前注解EntityRef的映射关系类
        Set<String> scanPackages = SpringBootInfo.ME.getScanPackages();

        // Passing false turns off the default filters, so only classes carrying EntityRef are
        // returned.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(EntityRef.class));

        scanPackages.forEach(pkg -> {
            Set<BeanDefinition> beanDefinitionSet = provider.findCandidateComponents(pkg);
            for (BeanDefinition beanDefinition : beanDefinitionSet) {
                String beanClassName = beanDefinition.getBeanClassName();
                try {

                    Class<?> entityRefBean = Class.forName(beanClassName);
                    Annotation entityRefInfo = AnnotationTools.findClassAnnotation(entityRefBean, EntityRef.class);
                    // When AnnotationTools finds no annotation, the class is left out of
                    // entityRef.
                    if (entityRefInfo != null) {
                        Class<?> targetBean = ((EntityRef) entityRefInfo).value();
                        this.entityRef.put(entityRefBean, targetBean);
                    }

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // Set last so that no thread sees true while the maps are only partly filled.
        mappingLoaded = true;
    }

    // 获取PO实体中指定属性的属性字段类型名称
    public String getPoFieldTypeName(Class<?> poClass, String fieldName) {

        if (!mappingLoaded) {
            loadFieldMapping();
        }

        if (this.entityMapping.containsKey(poClass) && this.entityMapping.get(poClass) != null) {

            if (this.entityMapping.get(poClass).getField2FieldTypeMapping().containsKey(fieldName))
                return this.entityMapping.get(poClass).getField2FieldTypeMapping().get(fieldName);
        }
        return "";
    }
}
