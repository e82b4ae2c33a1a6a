/*
 * Describes one listed object by its key and its size in bytes; the tests expect 5 for the content
 * "12345".
 */
package com.jalbelio.oss.entity;

/**
 * 存储空间中的对象
 */
public class OssObject {
    private String key;
    private long size;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
