/*
 * Runtime-visible marker on a type that names a target class; RunSQL's mapping loader reads
 * value() to pair the two.
 */
package co.mivetra.boot.core.orm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体关联注解
 */

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityRef {

    Class<?> value();
}
