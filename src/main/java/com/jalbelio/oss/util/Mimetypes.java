/*
 * Serves one shared instance that looks up a content type from a file name in the JDK's
 * FileNameMap, and falls back to application/octet-stream when the table has no entry.
 */
package com.jalbelio.oss.util;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * 按扩展名取内容类型，表由 JDK 提供，未知时为 application/octet-stream
 */
public class Mimetypes {
    private static final String DEFAULT_MIMETYPE = "application/octet-stream";
    private static final Mimetypes INSTANCE = new Mimetypes();

    private FileNameMap fileNameMap = URLConnection.getFileNameMap();

    public static Mimetypes getInstance() {
        return INSTANCE;
    }

    public String getMimetype(String name) {
        // The JDK table returns null for a name it does not know, and that null is replaced by the
        // default.
        String mimetype = fileNameMap.getContentTypeFor(name);
        return mimetype == null ? DEFAULT_MIMETYPE : mimetype;
    }

    /**
     * Only the file's name is used; its content is never read.
     */
    public String getMimetype(File file) {
        return getMimetype(file.getName());
    }
}
