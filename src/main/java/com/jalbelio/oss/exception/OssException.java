/*
 * Checked exception that carries only a message, without a cause.
 */
package com.jalbelio.oss.exception;

public class OssException extends Exception {
    private static final long serialVersionUID = -1824067215464733890L;
    public OssException(String message) {
        super(message);
    }
}
