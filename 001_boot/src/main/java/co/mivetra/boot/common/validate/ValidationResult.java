/*
 * Outcome of one validation check. code and key can be set only through the four-argument
 * constructor, while fieldName and errorType are filled in later by setters. The no-argument
 * constructor leaves success false, code 0 and every reference null.
 */
package co.mivetra.boot.common.validate;

/**
 * 单项验证结果
 */
public class ValidationResult {

    private boolean success;
    private String msg;
    /**
     * Stays 0 unless the four-argument constructor is used.
     */
    private int code;
    private String key;
    /**
     * Set after construction, so it is null until the caller fills it in.
     */
    private String fieldName;
    private ValidationErrorType errorType;

    public ValidationResult() {
    }

    public ValidationResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public ValidationResult(boolean success, String msg, int code, String key) {
        this(success, msg);
        this.code = code;
        this.key = key;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public ValidationErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ValidationErrorType errorType) {
        this.errorType = errorType;
    }
}
