/*
 * Unchecked exception that only carries a message given by the caller.
 */
package co.mivetra.boot.common.exception;

public class SQLTemplateException extends RuntimeException {

    public SQLTemplateException(String message) {
        super(message);
    }

}
