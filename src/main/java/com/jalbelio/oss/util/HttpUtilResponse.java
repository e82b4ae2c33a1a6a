/*
 * Pairs a response's HTTP status code with its body as text; the tests read getStatus after a put
 * and getBody after a get.
 */
package com.jalbelio.oss.util;

/**
 * HTTP 响应的状态码与响应体
 */
public class HttpUtilResponse {
    private int status;
    private String body;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
