/*
 * Runs each OssClient operation against the stub storage service and checks the results: bucket
 * create, ACL, list and delete; object put, list, existence, folder, delete and ranged get; share
 * links; a hand-signed stream upload; and refused requests. Buckets come from newBucket or a
 * counter-based name, so tests do not collide. assertRefused with the Call interface checks that a
 * call fails with an OssException carrying an exact message. The last test uses an endpoint with
 * no service behind it, so those checks pass only when the argument is rejected before any request
 * is sent.
 */
package com.jalbelio.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalbelio.oss.auth.Signer;
import com.jalbelio.oss.entity.Acl;
import com.jalbelio.oss.entity.Bucket;
import com.jalbelio.oss.entity.OssObject;
import com.jalbelio.oss.entity.object.GetObjectRequest;
import com.jalbelio.oss.entity.object.GetObjectResponse;
import com.jalbelio.oss.entity.object.ObjectMetadata;
import com.jalbelio.oss.exception.OssException;
import com.jalbelio.oss.util.DateUtil;
import com.jalbelio.oss.util.Headers;
import com.jalbelio.oss.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * 通过 OssClient 对 stubs/ 中的存储服务替身执行各项任务
 */
public class OssClientTest extends AgainstStub {

    @Test
    public void createsBucketsPrivateByDefaultOrWithAcl() throws Exception {
        // Created through createBucket with no ACL argument, to show that such a bucket reads back
        // as PRIVATE.
        String name = "bucket-" + COUNTER.incrementAndGet();
        assertTrue(oss.createBucket(name).isAcknowledged());
        Bucket info = oss.infoBucket(name);
        assertEquals(name, info.getName());
        assertEquals(Acl.PRIVATE, info.getAcl());
        assertEquals(Acl.PUBLIC_READ, oss.infoBucket(newBucket(Acl.PUBLIC_READ)).getAcl());
    }

    @Test
    public void setsBucketAcl() throws Exception {
        String name = newBucket(Acl.PRIVATE);
        assertTrue(oss.setBucketAcl(name, Acl.PUBLIC_READ_WRITE).isAcknowledged());
        assertEquals(Acl.PUBLIC_READ_WRITE, oss.infoBucket(name).getAcl());
    }

    @Test
    public void listsAndDeletesBuckets() throws Exception {
        String kept = newBucket(Acl.PRIVATE);
        String deleted = newBucket(Acl.PRIVATE);
        assertTrue(bucketNames().contains(deleted));
        assertTrue(oss.deleteBucket(deleted).isAcknowledged());
        assertTrue(bucketNames().contains(kept));
        assertFalse(bucketNames().contains(deleted));
    }

    /**
     * Reduces listBuckets to names so the test can check membership before and after a delete.
     */
    private static List<String> bucketNames() throws OssException {
        List<String> names = new ArrayList<String>();
        for (Bucket bucket : oss.listBuckets()) {
            names.add(bucket.getName());
        }
        return names;
    }

    @Test
    public void listsObjectsByPrefixOffsetAndLimit() throws Exception {
        String bucket = newBucket(Acl.PRIVATE);
        ObjectMetadata meta = new ObjectMetadata();
        oss.putObject(bucket, KEY, "12345", meta);
        // The key has a non-ASCII letter and a space, so the prefix listing also checks that such
        // keys come back decoded.
        oss.putObject(bucket, "docs/ü b.txt", "1", meta);
        oss.putObject(bucket, "other.txt", "1", meta);
        List<OssObject> docs = oss.listObjects(bucket, "docs/", 0, 10);
        // Two results under "docs/" means KEY also falls under that prefix, while "other.txt" does
        // not.
        assertEquals(2, docs.size());
        assertEquals("docs/ü b.txt", docs.get(0).getKey());
        // Empty prefix lists everything; offset 1 with limit 1 skips one entry and yields only
        // KEY, whose size 5 is the length of "12345".
        List<OssObject> page = oss.listObjects(bucket, "", 1, 1);
        assertEquals(1, page.size());
        assertEquals(KEY, page.get(0).getKey());
        assertEquals(5, page.get(0).getSize());
    }

