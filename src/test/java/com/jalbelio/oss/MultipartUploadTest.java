/*
 * Checks multipart upload against the stub service with files built in the temporary folder at the
 * needed size. The three tests cover a two-part upload through a two-step handler chain, a
 * 1000-byte file sent through the same call, and a failed upload that is resumed. Each test
 * creates its own bucket with newBucket from AgainstStub, uploads through oss.multipartUpload,
 * then downloads and compares bytes.
 */
package com.jalbelio.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalbelio.oss.entity.Acl;
import com.jalbelio.oss.entity.object.ObjectMetadata;
import com.jalbelio.oss.handler.UploadPreHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

import org.junit.Test;

/**
 * 分块上传：文件在运行时生成于临时目录，大小只够所测的分块数
 */
public class MultipartUploadTest extends AgainstStub {
    /**
     * Part size of 32 MiB; the tests size files as multiples of it, so 2 * PART gives two full
     * parts and PART + 1000 gives one full part plus a 1000-byte tail.
     */
    private static final int PART = 32 * 1024 * 1024;

    /** 对每个字节做 op 的处理器，可接下一个处理器 */
    static UploadPreHandler handler(final IntUnaryOperator op, final UploadPreHandler next) {
        // Rewrites the array in place, so the next handler in the chain sees this handler's
        // output; the (byte) cast keeps the low 8 bits of whatever op returns.
        return new UploadPreHandler() {
            @Override
            public void preHandle(byte[] data) {
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) op.applyAsInt(data[i]);
                }
            }

            @Override
            public UploadPreHandler next() {
                return next;
            }
        };
    }

    private File newFile(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable for a given size.
        new Random(size).nextBytes(bytes);
        File file = temp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void uploadsPartsInParallelThroughTheHandlerChain() throws Exception {
        String bucket = newBucket(Acl.PRIVATE);
        // 两个整块同时在途
        File file = newFile(2 * PART);
        // The XOR step runs before the +1 step, and the expected bytes below follow that order:
        // 0x01 ^ 0x5A = 0x5B, plus 1 gives 0x5C, while the reverse order would give 0x02 ^ 0x5A =
        // 0x58.
        UploadPreHandler chain = handler(b -> b ^ 0x5A, handler(b -> b + 1, null));

        assertTrue(oss.multipartUpload(bucket, KEY, file, new ObjectMetadata(), 1, chain).isAcknowledged());
        byte[] expected = Files.readAllBytes(file.toPath());
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) ((expected[i] ^ 0x5A) + 1);
        }
        assertArrayEquals(expected, download(bucket, KEY));
        // 上传线程不得让程序在 main 结束后继续运行
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads from Executors' default factory are named "pool-N-thread-M"; any such thread
            // still alive must be a daemon.
            assertTrue(thread.getName(), !thread.getName().startsWith("pool-") || thread.isDaemon());
        }
    }

    @Test
    public void smallFileGoesAsOnePlainPut() throws Exception {
        String bucket = newBucket(Acl.PRIVATE);
        File file = newFile(1000);
        assertTrue(oss.multipartUpload(bucket, KEY, file, new ObjectMetadata(), 1,
                handler(b -> b + 1, null)).isAcknowledged());
        // The download equals the unchanged file, so the +1 handler passed with the call left the
        // stored bytes untouched.
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(bucket, KEY));
        try {
            oss.multipartUpload(bucket, KEY, new File(temp.getRoot(), "missing"), new ObjectMetadata(), 1);
            fail("a missing file was accepted");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void resumeSendsOnlyTheLostPart() throws Exception {
        String bucket = newBucket(Acl.PRIVATE);
        File file = newFile(PART + 1000);
        UploadPreHandler losesLastPart = new UploadPreHandler() {
            @Override
            public void preHandle(byte[] data) {
                // Only the 1000-byte tail is shorter than PART, so the full first part goes
                // through and the tail fails.
                if (data.length < PART) {
                    throw new IllegalStateException("part lost on purpose");
                }
            }

            @Override
            public UploadPreHandler next() {
                return null;
            }
        };
        assertFalse(oss.multipartUpload(bucket, KEY, file, new ObjectMetadata(), 1, losesLastPart).isAcknowledged());
        // A failed upload must leave no visible object under the key.
        assertFalse(oss.isExist(bucket, KEY));

        final AtomicInteger handled = new AtomicInteger();
        // Reuses the same file object, so the second call can find the part that was already
        // stored.
        assertTrue(oss.multipartUpload(bucket, KEY, file, new ObjectMetadata(), 1, handler(b -> {
            handled.incrementAndGet();
            return b;
        }, null)).isAcknowledged());
        // 只有 1000 字节的末块再次经过处理链并发出
        assertEquals(1000, handled.get());
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(bucket, KEY));
    }
}
