package co.mivetra.boot.common.exception;

//登录超时异常
public class LoginTimeOutException extends RuntimeException {

}
