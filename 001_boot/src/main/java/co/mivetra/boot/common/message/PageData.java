/*
 * Page holder: the of factory copies the page number, page size, total row count and row list into
 * a new instance, and only getters follow.
 */
package co.mivetra.boot.common.message;

import java.util.List;

/**
 * 分页数据，页号从1开始
 */
public class PageData<T> {

    private int pageNo;
    private int pageSize;
    private long totalCount;
    private List<T> data;

    /**
     * Values are stored with no range checks, so pageNo 0 or a null list pass through, and the
     * list reference itself is kept.
     */
    public static <T> PageData<T> of(int pageNo, int pageSize, long totalCount, List<T> data) {
        PageData<T> page = new PageData<>();
        page.pageNo = pageNo;
        page.pageSize = pageSize;
        page.totalCount = totalCount;
        page.data = data;
        return page;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public List<T> getData() {
        return data;
    }
}
