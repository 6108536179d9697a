/*
 * Unchecked exception that holds only a message. The static of factory just calls the constructor,
 * so both ways of creating it behave the same.
 */
package co.mivetra.boot.common.exception;

//业务接口异常
public class ApiException extends RuntimeException {

    public ApiException(String message) {
        super(message);
    }

    public static ApiException of(String message) {
        return new ApiException(message);
    }

}
