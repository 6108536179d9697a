/*
 * Reports the repository base packages declared by @EnableJpaRepositories on beans in the Spring
 * context, for the shared SpringBootInfoTentacle contract.
 */
package co.mivetra.boot.core.orm.spring;

import co.mivetra.boot.common.spring.SpringBootInfoTentacle;
import co.mivetra.boot.common.spring.SpringContext;
import co.mivetra.boot.common.tools.AnnotationTools;
import co.mivetra.boot.common.tools.ObjectTools;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.stereotype.Component;

/**
 * 获取orm模块相关信息
 */
@Component
public class SpringBootInfoOrmTentacle implements SpringBootInfoTentacle {

    @Override
    public List<String> getScanPackages() {
        List<String> result = new ArrayList<>();
        Map<String, Object> enableJpaRepositoriesMap = SpringContext.getBeansWithAnnotation(EnableJpaRepositories.class);
        if (ObjectTools.isNotBlank(enableJpaRepositoriesMap)) {
            enableJpaRepositoriesMap.forEach((k, v) -> {
                Annotation classAnnotation = AnnotationTools.findClassAnnotation(v.getClass(), EnableJpaRepositories.class);
                // Only annotations with a non-empty basePackages contribute; packages repeated
                // across beans are added again, and the result is empty when nothing is found.
                if (classAnnotation != null && ((EnableJpaRepositories) classAnnotation).basePackages().length > 0) {
                    List<String> pkgs = Arrays.asList(((EnableJpaRepositories) classAnnotation).basePackages());
                    result.addAll(pkgs);
                }
            });
        }
        return result;
    }

}
