package co.mivetra.boot.core.orm.service;

import co.mivetra.boot.common.message.PageData;
import co.mivetra.boot.core.orm.po.Po;
import co.mivetra.boot.core.orm.request.PagingRequest;
import co.mivetra.boot.core.orm.request.SearchGroup;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

/**
 * 系统基础Service接口，为基础CRUD服务，你也可以继承次类，创建带具体领域的Service
 *
 **/
public interface BaseService<T, D extends Po, ID extends Serializable> {



    /**
     * 保存或更新
     *
     * @param entity
     * @return {@link T}
     */
    T saveOrUpdate(final T entity);

    /**
     * 根据对象ID动态更新数据
     *
     * @param entity 持久化对象
     * @return 1-成功更新,0-未更新任何数据
     */
    int dynamicUpdate(T entity);

    /**
     * 批量保存
     *
     * @param entities
     * @return {@link Iterable}<{@link T}>
     */
    Iterable<T> batchSave(Iterable<T> entities);

    /**
     * 批量更新
     *
     * @param entities
     * @return {@link Iterable}<{@link T}>
     */
    Iterable<T> batchUpdate(Iterable<T> entities);

    /**
     * 删除
     *
     * @param id
     */
    void delete(ID id);

    /**
     * 删除对象集合
     *
     * @param ids 主键ID集合
     */
    void delete(Collection<ID> ids);

    /**
     * 获取实体
     *
     * @param id
     * @return {@link T}
     */
    T getById(ID id);

    /**
     * 获取Dto
     *
     * @param id 主键ID
     * @return {@link D}
     */
    D getDtoById(ID id);

    /**
     * 分页查询
     *
     * @param request
     * @return
     */
    Page<T> findPaging(PagingRequest request);

    /**
     * 分页查询
     *
     * @param page   起始页
     * @param rows   每页记录数
     * @param search 查询条件
     * @param sort   排序条件
     * @return
     */
    PageData<D> findDtoPaging(Integer page, Integer rows, Map<String, Object> search, Sort sort);

    /**
     * 分页查询
     *
     * @param page        起始页
     * @param rows        每页记录数
     * @param search      查询条件
     * @param searchGroup 组查询条件
     * @param sort        排序条件
     * @return
     */
    PageData<D> findDtoPaging(Integer page, Integer rows, Map<String, Object> search, List<SearchGroup> searchGroup, Sort sort);

    /**
     * 分页查询
     *
     * @param page          起始页
     * @param rows          每页记录数
     * @param specification 组查询条件
     * @param sort          排序条件
     * @return
     */
    PageData<D> findDtoPaging(Integer page, Integer rows, Specification<T> specification, Sort sort);

    /**
     * 分页查询
     *
     * @param request
     * @return
     */
    PageData<D> findDtoPaging(PagingRequest request);

    /**
     * 根据动态条件查询所有数据
     *
     * @param spec 组查询条件
     * @param sort 排序条件
     * @return {@link  List}<{@link T}>
     */
    List<T> findAll(Specification<T> spec, Sort sort);

    /**
     * 列出全部数据
     *
     * @return {@link  List}<{@link T}>
     */
    List<T> findAll();

    /**
     * @param searchParams 查询条件
     * @return {@link List}<{@link T}>
     */
    List<T> findAll(Map<String,Object> searchParams);

    /**
     * @param searchParams 查询条件
     * @param sort         排序条件
     * @return {@link List}<{@link T}>
     */
    List<T> findAll(Map<String,Object> searchParams, Sort sort);

    /**
     * 根据某字段搜索获取列表数据
     *
     * @param property
     * @param value
     * @return {@link List}<{@link T}>
     */
    List<T> findByProperty(String property, Object value);

    /**
     * 根据某字段和排序搜索获取列表数据
     *
     * @param property
     * @param value
     * @return {@link List}<{@link T}>
     */
    List<T> findByProperty(String property, Object value, Sort sort);

    /**
     * 对外输出
     *
     * @param entity 实体
     * @return {@link  D}
     */
    D toDto(T entity);

    /**
     * 对外输出
     *
     * @param entity 实体
     * @return {@link  List}<{@link D}>
     */
    List<D> toDto(List<T> entity);

    /**
     * 对外输出
     *
     * @param page 实体分页
     * @return {@link  PageData}<{@link D}>
     */
    PageData<D> toDto(PageData<T> page);

    /**
     * 对内输出
     *
     * @param input Dto
     * @return {@link T}
     */
    T toPo(D input);

    /**
     * 对内输出
     *
     * @param input Dto集合
     * @return {@link T}
     */
    List<T> toPo(List<D> input);


    /**
     * 删除对象
     *
     * @param entity 对象
     */
    void delete(T entity);

    /**
     * 删除对象
     *
     * @param entity 对象
     */
    void deleteAll(Collection<T> entity);

    /**
     * 获取实体管理器
     *
     * @return
     */
    EntityManager getEntityManager();

}
