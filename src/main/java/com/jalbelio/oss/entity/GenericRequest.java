/*
 * Holds the bucket name and object key that identify one object. Both start null and are set
 * separately.
 */
package com.jalbelio.oss.entity;

/**
 * 通用请求
 */
public class GenericRequest {
    private String bucketName;
    private String key;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
