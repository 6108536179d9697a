/*
 * Reads field values by reflection, one field at a time or as a name-to-value map of a whole
 * object.
 */
package co.mivetra.boot.common.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.ReflectionUtils;

public class ReflectTools {

    private ReflectTools() {
    }

    public static Object getValue(Field field, Object obj) throws IllegalAccessException {
        // makeAccessible lets private fields be read, though IllegalAccessException is still
        // declared.
        ReflectionUtils.makeAccessible(field);
        return field.get(obj);
    }

    /**
     * 对象的属性名到属性值，包括父类属性，不含静态属性
     */
    public static Map<String, Object> toMap(Object obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        // doWithFields starts at the object's class and moves up through its superclasses, so with
        // putIfAbsent the subclass field's value wins when a name repeats.
        ReflectionUtils.doWithFields(obj.getClass(), field -> map.putIfAbsent(field.getName(), getValue(field, obj)),
                field -> !Modifier.isStatic(field.getModifiers()));
        return map;
    }
}
