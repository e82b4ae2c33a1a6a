/*
 * Computes an HMAC-SHA1 of a string under a string key, both taken as UTF-8 bytes, and returns the
 * digest as base64 text. Each call builds its own Mac, so calls share no state.
 */
package com.jalbelio.oss.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSHA1Signature {
    private static final String ALGORITHM = "HmacSHA1";

    /**
    * 以 key 对 data 做 HMAC-SHA1，返回 base64 编码
    **/
    public String computeSignature(String key, String data) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // HmacSHA1 is an algorithm every Java platform must provide, so the checked exception
            // is only wrapped as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
