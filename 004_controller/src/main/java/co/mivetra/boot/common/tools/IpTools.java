/*
 * Works out a request's client address from proxy headers, falling back to the connection's remote
 * address.
 */
package co.mivetra.boot.common.tools;

import javax.servlet.http.HttpServletRequest;

public class IpTools {

    private static final String[] PROXY_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR"};

    private IpTools() {
    }

    /**
     * 客户端地址：先取代理头（多级代理取第一个），没有则取连接的远端地址
     */
    public static String getIpAddr(HttpServletRequest request) {
        for (String header : PROXY_HEADERS) {
            String ip = request.getHeader(header);
            if (StringTools.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }
}
