/*
 * Names the kinds of browser and in-app client, ending with Unkown.
 */
package co.mivetra.boot.common.type;

/**
 * 浏览器类型
 *
 */
public enum BrowserType {
    Chrome,
    IE,
    Firefox,
    Android,
    Safari,

    /**
     * 微信客户端
     */
    Wechat,
    /**
     * 支付宝客户端
     */
    Alipay,

    Unkown;

}
