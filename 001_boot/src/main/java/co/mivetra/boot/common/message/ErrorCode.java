/*
 * Describes an error by numeric code, message and an optional key that defaults to null.
 */
package co.mivetra.boot.common.message;

public interface ErrorCode {

    int getCode();

    default String getKey() {
        return null;
    }

    String getMsg();

}
