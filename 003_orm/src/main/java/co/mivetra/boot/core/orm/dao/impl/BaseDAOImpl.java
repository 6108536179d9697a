/*
 * Spring Data JPA repository base that adds logical deletion and FreeMarker SQL templates.
 * Entities implementing LogicDeletePo get del defaulted to false on save, are marked del=true
 * instead of removed on delete, and are filtered out of getById and findByIdIn. SQL templates come
 * from classpath files sqls/<class path>.sftl, one per entity in the metamodel. They are parsed
 * into per-class maps on first use or in afterPropertiesSet, which also look up RunSQL and
 * AjavaerConfig from the Spring context. In debug mode a changed file is parsed again before each
 * lookup. Batch save and update flush and clear the EntityManager every batch_size entities.
 */
package co.mivetra.boot.core.orm.dao.impl;

import co.mivetra.boot.common.exception.ApiException;
import co.mivetra.boot.common.exception.SQLTemplateException;
import co.mivetra.boot.common.spring.SpringContext;
import co.mivetra.boot.common.tools.ObjectTools;
import co.mivetra.boot.common.tools.StringTools;
import co.mivetra.boot.config.AjavaerConfig;
import co.mivetra.boot.core.orm.bin.RunSQL;
import co.mivetra.boot.core.orm.bin.TemplateBuilder;
import co.mivetra.boot.core.orm.dao.BaseDAO;
import co.mivetra.boot.core.orm.po.LogicDeletePo;
import co.mivetra.boot.core.orm.po.Po;
import co.mivetra.boot.core.orm.tools.FreemarkerTools;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

/**
 * extend SimpleJpaRepository<T, ID extends Serializable>
 * implement JpaRepository<T, ID>,org.springframework.data.repository.PagingAndSortingRepository<T, ID>,org.springframework.data.jpa.repository.JpaSpecificationExecutor<T>
 */
public class BaseDAOImpl<T, ID extends Serializable> extends SimpleJpaRepository<T, Serializable> implements BaseDAO<T, Serializable>, InitializingBean {
    private final Logger log = LoggerFactory.getLogger(BaseDAOImpl.class);

    private final EntityManager entityManager;
    private final Class<T> domainClass;

    /**
     * File and timestamp per entity class, recorded at load time and used by reloadIfPossible to
     * detect changes.
     */
    private final Map<Class<?>, Resource> sqlResources = new ConcurrentHashMap<>();
    private final Map<Class<?>, Long> lastModified = new ConcurrentHashMap<>();

    /**
     * Templates per entity class, keyed by the full id "<class name>.<template id>".
     */
    private final Map<Class<?>, Map<String, Template>> templateIdMap = new ConcurrentHashMap<>();

    /**
     * Created in initSqlTemplate; every template parsed by putTemplate is bound to it.
     */
    private Configuration configuration;

    /**
     * Null until initSqlTemplate runs, which is what the lazy-initialization checks test.
     */
    private RunSQL runSQL;
    private AjavaerConfig ajavaerConfig;

    public BaseDAOImpl(Class<T> domainClass, EntityManager em) {
        super(domainClass, em);
        this.entityManager = em;
        this.domainClass = domainClass;
    }

