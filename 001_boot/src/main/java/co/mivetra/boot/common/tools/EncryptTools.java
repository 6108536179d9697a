/*
 * Hashing helpers that return lowercase hex strings: MD5, SHA-256, SHA-256 chained into MD5, and
 * HMAC-SHA256. md5, sha256 and hmacSHA256 return null on blank input or on a failure.
 */
package co.mivetra.boot.common.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptTools {

    private static Logger log = LoggerFactory.getLogger(EncryptTools.class);

    private EncryptTools() {
    }

    public static String md5(String str) {
        return encode(str, "MD5");
    }

    public static String sha256(String str) {
        return encode(str, "SHA-256");
    }

    public static String createPassword(String str) {
        // Hashes the 64-character SHA-256 hex text, not the raw digest, so the result is 32 hex
        // characters.
        return md5(sha256(str));
    }

    public static String hmacSHA256(String data, String key) {
        if (StringTools.isBlank(data, key)) {
            return null;
        }
        try {
            String method = "HmacSHA256";
            Mac sha256Hmac = Mac.getInstance(method);
            // Both the key and the data are encoded as UTF-8 before signing.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StringTools.UTF8.name()), method);
            sha256Hmac.init(secretKey);
            byte[] array = sha256Hmac.doFinal(data.getBytes(StringTools.UTF8.name()));
            return byteArray2StringBuilder(array).toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private static String encode(String str, String method) {
        if (StringTools.isBlank(str)) {
            return null;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(method);
            // Unlike the HMAC path, the input is encoded with the platform default charset.
            byte[] array = md.digest(str.getBytes());
            return byteArray2StringBuilder(array).toString();
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public static StringBuilder byteArray2StringBuilder(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : array) {
            // Masking with 0xFF drops the sign, and setting 0x100 forces three hex digits so small
            // bytes keep a leading zero: 0x0A becomes 10a and substring(1, 3) keeps 0a, while -1
            // becomes 1ff and keeps ff.
            sb.append(Integer.toHexString((aByte & 0xFF) | 0x100).substring(1, 3));
        }
        return sb;
    }

}
