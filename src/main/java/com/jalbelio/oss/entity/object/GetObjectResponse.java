/*
 * Holds the result of a download: the response headers, the still-open body stream and the
 * HttpMethod that owns the connection. A caller reads the body from getInputStream, may rebuild
 * metadata from the headers with getMetadata, and must then call close, which closes the stream
 * before releasing the connection.
 */
package com.jalbelio.oss.entity.object;

import com.jalbelio.oss.entity.Acl;
import com.jalbelio.oss.util.Headers;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpMethod;

/**
 * 获取对象的响应，持有未读完的连接，用完须 close
 */
public class GetObjectResponse {
    private int status;
    private Headers headers;
    private InputStream inputStream;
    private HttpMethod method;
    private String error;
    private String bucketName;
    private String key;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setHeaders(Headers headers) {
        this.headers = headers;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
    * 由响应头还原对象元数据，头名称须与服务端返回的完全一致
    **/
    public ObjectMetadata getMetadata() {
        ObjectMetadata metadata = new ObjectMetadata();
        // headers must have been set before this is called.
        metadata.setContent_type(headers.get("Content-Type"));
        metadata.setCache_control(headers.get("Cache-Control"));
        metadata.setContent_disposition(headers.get("Content-Disposition"));
        metadata.setContent_encoding(headers.get("Content-Encoding"));
        metadata.setContent_language(headers.get("Content-Language"));
        metadata.setContent_md5(headers.get("Content-MD5"));
        metadata.setExpires(headers.get("Expires"));
        // Compares the x-oss-acl value with each Acl name using exact, case-sensitive equals. For
        // example, "public-read" gives PUBLIC_READ. If no name matches, or the header is absent,
        // the metadata's acl stays unset.
        for (Acl acl : Acl.values()) {
            if (acl.getName().equals(headers.get("x-oss-acl"))) {
                metadata.setAcl(acl);
            }
        }
        return metadata;
    }

    /**
    * 关闭流并释放连接
    **/
    public void close() throws IOException {
        // The finally block releases the connection even when closing the stream throws, and that
        // exception still reaches the caller. The null checks let close run on a response that was
        // only partly filled.
        try {
            if (null != inputStream) {
                inputStream.close();
            }
        } finally {
            if (null != method) {
                method.releaseConnection();
            }
        }
    }
}
