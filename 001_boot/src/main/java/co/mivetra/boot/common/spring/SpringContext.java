/*
 * Gives static access to the Spring ApplicationContext. Spring calls setApplicationContext when it
 * creates this component, which stores the context in a static field that every other method
 * reads. Every lookup therefore needs that call to have happened first; before it the field is
 * null and each method throws NullPointerException. Another context that also registers this
 * component replaces the stored one.
 */
package co.mivetra.boot.common.spring;

import co.mivetra.boot.common.tools.AnnotationTools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * 持有Spring上下文，供静态方法获取Bean、环境和资源
 */
@Component
public class SpringContext implements ApplicationContextAware {

    /**
     * Shared by all static callers and overwritten each time a context creates this bean.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return context.getBeansOfType(type);
    }

    // Spring查找时会展开可重复注解的容器（如@ComponentScans），容器注解再按Bean的类查找
    public static Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) {
        Map<String, Object> beans = new LinkedHashMap<>(context.getBeansWithAnnotation(annotationType));
        // A second pass over every bean name picks up beans whose class carries the annotation
        // only through the merged lookup in AnnotationTools. Names already found are skipped, and
        // a bean whose type comes back null is left out. The result keeps Spring's beans first,
        // followed by the added ones.
        for (String name : context.getBeanNamesForType(Object.class)) {
            Class<?> type = context.getType(name);
            if (!beans.containsKey(name) && type != null && AnnotationTools.findClassAnnotation(type, annotationType) != null) {
                beans.put(name, context.getBean(name));
            }
        }
        return beans;
    }

    public static Environment env() {
        return context.getEnvironment();
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    // 不存在时返回null
    public static <T> T getIfPresent(Class<T> type) {
        // Going through the bean provider gives null for an absent bean instead of the exception
        // getBean would throw.
        return context.getBeanProvider(type).getIfAvailable();
    }

    // 不存在时返回null
    public static Object getIfPresent(String beanName) {
        // containsBean is checked first because getBean by name throws when the name is unknown.
        return context.containsBean(beanName) ? context.getBean(beanName) : null;
    }

    // 支持 classpath*: 等通配位置，返回第一个匹配的资源，没有则返回null
    public static Resource getResource(String location) {
        try {
            // When a pattern matches several resources, only the first element of the returned
            // array is used. An IOException from resolving the pattern is rethrown unchecked.
            Resource[] resources = context.getResources(location);
            return resources.length == 0 ? null : resources[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
