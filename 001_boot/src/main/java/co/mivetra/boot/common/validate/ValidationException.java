/*
 * Runtime exception that carries a ValidationResult. Its message is taken from the result's msg,
 * so the result must not be null.
 */
package co.mivetra.boot.common.validate;

/**
 * 验证失败异常，携带验证结果
 */
public class ValidationException extends RuntimeException {

    private final ValidationResult result;

    public ValidationException(ValidationResult result) {
        super(result.getMsg());
        this.result = result;
    }

    public ValidationResult getResult() {
        return result;
    }
}