    @Test
    public void putsObjectsInEveryForm() throws Exception {
        String bucket = newBucket(Acl.PRIVATE);
        ObjectMetadata meta = new ObjectMetadata();
        meta.setCache_control("no-cache");
        // UTF-8 encoding gives multi-byte characters, so a length taken from characters instead of
        // bytes would truncate the content.
        byte[] bytes = "内容 body".getBytes(StandardCharsets.UTF_8);
        File file = temp.newFile("upload.json");
        Files.write(file.toPath(), bytes);

        // Each key sits under its own prefix (s, b, i, l, f), one for each putObject overload:
        // String, byte[], stream, stream with length, and File.
        assertTrue(oss.putObject(bucket, "s/" + KEY, new String(bytes, StandardCharsets.UTF_8), meta).isAcknowledged());
        assertTrue(oss.putObject(bucket, "b/" + KEY, bytes, meta).isAcknowledged());
        assertTrue(oss.putObject(bucket, "i/" + KEY, new ByteArrayInputStream(bytes), meta).isAcknowledged());
        assertTrue(oss.putObject(bucket, "l/" + KEY, new ByteArrayInputStream(bytes), bytes.length, meta)
                .isAcknowledged());
        assertTrue(oss.putObject(bucket, "f/x.bin", file, meta).isAcknowledged());
        for (String key : new String[] {"s/" + KEY, "b/" + KEY, "i/" + KEY, "l/" + KEY, "f/x.bin"}) {
            assertArrayEquals(key, bytes, download(bucket, key));
        }
        GetObjectResponse response = oss.getObject(bucket, "s/" + KEY);
        // The String put reports text/plain even though the metadata set only cache-control, which
        // comes back as given.
        assertEquals("text/plain", response.getMetadata().getContent_type());
        assertEquals("no-cache", response.getMetadata().getCache_control());
        response.close();
        response = oss.getObject(bucket, "f/x.bin");
        // The key ends in .bin but the local file is upload.json, so the reported type follows the
        // file name rather than the key.
        assertEquals("application/json", response.getMetadata().getContent_type());
        response.close();
    }

    @Test
    public void tellsExistenceMakesFoldersAndDeletes() throws Exception {
        String bucket = newBucket(Acl.PRIVATE);
        oss.putObject(bucket, KEY, "x", new ObjectMetadata());
        assertTrue(oss.isExist(bucket, KEY));
        assertFalse(oss.isExist(bucket, "absent " + KEY));

        // A folder is a key ending in "/"; a non-ASCII name with a space also checks key encoding.
        assertTrue(oss.mkdir(bucket, "新 folder/", new ObjectMetadata()).isAcknowledged());
        assertTrue(oss.isExist(bucket, "新 folder/"));

        assertTrue(oss.deleteObject(bucket, KEY).isAcknowledged());
        assertFalse(oss.isExist(bucket, KEY));
    }

    @Test
    public void downloadsRangesWithMetadata() throws Exception {
        String bucket = newBucket(Acl.PRIVATE);
        ObjectMetadata meta = new ObjectMetadata();
        meta.setContent_language("zh-CN");
        oss.putObject(bucket, KEY, "0123456789", meta);
        GetObjectRequest request = new GetObjectRequest();
        request.setBucketName(bucket);
        request.setKey(KEY);
        // The range is inclusive at both ends: bytes 2 to 5 of "0123456789" are "2345", four
        // bytes.
        request.setRange(2, 5);
        assertArrayEquals("2345".getBytes(), read(oss.getObject(request)));

        File file = temp.newFile();
        // The File overload writes the range to disk and returns only the metadata, which includes
        // the language set on upload and the bucket's PRIVATE ACL.
        ObjectMetadata back = oss.getObject(request, file);
        assertArrayEquals("2345".getBytes(), Files.readAllBytes(file.toPath()));
        assertEquals("text/plain", back.getContent_type());
        assertEquals("zh-CN", back.getContent_language());
        assertEquals(Acl.PRIVATE, back.getAcl());
    }

