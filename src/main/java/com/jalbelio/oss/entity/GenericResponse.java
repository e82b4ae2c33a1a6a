/*
 * Carries the outcome of a call: an acknowledged flag, a status code and a message. The setters
 * return this, so a response can be built in one chained expression.
 */
package com.jalbelio.oss.entity;

/**
 * 通用响应
 */
public class GenericResponse {
    /**
     * Defaults to false, with code 0 and a null message, until set.
     */
    private boolean acknowledged;
    private int code;
    private String message;

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public GenericResponse setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
        return this;
    }

    public int getCode() {
        return code;
    }

    public GenericResponse setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public GenericResponse setMessage(String message) {
        this.message = message;
        return this;
    }
}
