/*
 * Unchecked exception that holds only a message, made either with the constructor or with the
 * static of factory.
 */
package co.mivetra.boot.common.exception;

//框架内部异常
public class AjavaerException extends RuntimeException {

    public AjavaerException(String message) {
        super(message);
    }

    public static AjavaerException of(String message) {
        return new AjavaerException(message);
    }

}
