/*
 * Kinds of failure that Validation records for a field. LT, GT, LTE and GTE name the bound broken,
 * taken from the lt, gt, le and ge attributes.
 */
package co.mivetra.boot.common.validate;

/**
 * @Description 错误返回的类型
 *
 */
public enum ValidationErrorType {

    CAN_NOT_BE_NULL,
    CAN_NOT_BE_EMPTY,

    SCRIPT_DOES_NOT_MATCH,

    /**
     * 正则表达式不匹配
     */
    REGEX_SCRIPT_DOES_NOT_MATCH,

    /**
     * 小于 <
     */
    LT,

    /**
     * 大于 >
     */
    GT,

    /**
     * 小于等于 <=
     */
    LTE,

    /**
     * 大于等于 >=
     */
    GTE,

    /**
     * 长度
     */
    LENGTH,
    OTHER
}
