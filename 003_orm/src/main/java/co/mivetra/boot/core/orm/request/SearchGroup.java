/*
 * Holds one group of OPERATOR_field filters together with the operator that joins them, which is
 * AND unless set otherwise. BaseServiceImpl applies OR only when the operator is exactly OR, and
 * AND for every other value. That same operator also joins the group's filters onto whatever
 * earlier groups produced.
 */
package co.mivetra.boot.core.orm.request;

import java.util.HashMap;
import java.util.Map;

public class SearchGroup {

    /**
     * 如果需要搜索 这里一定要有值
     */
    protected Map<String, Object> search = new HashMap<>();

    /**
     * 搜索条件查询关系
     */
    private RequestFilter.Operator operator = RequestFilter.Operator.AND;

    public SearchGroup() {
    }

    public SearchGroup(Map<String, Object> search) {
        this(search, RequestFilter.Operator.AND);
    }

    public SearchGroup(Map<String, Object> search, RequestFilter.Operator operator) {
        this.search = search;
        this.operator = operator;
    }

    public Map<String, Object> getSearch() {
        return search;
    }

    public void setSearch(Map<String, Object> search) {
        this.search = search;
    }

    public RequestFilter.Operator getOperator() {
        return operator;
    }

    public void setOperator(RequestFilter.Operator operator) {
        this.operator = operator;
    }
}
