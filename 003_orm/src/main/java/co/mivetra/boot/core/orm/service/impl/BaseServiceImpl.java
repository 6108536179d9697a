/*
 * Generic CRUD and query service over a BaseDAO, meant to be subclassed with T bound to a concrete
 * entity. The constructor creates a T instance by reflection. That instance drives field-type
 * lookups for converting date strings, the lookup of the mapper bean for DTO conversion, and
 * whether logical delete is on. Search maps and search groups become JpaSpecification filters, and
 * spec-based queries first AND in del = false when T extends LogicDeletePo. In that case deletes
 * set del to true and save instead of removing rows. Pages are 1-based for callers and 0-based
 * toward Spring Data.
 */
package co.mivetra.boot.core.orm.service.impl;

import co.mivetra.boot.common.exception.ApiException;
import co.mivetra.boot.common.message.PageData;
import co.mivetra.boot.common.spring.SpringContext;
import co.mivetra.boot.common.tools.GenericsTools;
import co.mivetra.boot.common.tools.ObjectTools;
import co.mivetra.boot.common.tools.StringTools;
import co.mivetra.boot.common.type.TimeFormat;
import co.mivetra.boot.core.orm.bin.RunSQL;
import co.mivetra.boot.core.orm.dao.BaseDAO;
import co.mivetra.boot.core.orm.dto.mapper.IMapper;
import co.mivetra.boot.core.orm.po.LogicDeletePo;
import co.mivetra.boot.core.orm.po.Po;
import co.mivetra.boot.core.orm.request.PagingRequest;
import co.mivetra.boot.core.orm.request.RequestFilter;
import co.mivetra.boot.core.orm.request.SearchGroup;
import co.mivetra.boot.core.orm.service.BaseService;
import co.mivetra.boot.core.orm.specification.JpaSpecification;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.EntityManager;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;

/**
 * 系统基础Service实现类,为基础CRUD服务，你也可以继承次类，创建带具体领域的Service
 *
 **/
public class BaseServiceImpl<T, D extends Po, ID extends Serializable> implements BaseService<T, D, ID> {

    protected BaseDAO<T, ID> baseDAO;
    /**
     * Prototype instance of T created in the constructor; only its class is used.
     * processQueryField and mapper call entity.getClass(), so they need it to be non-null.
     */
    protected T entity;
    /**
     * 是否是逻辑的 表
     */
    private final boolean isLogicDeleteService;
    /**
     * Filter key meaning operator EQ on field del, used to limit queries to rows that are not
     * logically deleted.
     */
    private final String DEL = "EQ_del";

    @Resource
    private EntityManager entityManager;
    @Resource
    private RunSQL runSQL;

    /**
     * isLogicDeleteService is fixed here from the prototype, so a null prototype leaves logical
     * delete off.
     */
    public BaseServiceImpl(BaseDAO<T, ID> baseDAO) {
        this.entity = instanceAnnotationObject();
        this.baseDAO = baseDAO;
        this.isLogicDeleteService = this.entity instanceof LogicDeletePo;
    }

