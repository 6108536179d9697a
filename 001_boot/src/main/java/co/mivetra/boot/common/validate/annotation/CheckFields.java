package co.mivetra.boot.common.validate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段表达式 约束
 * 避免添加过多注解
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckFields {

    /**
     * 字段约束
     * @return 每个字段可以拥有多个约束
     */
    CheckField[] checkFields();
}
