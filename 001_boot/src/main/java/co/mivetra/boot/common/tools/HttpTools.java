/*
 * Synchronous HTTP helpers built on Apache HttpClient. The post, postJson and get overloads each
 * build a request with a form, JSON or header payload and pass it to request. request opens a new
 * default client per call, reads a 200 body as text or maps it to the requested type through
 * JsonTools, and wraps the outcome in a Message. sendPostWithCert is separate: it posts JSON
 * through a client whose SSL context carries a client certificate loaded from a PKCS12 file, and
 * returns the raw body string.
 */
package co.mivetra.boot.common.tools;

import co.mivetra.boot.common.message.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTools {

    private static Logger log = LoggerFactory.getLogger(HttpTools.class);

    private HttpTools() {
    }

    public static <T> Message<T> post(String url, String params, Class<T> resultType) {
        HttpPost post = new HttpPost(url);
        // The string is sent as given with the form-urlencoded content type, so the caller must
        // already have encoded it.
        post.setEntity(new StringEntity(params, ContentType.APPLICATION_FORM_URLENCODED));
        return request(post, resultType);
    }

    public static Message<String> post(String url, String params) {
        return post(url, params, String.class);
    }

    public static <T> Message<T> post(String url, Map<String, String> params, Class<T> resultType) {
        HttpPost post = new HttpPost(url);
        // A null map sends a POST with no body at all.
        if (params != null) {
            List<NameValuePair> pairs = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            // Pairs are percent-encoded as UTF-8, e.g. {a=1, b=x y} is sent as a=1&b=x+y, in the
            // map's iteration order.
            post.setEntity(new UrlEncodedFormEntity(pairs, StringTools.UTF8));
        }
        return request(post, resultType);
    }

    public static Message<String> post(String url, Map<String, String> params) {
        return post(url, params, String.class);
    }

    public static <T> Message<T> get(String url, Class<T> resultType) {
        return get(url, null, resultType);
    }

    public static <T> Message<T> get(String url, Map<String, String> headers, Class<T> resultType) {
        HttpGet get = new HttpGet(url);
        // Headers are only set when ObjectTools.isNotBlank accepts the map; setHeaders replaces
        // any already on the request.
        if (ObjectTools.isNotBlank(headers)) {
            List<Header> list = new ArrayList<>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                list.add(new BasicHeader(entry.getKey(), entry.getValue()));
            }
            get.setHeaders(list.toArray(new Header[]{}));
        }
        return request(get, resultType);
    }

    public static Message<String> get(String url) {
        return get(url, String.class);
    }

    /**
     * 执行请求
     */
    public static <T> Message<T> request(HttpRequestBase request, Class<T> resultType) {
        log.debug("[request] \n\tURI:" + request + "\n\t" + request.getMethod() + "\n\tHeaders:" + JsonTools.beanToJson(request.getAllHeaders()));
        String responseContent = "";
        int statusCode = HttpStatus.SC_OK;
        // A raw Message is used so the result can hold either the String body or a mapped bean
        // before it is returned as Message<T>.
        Message success = Message.success();
        // Both the client and the response are closed by try-with-resources, so each call opens a
        // fresh client and connection.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            //判断网络连接状态码是否正常
            statusCode = response.getStatusLine().getStatusCode();
            // For any status other than 200 the body is not read and no result is set; callers
            // tell these cases apart by the code.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                responseContent = EntityUtils.toString(entity, StringTools.UTF8.name());
                // A null resultType is treated like String and yields the raw body.
                if (resultType == null || resultType == String.class) {
                    success.setResult(responseContent);
                } else {
                    success.setResult(JsonTools.jsonToBean(responseContent, resultType));
                }
            }
            // The HTTP status is copied even for non-200 responses, e.g. a 404 returns this
            // message built from Message.success() with code 404 and no result.
            success.setCode(response.getStatusLine().getStatusCode());
            log.debug("[response] " + responseContent);
            return success;
        } catch (IOException e) {
            log.error("[request error] code:[" + statusCode + "], response:[" + responseContent + "], error:[" + e.getMessage() + "]", e);
            // statusCode still holds 200 here if the failure came before any response arrived,
            // such as a connection error.
            return Message.fail(statusCode, e.getMessage());
        }
    }

    public static <T> Message<T> postJson(String url, String json, Class<T> resultType) {
        return postJson(url, json, null, resultType);
    }

    public static <T> Message<T> postJson(String url, String json, Map<String, String> headers, Class<T> resultType) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        if (ObjectTools.isNotBlank(headers)) {
            List<Header> list = new ArrayList<>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                list.add(new BasicHeader(entry.getKey(), entry.getValue()));
            }
            post.setHeaders(list.toArray(new Header[]{}));
        }
        return request(post, resultType);
    }

    public static Message<String> postJson(String url, String json) {
        return postJson(url, json, String.class);
    }

    /**
     * Unlike request, this returns the body string directly: null for a non-200 status, while an
     * IOException from execute propagates after both resources are closed.
     */
    public static String sendPostWithCert(String url, String data, String certPath, String certPwd) throws Exception {
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(getSslConnectionSocketFactory(certPath, certPwd)).build();

        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(data, ContentType.APPLICATION_JSON));
        String responseContent = null;
        CloseableHttpResponse response = null;
        try {
            response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                responseContent = EntityUtils.toString(entity, StringTools.UTF8.name());
            }
        } finally {
            // The nested finally blocks close the client even when closing the response fails.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            } finally {
                try {
                    if (client != null) {
                        client.close();
                    }
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return responseContent;
    }

    private static SSLConnectionSocketFactory getSslConnectionSocketFactory(String filePath, String password) throws Exception {
        // The same password unlocks both the PKCS12 store and the private key inside it.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream inputStream = new FileInputStream(new File(filePath))) {
            keyStore.load(inputStream, password.toCharArray());
        }
        SSLContext sslContext = SSLContexts.custom().loadKeyMaterial(keyStore, password.toCharArray()).build();
        return new SSLConnectionSocketFactory(sslContext);
    }

}
