/*
 * Base for the client tests. Once per test class it starts the stub server on a free loopback
 * port, points an OssClient at it with matching keys, and stops the server afterward. The helpers
 * create uniquely named buckets and download whole objects. The fields are static, so every
 * subclass shares them, and each class's run reassigns them.
 */
package com.jalbelio.oss;

import static org.junit.Assert.assertTrue;

import com.jalbelio.oss.entity.Acl;
import com.jalbelio.oss.entity.object.GetObjectResponse;
import com.jalbelio.oss.exception.OssException;
import com.jalbelio.oss.stub.StubOssServer;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * 测试基类：进程内启动 stubs/ 中的存储服务替身，并建好指向它的 OssClient
 */
public abstract class AgainstStub {
    /**
     * The stub and the client get the same key pair; a client with another secret is expected to
     * be refused.
     */
    static final String AK = "test-ak";
    static final String SK = "test-sk";
    /** 含 /、空格和非 ASCII 字符的对象名 */
    static final String KEY = "docs/季度 报告.txt";
    /**
     * Shared by all test classes, so bucket names never repeat within one JVM.
     */
    static final AtomicInteger COUNTER = new AtomicInteger();

    static StubOssServer stub;
    static OssClient oss;
    static String endpoint;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 lets the system pick a free port, which is why the endpoint is built only after
        // start, from getPort.
        stub = new StubOssServer(0, AK, SK);
        endpoint = "http://oss.test:" + stub.getPort();
        oss = new OssClient(endpoint, AK, SK);
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.shutdown();
    }

    static String newBucket(Acl acl) throws OssException {
        String name = "bucket-" + COUNTER.incrementAndGet();
        // Asserting acknowledgment stops the test at the point where a bucket could not be
        // created.
        assertTrue(oss.createBucket(name, acl).isAcknowledged());
        return name;
    }

    static byte[] read(GetObjectResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The body is copied before close, because close shuts the stream and releases the
        // connection.
        oss.write(response, out);
        response.close();
        return out.toByteArray();
    }

    static byte[] download(String bucket, String key) throws Exception {
        return read(oss.getObject(bucket, key));
    }

}