    @Test
    public void sharesWithTokenOrPlainUrl() throws Exception {
        String secret = newBucket(Acl.PRIVATE);
        oss.putObject(secret, KEY, "secret", new ObjectMetadata());
        // A private bucket needs a token in the link, and the link must work for a plain GET with
        // no authorization header.
        String url = oss.shareObject(secret, KEY, 60);
        assertTrue(url, url.contains("?token="));
        assertEquals("secret", HttpUtil.get(url, new Headers()).getBody());
        assertRefused("no such object", () -> oss.shareObject(secret, "absent " + KEY, 60));

        String open = newBucket(Acl.PUBLIC_READ);
        oss.putObject(open, KEY, "open", new ObjectMetadata());
        // A public-read bucket with expire 0 yields a plain link on the "objects." host with the
        // key URL-encoded.
        url = oss.shareObject(open, KEY, 0);
        assertEquals(endpoint.replace("//", "//objects.") + "/" + open + "/" + URLEncoder.encode(KEY, "UTF-8"), url);
        assertEquals("open", HttpUtil.get(url, new Headers()).getBody());
    }

    @Test
    public void putStreamWithoutLengthSendsWholeFile() throws Exception {
        String bucket = newBucket(Acl.PRIVATE);
        byte[] bytes = new byte[700 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            // i * 31 truncated to a byte gives a non-repeating pattern over short spans, so
            // shifted or duplicated chunks would not compare equal.
            bytes[i] = (byte) (i * 31);
        }
        File file = temp.newFile();
        Files.write(file.toPath(), bytes);
        String key = URLEncoder.encode(KEY, "UTF-8");
        // The date header is set before signing because Signer.sign takes the headers as input;
        // changing them afterwards would break the signature.
        Headers headers = new Headers().raw("date", DateUtil.formatRfc822Date(new Date()));
        headers.authorization(Signer.getOssAuthorization(AK, Signer.sign("PUT", headers, SK, "/" + bucket + "/" + key)));
        try (FileInputStream input = new FileInputStream(file)) {
            // putStream is given no length, so the test checks that all 700 KiB still arrive, not
            // only a first buffer.
            assertEquals(200, HttpUtil.putStream(endpoint.replace("//", "//objects.") + "/" + bucket + "/" + key,
                    headers, input).getStatus());
        }
        assertArrayEquals(bytes, download(bucket, KEY));
    }

    @Test
    public void refusesBadRequests() throws Exception {
        try {
            // A client built with the right key id but another secret must be refused by the
            // server with a signature mismatch.
            new OssClient(endpoint, AK, "wrong-sk").createBucket("refused");
            fail("a wrong secret key was accepted");
        } catch (OssException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("signature does not match"));
        }
        String bucket = newBucket(Acl.PRIVATE);
        try {
            oss.getObject(bucket, "missing");
            fail("a missing object was served");
        } catch (OssException expected) {
        }
        try {
            oss.isExist("no-such-bucket", KEY);
            fail("a missing bucket was answered");
        } catch (OssException expected) {
        }
        // 无服务的地址：参数错误须在发出请求前被拒绝
        Oss offline = new OssClient("http://oss.test:1", AK, SK);
        GetObjectRequest request = new GetObjectRequest();
        request.setBucketName(bucket);
        request.setKey(KEY);
        // Start 5 after end 2 is an empty, invalid range.
        request.setRange(5, 2);
        assertRefused("request range is invalid", () -> offline.getObject(request));
        assertRefused("request range is invalid", () -> offline.getObject(request, temp.newFile()));
        assertRefused("expire is invalid", () -> offline.shareObject(bucket, KEY, -1));
    }

    /**
     * Unlike Runnable, this interface lets the lambdas throw checked exceptions.
     */
    interface Call {
        void run() throws Exception;
    }

    private static void assertRefused(String message, Call call) throws Exception {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not handle, so an accepted
            // call fails the test.
            fail("accepted: " + message);
        } catch (OssException e) {
            // The message must match exactly; any exception other than OssException propagates and
            // fails the test.
            assertEquals(message, e.getMessage());
        }
    }
}
