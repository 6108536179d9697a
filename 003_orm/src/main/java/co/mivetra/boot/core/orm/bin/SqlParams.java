/*
 * A mutable builder that pairs a SQL string with positional values in the order they are added.
 * RunSQL passes getParams() to createQuery, so the first value added binds to ?1.
 */
package co.mivetra.boot.core.orm.bin;

import java.util.ArrayList;
import java.util.List;

/**
 * sql及其参数
 */
public class SqlParams {

    private String sql;
    private List<Object> paraList;

    public SqlParams setSql(String sql) {
        this.sql = sql;
        return this;
    }

    public SqlParams addParams(Object param) {

        // The list is created on the first add.
        if (paraList == null) paraList = new ArrayList<>();
        paraList.add(param);
        return this;
    }

    public String getSql() {
        return sql;
    }

    /**
     * Builds a new array on every call, empty when nothing has been added.
     */
    public Object[] getParams() {
        if (paraList != null && paraList.size() != 0) return paraList.toArray(new Object[0]);
        return new Object[0];
    }

    public SqlParams clear() {
        this.sql = null;
        // Clears both fields so the same instance can be reused for another statement.
        if (paraList != null) paraList.clear();
        return this;
    }

    @Override
    public String toString() {
        return "Sql: " + this.sql + "\nPara: " + this.paraList;
    }

}
