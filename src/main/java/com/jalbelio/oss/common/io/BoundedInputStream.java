/*
 * Wraps a stream and reports end of stream once max bytes have been passed on, counting them in
 * pos. The stream and the limit are set through chained setters, and both must be set before the
 * first read.
 */
package com.jalbelio.oss.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * 最多读取 max 个字节的输入流
 */
public class BoundedInputStream extends InputStream {
    private InputStream stream;
    /**
     * max starts at 0, so until setMax is called, pos >= max holds and every read returns -1.
     */
    private long max;
    private long pos = 0;

    public BoundedInputStream setMax(long max) {
        this.max = max;
        return this;
    }

    public BoundedInputStream setStream(InputStream stream) {
        this.stream = stream;
        return this;
    }

    @Override
    public int read() throws IOException {
        if (pos >= max) {
            return -1;
        }
        int b = stream.read();
        if (b != -1) {
            pos++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (pos >= max) {
            return -1;
        }
        // Asks the wrapped stream for no more than the bytes left. For example, with max 10, pos 8
        // and len 4096 it requests 2. The cast cannot overflow because the result is at most len.
        int read = stream.read(b, off, (int) Math.min(len, max - pos));
        // An end-of-stream -1 or a zero-length read leaves pos unchanged.
        if (read > 0) {
            pos += read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        // close also works when setStream was never called.
        if (null != stream) {
            stream.close();
        }
    }
}