    /**
     * 实例化泛型注解对象
     *
     * @return {@link T}
     */
    protected T instanceAnnotationObject() {
        // A failure here is only printed, and the entity is left null.
        try {
            // Index 0 is T. A subclass must bind T to a concrete class with a no-arg constructor,
            // which may be protected as JPA permits. A failure is only printed, and entity stays null.
            Constructor<T> constructor = GenericsTools.<T>getSuperClassGenricType(getClass(), 0).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * @param page          起始页
     * @param rows          每页记录数
     * @param specification 组查询条件
     * @param sort          排序条件
     * @return 分页查询
     */
    protected Page<T> findPaging(Integer page, Integer rows, Specification<T> specification, Sort sort) {
        // The del = false condition is ANDed in front of the caller's spec. The page is 1-based,
        // so page 1 becomes Spring index 0.
        if (isLogicDeleteService) {
            Specification<T> requisite = logicDeleteRequisite();
            specification = requisite.and(specification);
        }
        return baseDAO.findAll(specification, PageRequest.of(page - 1, rows, sort));
    }

    @Override
    public Page<T> findPaging(PagingRequest request) {
        return findPaging(request.getPage(), request.getLimit(), request.getSearch(), request.getSearchGroup(), request.sort());
    }

    /**
     * 分页查询
     *
     * @param page        起始页
     * @param rows        每页记录数
     * @param searchParams      查询条件
     * @param searchGroups 组查询条件
     * @param sort        排序条件
     * @return
     */
    protected Page<T> findPaging(Integer page, Integer rows, Map<String,Object> searchParams, List<SearchGroup> searchGroups, Sort sort) {
        // Plain search filters are ANDed together, and the groups, if any, are ANDed onto them as
        // one combined condition.
        Specification<T> spec = buildSpecification(searchParams);
        if (ObjectTools.isNotBlank(searchGroups)) {
            spec = spec.and(buildSpecification(searchGroups));
        }
        return findPaging(page, rows, spec, sort);
    }

    @Override
    public PageData<D> findDtoPaging(Integer page, Integer rows, Map<String, Object> searchParams, Sort sort) {
        return findDtoPaging(page, rows, searchParams, null, sort);
    }

    @Override
    public PageData<D> findDtoPaging(Integer page, Integer rows, Map<String, Object> searchParams, List<SearchGroup> searchGroups, Sort sort) {
        Specification<T> spec = buildSpecification(searchParams);
        if(ObjectTools.isNotBlank(searchGroups)){
            spec = spec.and(buildSpecification(searchGroups));
        }
        return findDtoPaging(page, rows, spec, sort);
    }

    @Override
    public PageData<D> findDtoPaging(Integer page, Integer rows, Specification<T> specification, Sort sort) {
        if (isLogicDeleteService) {
            Specification<T> requisite = logicDeleteRequisite();
            specification = requisite.and(specification);
        }
        Page<T> daoRes = baseDAO.findAll(specification, PageRequest.of(page - 1, rows, sort));
        // Mapping runs only for a non-empty page; otherwise an empty list is returned. Page number
        // and size come from the request's Pageable, so pageSize is the requested size even for a
        // short last page.
        if (ObjectTools.isNotBlank(daoRes.getContent())) {
            return PageData.of(daoRes.getPageable().getPageNumber() + 1, daoRes.getPageable().getPageSize(), daoRes.getTotalElements(),
                    toDto(daoRes.getContent()));
        } else {
            return PageData.of(daoRes.getPageable().getPageNumber() + 1, daoRes.getPageable().getPageSize(), daoRes.getTotalElements(),
                    Collections.EMPTY_LIST);
        }
    }

    @Override
    public PageData<D> findDtoPaging(PagingRequest request) {
        return findDtoPaging(request.getPage(), request.getLimit(), request.getSearch(), request.getSearchGroup(), request.sort());
    }

    @Override
    public List<T> findAll(Map<String, Object> searchParams) {
        return findAll(searchParams, Sort.unsorted());
    }

    @Override
    public List<T> findAll(Map<String, Object> searchParams, Sort sort) {
        // Converts date strings in place before building the spec. buildSpecification converts
        // again, which leaves values that already have a date type unchanged.
        processQueryField(searchParams);
        Specification<T> spec = buildSpecification(searchParams);
        return findAll(spec, sort);
    }

    @Override
    public List<T> findAll(Specification<T> spec, Sort sort) {
        if (isLogicDeleteService) {
            Specification<T> requisite = logicDeleteRequisite();
            spec = requisite.and(spec);
        }
        // A null sort skips sorting; the Sort.unsorted() passed by the other overloads takes the
        // first branch.
        if (sort != null) {
            return baseDAO.findAll(spec, sort);
        }
        return baseDAO.findAll(spec);
    }

    @Override
    public List<T> findAll() {
        if (isLogicDeleteService) {
            // Goes through the spec path with EQ_del = false, so logically deleted rows are
            // excluded.
            return findByProperty(DEL, false);
        }
        return baseDAO.findAll();
    }


    @Override
    public List<T> findByProperty(String property, Object value, Sort sort) {
        Map<String, Object> searchParams = new HashMap<>();
        // The property must be a full filter key such as EQ_name, because it later passes through
        // RequestFilter.of.
        searchParams.put(property, processQueryField(property, value));
        return findAll(searchParams, sort);
    }

    @Override
    public List<T> findByProperty(String property, Object value) {
        return findByProperty(property, processQueryField(property, value), Sort.unsorted());
    }

    /**
     * 创建动态查询条件组合.
     *
     * @param searchParams 搜索条件
     * @return {@link Specification}<{@link T}>
     */
    protected Specification<T> buildSpecification(Map<String, Object> searchParams) {
        // Changes searchParams in place: string values of date-typed fields are parsed before the
        // filters are built.
        processQueryField(searchParams);
        return new JpaSpecification<T>(RequestFilter.parse(searchParams).values());
    }

    /**
     * 构建查询
     *
     * @param searchGroups 搜索组
     * @return {@link Specification}<{@link T}>
     */
    protected Specification<T> buildSpecification(List<SearchGroup> searchGroups) {
        // Trace: group A {EQ_a} with AND and group B {EQ_b, EQ_c} with OR give (a OR b) OR c,
        // because a group's operator also joins its first filter to the earlier groups. Filter
        // order inside a group follows HashMap iteration. If no group yields a filter, the result
        // is null.
        Specification<T> result = null;
        for (SearchGroup searchGroup : searchGroups) {
            Map<String, Object> search = searchGroup.getSearch();
            processQueryField(search);
            Map<String, RequestFilter> filters = RequestFilter.parse(search);
            for (String key : filters.keySet()) {
                RequestFilter requestFilter = filters.get(key);
                JpaSpecification<T> item = new JpaSpecification<>(requestFilter);

                if (result == null) {
                    result = item;
                    continue;
                }

                if (searchGroup.getOperator() == RequestFilter.Operator.OR) {
                    result = result.or(item);
                } else {
                    result = result.and(item);
                }
            }
        }
        return result;
    }


    @Override
    public D toDto(T entity) {
        // The mapper is looked up in the Spring context on every call.
        return (D) mapper().toDto(entity);
    }

    @Override
    public List<D> toDto(List<T> entity) {
        return mapper().toDto(entity);
    }

    @Override
    public PageData<D> toDto(PageData<T> page) {
        return PageData.of(page.getPageNo(), page.getPageSize(), page.getTotalCount(), toDto(page.getData()));
    }

    @Override
    public T toPo(D dto) {
        return (T) mapper().toPo(dto);
    }

    @Override
    public List<T> toPo(List<D> dtos) {
        return mapper().toPo(dtos);
    }

    @Override
    public T getById(ID id) {
        if (id == null) return null;
        T result = baseDAO.getById(id);
        // A logically deleted row is reported as absent.
        if (result != null && isLogicDeleteService) {
            if (Boolean.TRUE.equals(((LogicDeletePo) result).getDel())) {
                return null;
            }
        }

        return result;
    }

    @Override
    public D getDtoById(ID id) {
        return toDto(getById(id));
    }

    @Override
    public T saveOrUpdate(T entity) {
        if (entity == null) return null;
        // A null flag is set to false before saving, so the row matches del = false queries.
        // saveAndFlush writes it at once.
        if (isLogicDeleteService && ((LogicDeletePo) entity).getDel() == null) {
            ((LogicDeletePo) entity).setDel(false);
        }
        return baseDAO.saveAndFlush(entity);
    }

    @Override
    public int dynamicUpdate(T entity) {
        return baseDAO.dynamicUpdate(entity);
    }

    @Override
    @Transactional
    public Iterable<T> batchSave(Iterable<T> entities) {
        return baseDAO.batchSave(entities);
    }

    @Override
    @Transactional
    public Iterable<T> batchUpdate(Iterable<T> entities) {
        return baseDAO.batchUpdate(entities);
    }

    @Override
    public void delete(ID id) {
        if (id != null) {
            // Loads the entity so that the single-entity delete can choose between logical and
            // physical delete.
            delete(baseDAO.getById(id));
        }
    }

    @Override
    public void delete(Collection<ID> ids) {
        if (ObjectTools.isNotBlank(ids)) {
            deleteAll(baseDAO.findAllById(ids));
        }
    }

    @Override
    public void delete(T entity) {
        if (entity == null) {
            return;
        }

        // Logical delete sets del to true and saves the entity, keeping the row; other entities
        // are removed.
        if (isLogicDeleteService) {
            ((LogicDeletePo) entity).setDel(true);
            baseDAO.save(entity);
        } else {
            baseDAO.delete(entity);
        }
    }

    @Override
    public void deleteAll(Collection<T> entity) {
        if (ObjectTools.isNotBlank(entity)) {
            // Each entity goes through delete(T) separately, so logical delete issues one save per
            // entity.
            for (T t : entity) {
                delete(t);
            }
        }
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * 处理查询条件，逐个按字段类型转换查询值
     *
     * @param params 参数对象
     */
    protected void processQueryField(Map<String, Object> params) {
        if (ObjectTools.isNotBlank(params)) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                entry.setValue(processQueryField(entry.getKey(), entry.getValue()));
            }
        }
    }

    /**
     * 处理查询条件
     * 实体字段类型为LocalDateTime或LocalDate且值不是该类型时, 将字符串值转为对应时间类型, 否则不进行转化
     *
     * @param property
     * @param value
     * @return
     */
    protected Object processQueryField(String property, Object value) {
        if (StringTools.isNotBlank(property) && ObjectTools.isNotBlank(value)) {
            String[] arr = property.split("_");
            // The field name is the part after the first underscore, so GTE_createTime looks up
            // createTime; a key without an underscore is used whole. An unknown field type leaves
            // the value unchanged.
            String fieldType = runSQL.getPoFieldTypeName(entity.getClass(), arr.length < 2 ? property : arr[1]);
            if (StringTools.isBlank(fieldType)) {
                return value;
            }

            // A value that is not already of the target type must be a String in the
            // TimeFormat.DATETIME or TimeFormat.DATE pattern. Values already of the target type
            // pass through, so repeated calls leave them as they are.
            if (!(value instanceof LocalDateTime) && fieldType.equalsIgnoreCase("LocalDateTime")) {
                return TimeFormat.toTime((String) value, TimeFormat.DATETIME);
            } else if (!(value instanceof LocalDate) && fieldType.equalsIgnoreCase("LocalDate")) {
                return TimeFormat.toDate((String) value, TimeFormat.DATE);
            }
        }

        return value;
    }


    public <T extends IMapper> T mapper() {
        String simpleName = entity.getClass().getSimpleName();
        String mapper = simpleName + "MapperImpl";
        // The bean name is the entity's simple name plus MapperImpl, with a lowercase first
        // letter, so entity User gives userMapperImpl. A missing bean throws ApiException.
        Object bean = SpringContext.getIfPresent(mapper.substring(0, 1).toLowerCase() + mapper.substring(1));

        if (bean == null) {
            throw new ApiException("没有创建" + simpleName + "Mapper");
        }

        return (T) bean;
    }

    /**
     * 逻辑删除的必备搜索条件
     *
     * @return
     */
    public Specification<T> logicDeleteRequisite() {
        // Built through buildSpecification, so the del value also passes the field-type
        // conversion, which leaves a Boolean unchanged.
        Map<String, Object> searchParams = new HashMap();
        searchParams.put(DEL, false);
        return buildSpecification(searchParams);
    }
}
