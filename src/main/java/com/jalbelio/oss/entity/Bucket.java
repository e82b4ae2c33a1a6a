/*
 * Carries a bucket's name and its Acl, which the tests read back from infoBucket and listBuckets.
 */
package com.jalbelio.oss.entity;

/**
 * 存储空间
 */
public class Bucket {
    private String name;
    private Acl acl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Acl getAcl() {
        return acl;
    }

    public void setAcl(Acl acl) {
        this.acl = acl;
    }
}
