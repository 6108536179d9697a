/*
 * Turns search-map entries into field filters. Each key has the form OPERATOR_field: the part
 * before the first underscore names an Operator constant and the second part names the entity
 * field. parse builds one RequestFilter for each entry whose value is not blank. BaseServiceImpl
 * wraps the results in JpaSpecification to form query conditions.
 */
package co.mivetra.boot.core.orm.request;

import co.mivetra.boot.common.tools.ObjectTools;

import java.util.HashMap;
import java.util.Map;

public class RequestFilter {
    public String        fieldName;
    public Object value;
    public Operator      operator;

    public RequestFilter(String fieldName, Operator operator, Object value) {
        this.fieldName = fieldName;
        this.value = value;
        this.operator = operator;
    }

    /**
     * searchParams中key的格式为OPERATOR_FIELDNAME
     */
    public static Map<String, RequestFilter> parse(Map<String, Object> searchParams) {
        Map<String, RequestFilter> filters = new HashMap<>();

        // A null map is treated as empty, so the result is an empty map rather than null.
        if (searchParams == null) {
            searchParams = new HashMap<>();
        }
        for (Map.Entry<String, Object> entry : searchParams.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 如果value值为空，则忽略此filter.
            if (ObjectTools.isBlank(value)) {
                continue;
            }
            // 拆分operator与filedAttribute
            RequestFilter filter = RequestFilter.of(key, value);
            // Filters are keyed by the original key; for example, LIKE_name maps to field name
            // with operator LIKE.
            filters.put(key, filter);
        }

        return filters;
    }

    public static RequestFilter of(String name, Object value) {
        // A key such as GTE_createTime gives operator GTE and field createTime. A third part, as
        // in EQ_a_b, is ignored, and a key with one part or more than three throws. An unknown
        // operator name makes valueOf throw IllegalArgumentException.
        String[] names = name.split("_");
        if (names.length != 2 && names.length != 3) {
            throw new IllegalArgumentException(name + " is not a valid search filter name");
        }
        String fieldName = names[1];
        Operator operator = Operator.valueOf(names[0]);

        return new RequestFilter(fieldName, operator, value);
    }

    public enum Operator {

        EQ, LIKE, LLIKE, RLIKE, GT, LT, GTE, LTE, IN, NIN, NE,ISNULL,ISNOTNULL, OR, AND;

        private static Map<String, Operator> values = new HashMap();

        /**
         * Fills the lookup map once under the class lock and returns null for an unknown name,
         * where valueOf would throw.
         */
        public static synchronized Operator of(String name) {
            if (values.isEmpty()) {
                for (Operator value : Operator.values()) {
                    values.put(value.name(), value);
                }

            }
            return values.get(name);
        }

    }
}
