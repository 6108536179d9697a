/*
 * A list of results that can report the first failure among them.
 */
package co.mivetra.boot.common.validate;

import java.util.ArrayList;

/**
 * 验证结果集合
 */
public class ValidationResults extends ArrayList<ValidationResult> {

    /**
     * 第一个失败的结果，没有失败时返回成功的结果
     */
    public ValidationResult first() {
        // When the list is empty or every entry succeeded, a new success result with a null msg is
        // returned. That result is not added to the list.
        return stream().filter(result -> !result.isSuccess()).findFirst().orElseGet(() -> new ValidationResult(true, null));
    }
}
