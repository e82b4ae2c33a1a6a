/*
 * Builds and signs the OSS string-to-sign: the method, Content-MD5, Content-Type and Date lines,
 * then the x-oss- headers sorted by HeaderSorter, then the resource from getCanonicalizedResource.
 * The result is signed with the secret by HmacSHA1Signature, and getOssAuthorization wraps the
 * signature for the authorization header.
 */
package com.jalbelio.oss.auth;

import com.jalbelio.oss.util.HeaderSorter;
import com.jalbelio.oss.util.Headers;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class Signer {

    public static String sign(String method, Headers headers, String sk, String canonicalizedResource) {
        Map<String, String> ossHeaders = new HashMap<String, String>();
        for (Map.Entry<String,String> entry : headers.entrySet()) {
            if (entry.getKey().toLowerCase().startsWith("x-oss-")) {
                // Lowercasing keeps the sort order and the signed text independent of the caller's
                // case; names that differ only in case collapse into one entry.
                ossHeaders.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }
        HeaderSorter headerSorter = new HeaderSorter(ossHeaders);
        String canonicalizedOSSHeaders = "";
        for (Pair<String, String> pair : headerSorter.getSorted()) {
            canonicalizedOSSHeaders += pair.getKey() + ":" + pair.getValue() + "\n";
        }

        // These three are looked up by exact lowercase key; an absent one gives an empty line, not
        // the text null.
        String date = headers.get("date") == null ? "" : headers.get("date");
        String contentType = headers.get("content-type") == null ? "" : headers.get("content-type");
        String contentMd5 = headers.get("content-md5") == null ? "" : headers.get("content-md5");

        // E.g. PUT, type text/plain, date D, x-oss-meta-a set to 1 and resource /b/k give
        // PUT\n\ntext/plain\nD\nx-oss-meta-a:1\n/b/k.
        String signStr = method + "\n" +
                contentMd5 + "\n" +
                contentType + "\n" +
                date + "\n" +
                canonicalizedOSSHeaders +
                canonicalizedResource;

        HmacSHA1Signature signature = new HmacSHA1Signature();
        return signature.computeSignature(sk, signStr);
    }

    public static String getOssAuthorization(String ak, String sign) {
        return "OSS " + ak + ":" + sign;
    }

    /**
     * E.g. (b, k, acl) gives /b/k?acl; an empty bucket gives / followed by the subresource.
     */
    public static String getCanonicalizedResource(String bucketName, String objectName, String subResource) {
        if (!"".equals(subResource))
            subResource = "?" + subResource;
        if ("".equals(bucketName))
            return String.format("/%s%s", bucketName, subResource);
        return String.format("/%s/%s%s", bucketName, objectName, subResource);
    }
}
