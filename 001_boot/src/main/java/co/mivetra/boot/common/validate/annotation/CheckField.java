package co.mivetra.boot.common.validate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段校验实体注解
 * 允许多种类型的校验规则
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckField {

    /**
     * 提示信息
     *
     * @return 自定义错误信息
     */
    String message();



    /**
     * 通用表达式
     * @return 表达式
     */
    String expression() default "";




    /**
     * 正则校验
     *
     * @return 正则表达式
     */
    String regex() default "";

    /**
     * 不为空 , 支持 String、Collection、Map、Array
     *
     * @return true 不为空
     */
    boolean notEmpty() default false;

    /**
     * 不为null ,任意对象
     *
     * @return true 不为 null
     */
    boolean notNull() default false;


    /**
     * 小于
     *
     * @return 数字
     */
    String lt() default "";

    /**
     * 大于
     *
     * @return 数字
     */
    String gt() default "";

    /**
     * 小于等于
     *
     * @return 数字
     */
    String le() default "";


    /**
     * 大于等于
     *
     * @return 数字
     */
    String ge() default "";



    /**
     * string 正好等于 , Collection、Map、Array 集合大小
     * @return 数字
     */
    String length() default "";



}
