package com.jalbelio.oss.handler;

/**
 * 分块上传前的预处理（责任链），如分块加密；由调用方实现
 */
public interface UploadPreHandler {

    /**
    * 原地处理分块内容
    **/
    void preHandle(byte[] data);

    /**
    * 下一个处理器，没有则为 null
    **/
    UploadPreHandler next();
}
