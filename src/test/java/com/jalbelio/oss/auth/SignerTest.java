/*
 * Checks Signer against an HMAC-SHA1 computed independently over a hand-built string to sign, and
 * checks the Authorization format and the canonical resource forms.
 */
package com.jalbelio.oss.auth;

import static org.junit.Assert.assertEquals;

import com.jalbelio.oss.util.Headers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SignerTest {

    @Test
    public void signsTheJavadocExampleAndBuildsResources() throws Exception {
        String date = "Thu, 17 Dec 2026 04:00:00 GMT";
        Headers headers = new Headers().raw("date", date).raw("x-oss-meta-a", "1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("sk".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The string to sign is "GET", an empty Content-MD5 line, an empty Content-Type line, the
        // date, one x-oss line and then the resource /b/o.
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(("GET\n\n\n" + date + "\nx-oss-meta-a:1\n/b/o").getBytes(StandardCharsets.UTF_8)));

        assertEquals(expected, Signer.sign("GET", headers, "sk", "/b/o"));
        // The header value is "OSS ", the access key, ":" and the signature.
        assertEquals("OSS ak:" + expected, Signer.getOssAuthorization("ak", expected));
        // An empty bucket and key reduce to "/".
        assertEquals("/", Signer.getCanonicalizedResource("", "", ""));
        // The subresource follows "?" after the bucket path.
        assertEquals("/b/?acl=", Signer.getCanonicalizedResource("b", "", "acl="));
        // A key that is already encoded is kept unchanged.
        assertEquals("/b/a%2Fb+c.txt", Signer.getCanonicalizedResource("b", "a%2Fb+c.txt", ""));
    }
}
