/*
 * Request object for paged, filtered and sorted queries, which BaseServiceImpl turns into a Spring
 * Data page request plus JPA specifications. Pages are 1-based here. The search map holds
 * OPERATOR_field keys that RequestFilter parses, and searchGroup holds extra filter groups, each
 * with its own AND/OR operator. sortBy keeps property-to-direction pairs in insertion order. The
 * four-argument constructor parses compact query and sort strings, and the fluent add methods
 * change the shared maps and return this for chaining.
 */
package co.mivetra.boot.core.orm.request;

import co.mivetra.boot.common.message.PageData;
import co.mivetra.boot.common.tools.JsonTools;
import co.mivetra.boot.common.tools.ObjectTools;
import co.mivetra.boot.common.tools.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;

public class PagingRequest {
    /**
     * 页
     */
    protected int page = 1;
    /**
     * 每页多少条数据
     */
    protected int limit = 15;

    /**
     * 如果需要搜索 这里一定要有值
     */
    protected Map<String, Object> search = new HashMap<>();
    /**
     * 组查询，如果有组查询，把普通查询值也放进来
     */
    protected List<SearchGroup> searchGroup = new ArrayList<>();

    /**
     * 排序条件
     */
    protected Map<String, String> sortBy = new LinkedHashMap<>();

    public static PagingRequest of(int page, int limit) {
        return new PagingRequest(page, limit);
    }

    public PagingRequest() {
    }


    public PagingRequest(int page, int limit) {
        this.page = page;
        this.limit = limit;
    }

    /**
     * 构建分页请求对象
     *
     * @param page       页号
     * @param limit      页量
     * @param query      查询条件  格式：loginName__admin,key__value
     * @param sort       排序条件 格式：createTime_asc,id_desc
     */
    public PagingRequest(int page, int limit, String query, String sort) {
        // Zero means unspecified and falls back to page 1 and 15 rows; negative values pass
        // through unchanged, as they do through the plain setters.
        setPage(page == 0 ? 1 : page);
        setLimit(limit == 0 ? 15 : limit);
        if (StringTools.isNotBlank(sort)) {
            String[] sortArr = sort.split(",");
            Map<String, String> sortByMap = new LinkedHashMap<>();
            for (String s : sortArr) {
                // An entry without an underscore sorts ascending, so "id" becomes "id_asc" and
                // maps id to asc.
                if (!s.contains("_")) {
                    s = s + "_asc";
                }
                // The suffix starts at the last underscore while the property ends at the first,
                // so "createTime_desc" maps createTime to desc. A suffix that passes the check but
                // is not exactly _desc is stored as asc.
                String option = s.substring(s.lastIndexOf("_"));
                if ("_asc/_desc".contains(option)) {
                    sortByMap.put(s.substring(0, s.indexOf("_")), option.equals("_desc") ? "desc" : "asc");
                }
            }
            setSortBy(sortByMap);
        }

        if (StringTools.isNotBlank(query)) {
            String[] queryArr = query.split(",");
            Map<String, Object> search = new HashMap<>();
            for (String q : queryArr) {
                // Each comma-separated item splits on a double underscore into key and value, so
                // "EQ_loginName__admin" gives key EQ_loginName and the string value "admin". Items
                // without exactly one separator are dropped.
                String[] item = q.split("__");
                if (item.length == 2) {
                    search.put(item[0], item[1]);
                }
            }
            setSearch(search);
        }
    }
    public PagingRequest addSort(String property, String direction) {
        sortBy.put(property, direction);
        return this;
    }

    public PagingRequest addSearch(String expression, Object value) {
        search.put(expression, value);
        return this;
    }

    public PagingRequest addSearchGroup(Map<String, Object> search,RequestFilter.Operator operator) {
        searchGroup.add(new SearchGroup(search,operator));
        return this;
    }

    /**
     * Chains the entries with Sort.and in map iteration order, so the first entry is the primary
     * sort key. Sort.Direction.fromString throws IllegalArgumentException for anything other than
     * asc or desc in any case.
     */
    public Sort sort() {
        if(ObjectTools.isNotBlank(this.sortBy)){
            Sort sort = null;
            for (Map.Entry<String, String> sortBy : this.sortBy.entrySet()) {
                String name = sortBy.getKey();
                String direction = sortBy.getValue();
                Sort sortAnd = Sort.by(Sort.Direction.fromString(direction), name);
                if (sort == null) {
                    sort = sortAnd;
                    continue;
                }
                sort = sort.and(sortAnd);
            }
            if (sort == null) {
                return Sort.unsorted();
            }
            return sort;
        }
        return Sort.unsorted();
    }


    /**
     * Turns Spring's 0-based page number back into a 1-based one. The second value is the count of
     * rows on this page, not the page size.
     */
    public <T> PageData toPageData(Page<T> page) {
        return PageData.of(page.getNumber() + 1, page.getNumberOfElements(), page.getTotalElements(), page.getContent());
    }

    /**
     * The stored value must be a String holding JSON, which is deserialized into tClass; a missing
     * key gives null.
     */
    public <T> T getParameter(String key, Class<T> tClass){
        String o = (String) search.get(key);
        if (o == null) {
            return null;
        }
        return JsonTools.jsonToBean(o, tClass);
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Map<String, String> getSortBy() {
        return sortBy;
    }

    public void setSortBy(Map<String, String> sortBy) {
        this.sortBy = sortBy;
    }

    public Map<String, Object> getSearch() {
        return search;
    }

    public void setSearch(Map<String, Object> search) {
        this.search = search;
    }

    public List<SearchGroup> getSearchGroup() {
        return searchGroup;
    }

    public void setSearchGroup(List<SearchGroup> searchGroup) {
        this.searchGroup = searchGroup;
    }
}
