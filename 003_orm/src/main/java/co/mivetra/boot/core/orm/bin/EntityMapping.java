/*
 * Holds one entity's table name, its column-to-property and property-to-column name maps, and each
 * property's type name. RunSQL.loadFieldMapping fills an instance per entity, and RunSQL reads it
 * to build updates and rename result columns. The constructor starts all three maps empty so they
 * can be filled through the getters; the setters swap in whatever map is given.
 */
package co.mivetra.boot.core.orm.bin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMapping {

    private Class<?> entityClass; //成员属性所属的Po类
    private String tableName;//表名
    /**
     * Lookups against these keys are exact and case-sensitive, since they use plain Map.get.
     */
    private Map<String, String> column2FieldMapping;//数据库字段名到PO字段属性的映射关系
    private Map<String, String> field2ColumnMapping;//PO属性到数据库字段名的映射关系
    private Map<String, String> field2FieldTypeMapping;//PO字段属性名到字段属性类型的映射关系

    public EntityMapping() {
        this.column2FieldMapping = new ConcurrentHashMap<>();
        this.field2ColumnMapping = new ConcurrentHashMap<>();
        this.field2FieldTypeMapping = new ConcurrentHashMap<>();
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Map<String, String> getColumn2FieldMapping() {
        return column2FieldMapping;
    }

    public void setColumn2FieldMapping(Map<String, String> column2FieldMapping) {
        this.column2FieldMapping = column2FieldMapping;
    }

    public Map<String, String> getField2ColumnMapping() {
        return field2ColumnMapping;
    }

    public void setField2ColumnMapping(Map<String, String> field2ColumnMapping) {
        this.field2ColumnMapping = field2ColumnMapping;
    }

    public Map<String, String> getField2FieldTypeMapping() {
        return field2FieldTypeMapping;
    }

    public void setField2FieldTypeMapping(Map<String, String> field2FieldTypeMapping) {
        this.field2FieldTypeMapping = field2FieldTypeMapping;
    }
}
