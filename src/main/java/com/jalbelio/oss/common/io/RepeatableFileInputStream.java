/*
 * Reads through a FileInputStream and makes mark and reset work by saving and restoring the
 * position of the file's channel. A caller can therefore re-read the same bytes from the marked
 * point as often as needed.
 */
package com.jalbelio.oss.common.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 支持 mark 与 reset 的文件输入流，reset 回到 mark 时的文件位置
 */
public class RepeatableFileInputStream extends InputStream {
    private FileInputStream fis;
    private long markPoint;

    public RepeatableFileInputStream(FileInputStream fis) throws IOException {
        this.fis = fis;
        // The starting mark is the channel position at construction, so reset without a prior mark
        // goes back there, not to the start of the file.
        this.markPoint = fis.getChannel().position();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readlimit) {
        try {
            markPoint = fis.getChannel().position();
        } catch (IOException e) {
            // mark cannot declare IOException, so a failure to read the position is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void reset() throws IOException {
        // Moving the channel also moves the stream, because a FileInputStream and its channel
        // share one file position.
        fis.getChannel().position(markPoint);
    }

    @Override
    public int read() throws IOException {
        return fis.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return fis.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        fis.close();
    }
}
