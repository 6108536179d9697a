/*
 * Collects parameters for one FreeMarker SQL template, renders it into SQL, and runs that SQL
 * through the RunSQL bean from the Spring context as a list, a single value, an update or a page.
 * Each value passed to param goes into two maps: the bind parameters handed to RunSQL and the
 * model used to render the template. paramFreeMarker and paramOrderColumn only feed the model. The
 * rendered SQL is cached on first use, so every parameter must be set before the first query,
 * update or getSql call.
 */
package co.mivetra.boot.core.orm.bin;

import co.mivetra.boot.common.message.PageData;
import co.mivetra.boot.common.spring.SpringContext;
import co.mivetra.boot.common.tools.JsonTools;
import co.mivetra.boot.common.tools.ObjectTools;
import co.mivetra.boot.common.tools.StringTools;
import co.mivetra.boot.core.orm.tools.FreemarkerTools;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLQueryExpr;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;

import freemarker.template.Template;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;

public class TemplateBuilder {

    /**
     * Bind parameters passed to RunSQL along with the rendered SQL.
     */
    private final Map<String, Object> params;
    /**
     * Template model; it also holds values, such as order columns, that are never bound as
     * parameters.
     */
    private final Map<String, Object> freeMarkerMap;
    private final RunSQL runSQL;
    private final Template template;

    /**
     * Rendered SQL, null until getSql first runs; later changes to either map do not render it
     * again.
     */
    private String sql;
    private static final String LIKE_PREFIX = "LIKE_";

    public TemplateBuilder(Template template) {
        this.template = template;
        this.runSQL = SpringContext.getBean(RunSQL.class);
        this.params = new HashMap<>();
        this.freeMarkerMap = new HashMap<>();
    }

    public TemplateBuilder param(String name, Object value) {
        // Values rejected by ObjectTools.isNotBlank are kept out of both maps, so the template
        // sees them as absent.
        if (ObjectTools.isNotBlank(value)) {
            params.put(name, checkLikeValue(name, value));
            paramFreeMarker(name, checkLikeValue(name, value));
        }
        return this;
    }

    public TemplateBuilder addParams(Map<String, Object> params) {
        params.forEach(this::param);
        return this;
    }

    /**
     * For a String under a key starting with LIKE_, wraps the value in % unless it already
     * contains one: LIKE_name with abc becomes %abc%, while a%c is kept as is. Non-String values
     * and a null key pass through unchanged.
     */
    private Object checkLikeValue(String key, Object value) {
        if (!(value instanceof String) || key == null) {
            return value;
        }
        if (key.startsWith(LIKE_PREFIX)
                && value.toString().indexOf('%') < 0) {
            return "%" + value + "%";
        }
        return value;
    }

    public TemplateBuilder removeParamKey(String key) {
        params.remove(key);
        freeMarkerMap.remove(key);
        return this;
    }

    public TemplateBuilder paramFreeMarker(String name, Object value) {
        freeMarkerMap.put(name, value);
        return this;
    }

    /**
     * The value only reaches the template model, so it is written into the SQL text rather than
     * bound.
     */
    public TemplateBuilder paramOrderColumn(String name, Object value) {
        paramFreeMarker(name, value);
        return this;
    }

    public List<Map<String, Object>> query() {
        return runSQL.executeMap(getSql(), getParams());
    }

    /**
     * Page numbers start at 1: page 3 with limit 20 gives offset 40. The SQL must parse as a
     * single MySQL SELECT block; otherwise one of the casts throws ClassCastException.
     */
    public PageData<Map<String, Object>> query(int page, int limit) {
        SQLExpr exp = SQLUtils.toMySqlExpr(getSql());
        MySqlSelectQueryBlock select = (MySqlSelectQueryBlock) ((SQLQueryExpr) exp).getSubQuery().getQuery();
        //别可以排序去查询总数
        MySqlSelectQueryBlock rmOrderBy = select.clone();
        // The count runs on a clone with ORDER BY removed, while the original block keeps its
        // order for the data query.
        rmOrderBy.setOrderBy(null);

        String countSql = StringTools.format("select count(0) from ({0}) forCount", rmOrderBy.toString());
        long totalCount = runSQL.executeSQLForCount(countSql, getParams());
        // The limit is applied after the count, so the total covers all matching rows and not only
        // this page.
        select.limit(limit, (page - 1) * limit);
        List<Map<String, Object>> executeMap = runSQL.executeMap(select.toString(), getParams());
        return PageData.of(page, limit, totalCount, executeMap);
    }

    /**
     * Runs the map page query, lets RunSQL adapt the rows for clazz, then turns them into clazz
     * instances through a JSON round trip.
     */
    public <T> PageData<T> query(int page, int limit, Class<T> clazz) {
        PageData<Map<String, Object>> query = query(page, limit);
        List<Map<String, Object>> data = query.getData();
        data = runSQL.toMapResult(clazz, data);
        List<T> dataList = JsonTools.jsonToList(JsonTools.beanToJson(data), clazz);
        return PageData.of(page, limit, query.getTotalCount(), dataList);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object querySingleResult() {
        return runSQL.executeSingleObject(getSql(), getParams());
    }

    public <T> List<T> query(Class<T> clazz) {
        return runSQL.executeObject(getSql(), clazz, getParams());
    }

    /**
     * Pages like query(page, limit) but skips the count query.
     */
    public <T> List<T> queryList(int page, int limit, Class<T> clazz) {
        SQLExpr exp = SQLUtils.toMySqlExpr(getSql());
        MySqlSelectQueryBlock select = (MySqlSelectQueryBlock) ((SQLQueryExpr) exp).getSubQuery().getQuery();
        select.limit(limit, (page - 1) * limit);
        return runSQL.executeObject(select.toString(), clazz, getParams());
    }

    /**
     * Returns the first limit rows.
     */
    public <T> List<T> queryList(int limit, Class<T> clazz) {
        return queryList(1, limit, clazz);
    }

    public List<Map<String, Object>> queryList(int page, int limit) {
        SQLExpr exp = SQLUtils.toMySqlExpr(getSql());
        MySqlSelectQueryBlock select = (MySqlSelectQueryBlock) ((SQLQueryExpr) exp).getSubQuery().getQuery();
        select.limit(limit, (page - 1) * limit);
        return runSQL.executeMap(select.toString(), getParams());
    }

    public List<Map<String, Object>> queryList(int limit) {
        return queryList(1, limit);
    }

    public int update() {
        return runSQL.executeUpdate(getSql(), getParams());
    }

    public int updateWithoutTx(EntityManager entityManager) {
        return runSQL.executeUpdateWithoutTx(entityManager, getSql(), getParams());
    }

    /**
     * Throws NullPointerException when no template was given. The output is trimmed and every
     * semicolon is removed, including any inside string literals.
     */
    private String templateSql() {
        if (template == null) {
            throw new NullPointerException("没有找到模版");
        }
        return FreemarkerTools.processTemplate(template, freeMarkerMap).trim().replaceAll(";", "");
    }

    public String getSql() {
        // Renders once and stores the result in sql for every later call.
        return Optional.ofNullable(sql).orElseGet(() -> sql = templateSql());
    }
}
