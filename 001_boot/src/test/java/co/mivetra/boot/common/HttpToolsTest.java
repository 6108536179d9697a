/*
 * Tests the HTTP helper against local servers on free ports. The servers are a JDK HttpServer that
 * echoes each request back as JSON, a raw socket that watches whether the client closes its
 * connection, and an HTTPS server that requires a client certificate. The echo handler writes a
 * map whose keys match Echo's public fields, so responses bind straight back to Echo through
 * JsonTools.
 */
package co.mivetra.boot.common;

import co.mivetra.boot.common.message.Message;
import co.mivetra.boot.common.tools.HttpTools;
import co.mivetra.boot.common.tools.JsonTools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.StreamUtils;

import static org.junit.jupiter.api.Assertions.*;

class HttpToolsTest {

    /**
     * Public fields are enough for Jackson to bind. Their names must match the keys written by
     * echo.
     */
    public static class Echo {
        public String method;
        public String header;
        public String type;
        public String body;
    }

    // 回显请求的方法、X-Test 头、Content-Type 和请求体
    private static void echo(HttpExchange exchange) throws IOException {
        Map<String, String> echo = new HashMap<>();
        echo.put("method", exchange.getRequestMethod());
        echo.put("header", exchange.getRequestHeaders().getFirst("X-Test"));
        echo.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
        echo.put("body", StreamUtils.copyToString(exchange.getRequestBody(), java.nio.charset.StandardCharsets.UTF_8));
        byte[] response = JsonTools.beanToJson(echo).getBytes();
        // Content-Length comes from the byte count of the encoded body, so it always matches what
        // is written.
        exchange.sendResponseHeaders(200, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    @Test
    void getPostAndPostJson() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", HttpToolsTest::echo);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // The header map is sent as request headers, and the echoed JSON is bound into Echo.
            Message<Echo> get = HttpTools.get(url, Collections.singletonMap("X-Test", "h"), Echo.class);
            assertEquals(200, get.getCode());
            assertEquals("GET", get.getResult().method);
            assertEquals("h", get.getResult().header);

            // A string body is sent as given, so text that is already encoded comes back
            // unchanged.
            Message<String> post = HttpTools.post(url, "a=1&b=%E4%B8%AD");
            assertTrue(post.isSuccess());
            Echo echo = JsonTools.jsonToBean(post.getResult(), Echo.class);
            assertEquals("POST", echo.method);
            assertEquals("a=1&b=%E4%B8%AD", echo.body);

            // A map body is form-encoded in UTF-8, so 中 becomes %E4%B8%AD, and the form content
            // type is set.
            Echo form = JsonTools.jsonToBean(HttpTools.post(url, Collections.singletonMap("a", "中")).getResult(), Echo.class);
            assertEquals("a=%E4%B8%AD", form.body);
            assertTrue(form.type.startsWith("application/x-www-form-urlencoded"));

            // startsWith allows a charset parameter after the media type.
            Echo json = HttpTools.postJson(url, "{\"x\":1}", Echo.class).getResult();
            assertEquals("{\"x\":1}", json.body);
            assertTrue(json.type.startsWith("application/json"));
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, nothing listens on the port and the connection fails.
        // HttpTools reports this as a failed Message with a message and no result, rather than
        // throwing.
        Message<String> refused = HttpTools.get(url);
        assertFalse(refused.isSuccess());
        assertNull(refused.getResult());
        assertNotNull(refused.getMsg());
    }

    @Test
    void requestClosesItsConnection() throws Exception {
        // Loopback only, with a backlog of 1; the server thread handles exactly one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<Integer> afterResponse = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket socket = server.accept()) {
                    // The 5 s timeout makes the read throw if the client keeps the connection
                    // open, so the future fails instead of hanging.
                    socket.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers.
                    while (!in.readLine().isEmpty()) {
                    }
                    // Content-Length 2 tells the client the body ends after "ok", so it can finish
                    // without waiting for the server to close.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                    // -1 once the client has closed the connection
                    return in.read();
                }
            });
            assertEquals("ok", HttpTools.get("http://127.0.0.1:" + server.getLocalPort() + "/").getResult());
            // -1 proves HttpTools closed the socket after reading the response.
            assertEquals(-1, afterResponse.get());
        }
    }

    @Test
    void postWithClientCertificate(@TempDir Path tmp) throws Exception {
        // 同一张自签名证书（IP 127.0.0.1）既是服务端证书、客户端证书，也是双方信任的证书
        String p12 = tmp.resolve("cert.p12").toString();
        String password = "secret1";
        // Uses keytool from the running JDK to make an RSA key pair and a self-signed certificate
        // valid for 2 days. The SAN entry lets hostname checks pass for 127.0.0.1.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", p12, "-storepass", password, "-keypass", password)
                .inheritIO().start();
        // Exit code 0 confirms the keystore was written before it is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Building trust from the same store lets the server accept the client's copy of the
        // certificate.
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                // With needClientAuth the handshake fails unless the client presents a
                // certificate, so a passing post shows that sendPostWithCert sent one.
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", HttpToolsTest::echo);
        server.start();
        // 客户端按JDK的标准方式信任服务端证书
        System.setProperty("javax.net.ssl.trustStore", p12);
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        try {
            // sendPostWithCert returns the raw response body, which is parsed here.
            String body = HttpTools.sendPostWithCert("https://127.0.0.1:" + server.getAddress().getPort() + "/", "{\"pay\":1}", p12, password);
            assertEquals("{\"pay\":1}", JsonTools.jsonToBean(body, Echo.class).body);
        } finally {
            server.stop(0);
            // Clearing these in finally keeps the trust store from leaking into other tests in the
            // same JVM.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
