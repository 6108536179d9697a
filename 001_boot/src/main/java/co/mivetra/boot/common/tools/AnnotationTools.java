/*
 * Reflection helpers for annotations. The class lookup delegates to Spring's merged-annotation
 * search, so annotations found on superclasses or as meta-annotations come back with their alias
 * attributes merged. The field lookup walks the class and its superclasses and collects each field
 * that carries the annotation directly.
 */
package co.mivetra.boot.common.tools;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ReflectionUtils;

public class AnnotationTools {

    private AnnotationTools() {
    }

    /**
     * 查找类上的注解，包括父类（如Spring的CGLIB子类）和元注解，别名属性已合并
     */
    public static Annotation findClassAnnotation(Class<?> clazz, Class<? extends Annotation> annotationType) {
        return AnnotatedElementUtils.findMergedAnnotation(clazz, annotationType);
    }

    /**
     * 查找所有带该注解的字段，包括父类字段
     */
    public static Map<Field, Annotation> findAllFieldAnnotation(Class<?> clazz, Class<? extends Annotation> annotationType) {
        Map<Field, Annotation> result = new LinkedHashMap<>();
        // doWithFields visits the class's own fields and then those of each superclass. The filter
        // keeps only fields with the annotation present, so getAnnotation never gives null here.
        // Keys are Field objects, so a subclass field and a superclass field with the same name
        // both appear.
        ReflectionUtils.doWithFields(clazz, field -> result.put(field, field.getAnnotation(annotationType)),
                field -> field.isAnnotationPresent(annotationType));
        return result;
    }
}
