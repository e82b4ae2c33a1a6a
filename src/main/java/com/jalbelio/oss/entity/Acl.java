/*
 * Lists three access levels, each tied to the lowercase hyphenated name sent in the x-oss-acl
 * header; the JSONField names give fastjson the same strings.
 */
package com.jalbelio.oss.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 访问权限，名称随 x-oss-acl 请求头及 JSON 传递
 */
public enum Acl {
    @JSONField(name = "private")
    PRIVATE("private"),
    @JSONField(name = "public-read")
    PUBLIC_READ("public-read"),
    @JSONField(name = "public-read-write")
    PUBLIC_READ_WRITE("public-read-write");

    private String name;

    Acl(String name) {
        this.name = name;
    }

    /**
    * 获取权限名称
    **/
    public String getName() {
        return name;
    }
}
