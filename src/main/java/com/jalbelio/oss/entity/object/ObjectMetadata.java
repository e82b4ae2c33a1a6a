/*
 * Holds settings for an object as plain fields with getters and setters. Nothing is validated or
 * parsed, so each getter returns exactly what was last set.
 */
package com.jalbelio.oss.entity.object;

import com.jalbelio.oss.entity.Acl;

public class ObjectMetadata {

    /**
     * Defaults to Acl.PRIVATE, so an unset ACL is never null unless setAcl(null) is called.
     */
    private Acl acl = Acl.PRIVATE;
    /**
     * These string fields, and expires below, start as null and stay null until their setter runs;
     * expires is kept as text, not as a date type.
     */
    private String cache_control;
    private String content_disposition;
    private String content_encoding;
    private String content_md5;
    private String content_language;
    private String content_type;

    private String expires;


    public Acl getAcl() {
        return acl;
    }

    public void setAcl(Acl acl) {
        this.acl = acl;
    }

    public String getCache_control() {
        return cache_control;
    }

    public void setCache_control(String cache_control) {
        this.cache_control = cache_control;
    }

    public String getContent_disposition() {
        return content_disposition;
    }

    public void setContent_disposition(String content_disposition) {
        this.content_disposition = content_disposition;
    }

    public String getContent_encoding() {
        return content_encoding;
    }

    public void setContent_encoding(String content_encoding) {
        this.content_encoding = content_encoding;
    }

    public String getContent_md5() {
        return content_md5;
    }

    public void setContent_md5(String content_md5) {
        this.content_md5 = content_md5;
    }

    public String getContent_language() {
        return content_language;
    }

    public void setContent_language(String content_language) {
        this.content_language = content_language;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }
}