    public BaseDAOImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager em) {
        // Raw cast because the superclass is declared with Serializable as its id type.
        super((JpaEntityInformation) entityInformation, em);
        this.entityManager = em;
        this.domainClass = entityInformation.getJavaType();
    }

    @Override
    public Page<T> findAll(Specification<T> spec, Pageable pageable) {
        return super.findAll(spec, pageable);
    }

    @Override
    public T getById(Serializable id) {
        // A logically deleted row is found but then hidden, so callers cannot tell it apart from a
        // missing id.
        T one = findById(id).orElse(null);
        //逻辑删除 防止数据被拉取
        if (one instanceof LogicDeletePo && Boolean.TRUE.equals(((LogicDeletePo) one).getDel())) {
            return null;
        }
        return one;
    }

    @Override
    public List<T> findByIdIn(Collection<Serializable> ids) {
        List<T> allById = findAllById(ids);
        if (!allById.isEmpty()) {
            T t = allById.get(0);
            // Only the first element's type is checked; when it is a LogicDeletePo, every element
            // is cast and rows with del=true are dropped.
            if (t instanceof LogicDeletePo) {
                return allById.stream().filter(item -> !Boolean.TRUE.equals(((LogicDeletePo) item).getDel())).collect(Collectors.toList());
            }
        }
        return allById;
    }

    @Override
    public <S extends T> S save(S entity) {
        // Routed through defaultDel so a null del is stored as false.
        return super.save(defaultDel(entity));
    }

    //逻辑删除：del为空时置为false，保存、批量保存和批量更新共用
    private <S> S defaultDel(S entity) {
        if (entity instanceof LogicDeletePo) {
            Boolean del = ((LogicDeletePo) entity).getDel();
            if (del == null) {
                ((LogicDeletePo) entity).setDel(false);
            }
        }
        return entity;
    }

    @Override
    public int templateUpdate(String template, Map<?, ?> params) {
        // The same map both renders the template and supplies the bind parameters.
        String sql = templateSql(template, params);
        return runSQL.executeUpdate(sql, params);
    }

    @Override
    public int templateUpdate(EntityManager entityManager, String template, Map<?, ?> params) {
        String sql = templateSql(template, params);
        return runSQL.executeUpdateWithoutTx(entityManager, sql, params);
    }

    @Override
    public List<Map<String, Object>> templateQuery(String template, Map<?, ?> params) {
        String sql = templateSql(template, params);
        return runSQL.executeMap(sql, params);
    }

    @Override
    public List<T> templateQuery(String template, Map<?, ?> params, Class<T> clazz) {
        String sql = templateSql(template, params);
        return runSQL.executeObject(sql, clazz, params);
    }

    @Override
    public void delete(T entity) {
        if (entity instanceof LogicDeletePo) {
            ((LogicDeletePo) entity).setDel(true);
            // Logical deletion is an update through save, so the row stays in the table.
            save(entity);
        } else {
            super.delete(entity);
        }
    }

    @Override
    public int dynamicUpdate(T entity) {
        // Makes sure RunSQL is available even if afterPropertiesSet has not run; the entity must
        // be a Po or the cast throws ClassCastException.
        if (runSQL == null) {
            afterPropertiesSet();
        }
        return runSQL.dynamicUpdate((Po) entity);
    }

    @Override
    public void deleteAllInBatch() {
        // Bulk deletes would bypass logical deletion, so both are refused with ApiException.
        throw ApiException.of("禁止调用");
    }

    @Override
    public void deleteAll() {
        throw ApiException.of("禁止调用");
    }

    @Override
    public void deleteAll(Iterable<? extends T> entities) {
        if (ObjectTools.isBlank(entities)) {
            return;
        }
        // Each entity goes through delete, so logical deletion applies one by one.
        entities.forEach(this::delete);
    }

    @Override
    public TemplateBuilder templateBuilder(String template) {
        return new TemplateBuilder(getTemplate(template));
    }

    @Override
    public String templateSql(String template, Map<?, ?> params) {
        // Unlike TemplateBuilder, the result is only trimmed; semicolons are kept.
        return FreemarkerTools.processTemplate(getTemplate(template), params).trim();
    }

    @Override
    public String templateSql(String template) {
        // Renders with an empty model, so the template must not need any parameter.
        return templateSql(template, new HashMap());
    }

    private Template getTemplate(String templateName) {
        // Initialization runs when RunSQL is missing or when no template was loaded for this
        // domain class; it rescans every entity in the metamodel.
        if (runSQL == null || !templateIdMap.containsKey(domainClass)) {
            initSqlTemplate();
        }
        if (ajavaerConfig.getDebug()) {
            reloadIfPossible();
        }
        Map<String, Template> templateMap = templateIdMap.get(domainClass);
        // Looks up the full id, for example "findAll" on com.x.User becomes com.x.User.findAll. A
        // missing id or file ends in SQLTemplateException.
        Template template = templateMap == null ? null : templateMap.get(parseTemplateId(templateName));
        if (template == null) {
            throw new SQLTemplateException("template " + parseTemplateId(templateName) + " not found");
        }
        return template;
    }

    private String parseTemplateId(String id) {
        // Matches the keys built in loadTemplate, since getTypeName equals getName for non-array
        // classes.
        return domainClass.getName() + "." + id;
    }

    private void initSqlTemplate() {
        runSQL = SpringContext.getBean(RunSQL.class);
        ajavaerConfig = SpringContext.getBean(AjavaerConfig.class);
        // Any failure while reading or parsing a template file is logged and then stops the JVM
        // with System.exit(-1).
        configuration = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        try {
            Set<EntityType<?>> entities = entityManager.getMetamodel().getEntities();
            for (EntityType<?> entity : entities) {
                // Templates are loaded for every entity in the metamodel, not just this
                // repository's domain class.
                Resource resource = getResource(entity.getJavaType().getTypeName());
                if (resource != null && resource.exists()) {
                    sqlResources.put(entity.getJavaType(), resource);
                    lastModified.put(entity.getJavaType(), resource.lastModified());
                    loadTemplate(entity.getJavaType(), resource);
                }
            }
        } catch (Exception e) {
            log.error("read sql template error:" + e.getMessage(), e);
            System.exit(-1);
        }
    }

    private Resource getResource(String classTypeName) {
        String templateLocation = "classpath*:sqls/";
        String suffixPattern = ".sftl";
        // For example com.x.User maps to classpath*:sqls/com/x/User.sftl.
        return SpringContext.getResource(templateLocation
                + classTypeName.replaceAll("\\.", "/")
                + suffixPattern);
    }


    /**
     * Parses the file line by line: lines are trimmed, lines starting with -- are skipped, and a
     * line starting with ## closes the previous template and starts a new one. Text before the
     * first ## has no id, so putTemplate throws and loading fails.
     */
    private void loadTemplate(Class<?> clazz, Resource resource) throws Exception {
        if (resource == null || !resource.exists()) {
            return;
        }
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(resource.getInputStream(), StringTools.UTF8))) {
            String templateId = null;
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("--")) {
                    continue;
                }
                if (line.startsWith("##")) {
                    // Flushes the text gathered so far under the previous id, then empties the
                    // builder for the next block.
                    if (stringBuilder.length() > 0) {
                        putTemplate(templateId, stringBuilder, clazz);
                        stringBuilder.delete(0, stringBuilder.length());
                    }
                    // "## template01"    this is id,template01 by the end
                    // "## template02 //xxxxxx" abandon the comment after "//"
                    templateId = clazz.getTypeName() + "." + line.replaceAll("##", "").split("//")[0].trim();
                    continue;
                }
                stringBuilder.append(line).append("\n");
            }
            // The last template has no following ## line, so it is stored here.
            if (stringBuilder.length() > 0 && templateId != null) {
                putTemplate(templateId, stringBuilder, clazz);
            }
        } catch (Exception e) {
            log.error("Parse " + clazz.getName() + " SQL template exception:" + e.getMessage(), e);
            throw e;
        }
    }

    private void putTemplate(String templateId, StringBuilder stringBuilder, Class<?> clazz) throws IOException {
        if (stringBuilder == null || stringBuilder.length() == 0) {
            throw new SQLTemplateException("template content can not be empty");
        }
        if (StringTools.isBlank(templateId)) {
            throw new SQLTemplateException("templateId can not be null,template:" + stringBuilder);
        }
        if (clazz == null) {
            throw new SQLTemplateException("clazz can not be null,template:" + stringBuilder);
        }

        // FreeMarker parses the text here, so a syntax error fails the load with IOException.
        Template template = new Template(templateId, stringBuilder.toString(), this.configuration);

        Map<String, Template> templateMap = templateIdMap.get(clazz);
        // The map is created on first use for each class; a reload overwrites ids that still exist
        // and leaves others in place.
        if (templateMap == null) {
            templateMap = new ConcurrentHashMap<>();
            templateIdMap.put(clazz, templateMap);
        }
        templateMap.put(templateId, template);
    }

    private void reloadIfPossible() {
        try {
            Long lastModified = this.lastModified.get(domainClass);
            Resource resource = this.sqlResources.get(domainClass);
            if (resource != null) {
                long newLastModified = resource.lastModified();
                // The new timestamp is stored before parsing, so a file that fails to parse is not
                // retried until it changes again.
                if (lastModified == null || newLastModified > lastModified) {
                    this.lastModified.put(domainClass, newLastModified);
                    loadTemplate(domainClass, resource);
                }
            }
        } catch (Exception e) {
            // Reload errors are only logged and the templates already loaded stay in use.
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public <S extends T> Iterable<S> batchSave(Iterable<S> entities) {
        //执行单次flush提交的数量
        int size = SpringContext.env().getProperty("spring.jpa.properties.hibernate.jdbc.batch_size", Integer.class, 1000);
        Iterator<S> iterator = entities.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            entityManager.persist(defaultDel(iterator.next()));
            index++;
            //flush提交
            if (index % size == 0) {
                entityManager.flush();
                entityManager.clear();
            }
        }
        if (index % size != 0) {
            entityManager.flush();
            entityManager.clear();
        }
        // Returns the caller's instances, which persist has updated with generated ids and which
        // are detached after the clear.
        return entities;
    }

    @Override
    public <S extends T> Iterable<S> batchUpdate(Iterable<S> entities) {
        //执行单次flush提交的数量
        int size = SpringContext.env().getProperty("spring.jpa.properties.hibernate.jdbc.batch_size", Integer.class, 1000);
        Iterator<S> iterator = entities.iterator();
        List<S> merged = new ArrayList<>();
        int index = 0;
        while (iterator.hasNext()) {
            // merge returns a managed copy, so the copies are collected and returned instead of
            // the inputs.
            merged.add(entityManager.merge(defaultDel(iterator.next())));
            index++;
            //flush提交
            if (index % size == 0) {
                entityManager.flush();
                entityManager.clear();
            }
        }
        if (index % size != 0) {
            entityManager.flush();
            entityManager.clear();
        }
        return merged;
    }

    @Override
    public void afterPropertiesSet() {
        if (runSQL == null) {
            initSqlTemplate();
        }
    }
}
