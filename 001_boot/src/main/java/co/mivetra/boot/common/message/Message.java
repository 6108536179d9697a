/*
 * Result wrapper with a success flag, a status code, a message and a typed payload. Instances come
 * from the two static factories, which fix success and msg, because only code and result have
 * setters afterwards.
 */
package co.mivetra.boot.common.message;

/**
 * 通用返回消息
 */
public class Message<T> {

    private boolean success;
    private int code;
    private String msg;
    private T result;

    /**
     * Sets code 200 and leaves msg and result null until setResult is called.
     */
    public static <T> Message<T> success() {
        Message<T> message = new Message<>();
        message.success = true;
        message.code = 200;
        return message;
    }

    /**
     * success stays false and result stays null, while the caller's code and msg are kept as
     * given.
     */
    public static <T> Message<T> fail(int code, String msg) {
        Message<T> message = new Message<>();
        message.code = code;
        message.msg = msg;
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
