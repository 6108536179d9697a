package co.mivetra.boot.core.orm.dao;

import co.mivetra.boot.core.orm.bin.TemplateBuilder;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.PagingAndSortingRepository;

@NoRepositoryBean
public interface BaseDAO<T, ID extends Serializable> extends PagingAndSortingRepository<T, ID>,
        JpaSpecificationExecutor<T>, JpaRepository<T, ID> {

    /**
     * 根据id获取数据,已逻辑删除的返回null
     *
     * @param id id
     * @return v
     */
    T getById(ID id);

    /**
     * 根据ids查询,会过滤数据
     *
     * @param ids 数据id集合
     * @return T 结果集
     */
    List<T> findByIdIn(Collection<ID> ids);

    /**
     * freemarker模版查询
     *
     * @param template sql模版ID
     * @param param    参数
     * @return list
     */
    List<Map<String, Object>> templateQuery(String template, Map<?, ?> param);

    /**
     * freemarker模版结果转换成实体类
     *
     * @param template sql模版ID
     * @param param    参数
     * @param clazz    类型
     * @return list
     */
    List<T> templateQuery(String template, Map<?, ?> param, Class<T> clazz);

    /**
     * freemarker模版修改删除
     *
     * @param template sql模版ID
     * @param param    参数
     * @return 影响数据
     */
    int templateUpdate(String template, Map<?, ?> param);

    /**
     * freemarker模版修改删除,无事务
     *
     * @param entityManager EntityManager
     * @param template sql模版ID
     * @param param    参数
     * @return 影响数据
     */
    int templateUpdate(EntityManager entityManager, String template, Map<?, ?> param);

    int dynamicUpdate(T data);

    /**
     * freemarker Build
     */
    TemplateBuilder templateBuilder(String template);

    /**
     * freemarker Build  TO sql
     */
    String templateSql(String template, Map<?, ?> param);

    /**
     * freemarker Build  TO sql
     */
    String templateSql(String template);

    /**
     * 批量保存
     *
     * @param entities 实体
     * @param <S>      t
     * @return Iterable
     */
    <S extends T> Iterable<S> batchSave(Iterable<S> entities);

    /**
     * 批量更新
     *
     * @param entities 实体
     * @param <S>      t
     * @return Iterable
     */
    <S extends T> Iterable<S> batchUpdate(Iterable<S> entities);
}
