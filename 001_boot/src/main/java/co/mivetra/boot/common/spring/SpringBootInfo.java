/*
 * Collects the set of base packages the application scans, held in one shared instance.
 * loadScanPackages reads the class-level annotations of context beans marked with component-scan,
 * component-scans and Spring Boot application annotations. It then adds whatever each
 * SpringBootInfoTentacle bean reports. getScanPackages triggers that load lazily on first use and
 * afterwards returns the same live set.
 */
package co.mivetra.boot.common.spring;

import co.mivetra.boot.common.tools.AnnotationTools;
import co.mivetra.boot.common.tools.ObjectTools;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;

public class SpringBootInfo {

    public static final SpringBootInfo ME = new SpringBootInfo();

    /**
     * A set, so a package named by several beans is kept once; it is mutable and getScanPackages
     * hands it out directly.
     */
    private Set<String> scanPackages = new HashSet<>();

    private SpringBootInfo() {
    }

    public void loadScanPackages() {
        // Single and repeated scan annotations are gathered into one list before their packages
        // are merged.
        List<ComponentScan> scans = new ArrayList<>();
        Map<String, Object> componentScanBeanMap = SpringContext.getBeansWithAnnotation(ComponentScan.class);
        if (ObjectTools.isNotBlank(componentScanBeanMap)) {
            componentScanBeanMap.forEach((key, value) -> {
                Annotation classAnnotation = AnnotationTools.findClassAnnotation(value.getClass(), ComponentScan.class);
                if (classAnnotation != null) {
                    scans.add(((ComponentScan) classAnnotation));
                }
            });
        }
        Map<String, Object> componentScanBeansMap = SpringContext.getBeansWithAnnotation(ComponentScans.class);
        if (ObjectTools.isNotBlank(componentScanBeansMap)) {
            componentScanBeansMap.forEach((key, value) -> {
                Annotation classAnnotation = AnnotationTools.findClassAnnotation(value.getClass(), ComponentScans.class);
                if (classAnnotation != null) {
                    // A @ComponentScans container is unpacked so each inner scan is handled like a
                    // standalone one.
                    scans.addAll(Arrays.asList(((ComponentScans) classAnnotation).value()));
                }
            });
        }
        for (ComponentScan scan : scans) {
            // Only basePackages is read here; a scan that lists none adds nothing.
            if (scan != null && scan.basePackages().length != 0) {
                scanPackages.addAll(Arrays.asList(scan.basePackages()));
            }
        }

        Map<String, Object> springBootApplicationMap = SpringContext.getBeansWithAnnotation(SpringBootApplication.class);
        if (ObjectTools.isNotBlank(springBootApplicationMap)) {
            springBootApplicationMap.forEach((key, value) -> {
                Annotation classAnnotation = AnnotationTools.findClassAnnotation(value.getClass(), SpringBootApplication.class);
                // Explicit scanBasePackages are used when present; otherwise the application
                // class's own package is added, e.g. a class a.b.App adds a.b.
                if (classAnnotation != null && ((SpringBootApplication) classAnnotation).scanBasePackages().length > 0) {
                    scanPackages.addAll(Arrays.asList(((SpringBootApplication) classAnnotation).scanBasePackages()));
                } else if (classAnnotation != null) {
                    // 未指定scanBasePackages时，默认扫描应用类所在的包
                    scanPackages.add(value.getClass().getPackage().getName());
                }
            });
        }

        // Tentacle beans are consulted last, and each list they return is merged as is.
        Map<String, SpringBootInfoTentacle> springBootInfoTentacleMap = SpringContext.getBeansOfType(SpringBootInfoTentacle.class);
        springBootInfoTentacleMap.forEach((key, value) -> {
            scanPackages.addAll(value.getScanPackages());
        });

    }

    public Set<String> getScanPackages() {
        // An empty set is taken to mean not yet loaded, so if loading finds nothing, every later
        // call repeats the lookup.
        if (scanPackages.isEmpty()) {
            loadScanPackages();
        }
        return scanPackages;
    }

}
