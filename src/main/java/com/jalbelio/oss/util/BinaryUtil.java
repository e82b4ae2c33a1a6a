/*
 * Turns a byte array into the base64 text of its MD5 digest, the form a Content-MD5 header
 * carries.
 */
package com.jalbelio.oss.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class BinaryUtil {

    /**
    * 计算 Content-MD5：MD5 摘要的 base64 编码
    **/
    public static String encodeMD5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so the checked exception is only wrapped.
            throw new IllegalStateException(e);
        }
    }
}
