/*
 * Wraps an HTTP object-storage service. Each public operation fills a Headers set, signs it with
 * signRequest, and sends it through HttpUtil to a URL built from the configured endpoint. The
 * reply becomes a GenericResponse, a typed entity or an OssException. Bucket calls go to a host
 * prefixed with "buckets." and object calls to one prefixed with "objects.", and keys are
 * URL-encoded before they are signed and placed in the path. Files of at least 32 MiB go through
 * multipartUpload: it asks the server for the missing part numbers, sends those parts in parallel
 * on the client's pool with MultipartUploadTask, then asks the server whether the object is
 * complete.
 */
package com.jalbelio.oss;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalbelio.oss.auth.Signer;
import com.jalbelio.oss.common.io.BoundedInputStream;
import com.jalbelio.oss.entity.Acl;
import com.jalbelio.oss.entity.Bucket;
import com.jalbelio.oss.entity.GenericResponse;
import com.jalbelio.oss.entity.OssObject;
import com.jalbelio.oss.entity.object.GetObjectRequest;
import com.jalbelio.oss.entity.object.GetObjectResponse;
import com.jalbelio.oss.entity.object.ObjectMetadata;
import com.jalbelio.oss.exception.OssException;
import com.jalbelio.oss.handler.UploadPreHandler;
import com.jalbelio.oss.util.BinaryUtil;
import com.jalbelio.oss.util.DateUtil;
import com.jalbelio.oss.util.Headers;
import com.jalbelio.oss.util.HttpUtil;
import com.jalbelio.oss.util.HttpUtilResponse;
import com.jalbelio.oss.util.Mimetypes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

/**
 * Every request an instance makes is signed with the accessKey and secretKey it holds when
 * signRequest runs, and is sent to URLs rebuilt from its current endpoint.
 */
public class OssClient implements Oss {
    private String endpoint; // 请求点 - http://ip:port
    private String accessKey; // 用户公钥
    private String secretKey; // 用户秘钥
    private ExecutorService executor; // 用于实现多线程分块上传

    /**
     * The cast to long comes before the multiplication, and this value is also the exact part
     * size, so part n starts at byte n * 33554432.
     */
    private static final long MIN_MULTI_SIZE = (long) 32 * 1024 * 1024; // 限制分块大小为 32MB
    /**
     * Without the leading long cast, 1024 to the fourth power would be computed in int arithmetic
     * and overflow; the value is 1099511627776 bytes.
     */
    private static final long MAX_MULTI_SIZE = (long) 1024 * 1024 * 1024 * 1024; // 分块上传的文件大小上限为 1TB
    private static final String OBJECT_ID_KEY = "objectID"; // 文件唯一标识 - 元数据
    private static final String PART_IDS_KEY = "partID"; // 分块唯一标识 - 元数据
    private static final int MAX_THREAD = 20; // 分块上传的线程数为 20
    private static final String HTTP = "http://"; // http uri前缀
    private static final String HTTPS = "https://"; // https uri 前缀

    public OssClient(String endpoint, String accessKey, String secretKey) {
        this.endpoint = endpoint;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        // One fixed pool of 20 threads serves every multipartUpload call made on this client, so
        // parallel uploads compete for those threads.
        // The threads are daemon threads and end after 60 idle seconds, so the pool neither keeps
        // the program alive nor piles up threads across clients.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_THREAD, runnable -> {
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        pool.setKeepAliveTime(60, TimeUnit.SECONDS);
        pool.allowCoreThreadTimeOut(true);
        executor = pool; // 初始化线程池
    }

    /**
    * 存储空间操作的请求地址
    **/
    private String getBucketEndpoint() {
        String bucketEndpoint = "";
        if (endpoint.startsWith(HTTP)) {
            // replaceAll reads its first argument as a regular expression, but the prefix contains
            // no special characters, so every literal occurrence is removed.
            bucketEndpoint = endpoint.replaceAll(HTTP, "");
            bucketEndpoint = HTTP + "buckets." + bucketEndpoint;
        }

        if (endpoint.startsWith(HTTPS)) {
            bucketEndpoint = endpoint.replaceAll(HTTPS, "");
            bucketEndpoint = HTTPS + "buckets." + bucketEndpoint;
        }
        return bucketEndpoint;
    }

    /**
    * 文件操作的请求地址
    **/
    private String getObjectEndpoint() {
        // Same scheme handling as getBucketEndpoint but with the "objects." host prefix; every
        // object, multipart and share URL in this class is built on this result.
        String objectEndpoint = "";
        if (endpoint.startsWith(HTTP)) {
            objectEndpoint = endpoint.replaceAll(HTTP, "");
            objectEndpoint = HTTP + "objects." + objectEndpoint;
        }
        if (endpoint.startsWith(HTTPS)) {
            objectEndpoint = endpoint.replaceAll(HTTPS, "");
            objectEndpoint = HTTPS + "objects." + objectEndpoint;
        }
        return objectEndpoint;
    }

    /**
    * 集合以某一delimiter进行拼接
    **/
    private String join(String delimiter, List<String> elements) {
        // The delimiter goes only between elements: ["limit=100", "offset=0"] joined with "&"
        // gives "limit=100&offset=0", and an empty list gives the empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            builder.append(elements.get(i));
            if (i != (elements.size() - 1)) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

    /**
    * 获取客户端请求点
    **/
    public String getEndpoint() {
        return endpoint;
    }

    /**
    * 设置客户端请求点
    **/
    public OssClient setEndpoint(String endpoint) {
        // Returns this so setters can be chained; the endpoint URLs are rebuilt on every call, so
        // the new value is used from the next request on.
        this.endpoint = endpoint;
        return this;
    }

    /**
    * 获取用户公钥
    **/
    public String getAccessKey() {
        return accessKey;
    }

    /**
    * 设置用户公钥
    **/
    public OssClient setAccessKey(String accessKey) {
        // Takes effect at the next signRequest call, including in multipart parts still queued on
        // the pool.
        this.accessKey = accessKey;
        return this;
    }

    /**
    * 获取用户秘钥
    **/
    public String getSecretKey() {
        return secretKey;
    }

    /**
    * 设置用户秘钥
    **/
    public OssClient setSecretKey(String secretKey) {
        // Read only inside signRequest, so part tasks that have not yet run will sign with the new
        // secret.
        this.secretKey = secretKey;
        return this;
    }

    /**
    * 请勿调用我，除非你知道我再做什么!!!
    * 将对象元数据中的值填充到http请求头中
    **/
    private Headers fillFromObjectMeta(ObjectMetadata meta) {
        // Only an ACL that is set and string fields that are neither null nor empty become
        // headers, so an all-empty metadata object yields an empty set; callers add to the result
        // and must finish before signRequest runs.
        Headers headers = new Headers();
        if (null != meta.getAcl()) {
            headers.raw("x-oss-acl", meta.getAcl().getName()); // 文件权限
        }
        if (StringUtils.isNotEmpty(meta.getCache_control())) {
            headers.raw("cache-control", meta.getCache_control()); // 文件缓存配置
        }
        if (StringUtils.isNotEmpty(meta.getContent_disposition())) {
            headers.raw("content-disposition", meta.getContent_disposition()); // 内容支持
        }
        if (StringUtils.isNotEmpty(meta.getContent_encoding())) {
            headers.raw("content-encoding", meta.getContent_encoding()); // 编码方式
        }
        if (StringUtils.isNotEmpty(meta.getContent_language())) {
            headers.raw("content-language", meta.getContent_language()); // 语言
        }
        if (StringUtils.isNotEmpty(meta.getContent_md5())) {
            headers.raw("content-md5", meta.getContent_md5());
        }
        if (StringUtils.isNotEmpty(meta.getContent_type())) {
            headers.raw("content-type", meta.getContent_type()); // 文件类型
        }
        if (StringUtils.isNotEmpty(meta.getExpires())) {
            headers.raw("expires", meta.getExpires());
        }
        return headers;
    }

    /**
    * 请勿调用我，除非你知道我再做什么!!!
    * 将HTTP响应体转换为通用响应
    **/
    private GenericResponse parse(HttpUtilResponse response) {
        // The body is read into GenericResponse whatever the HTTP status, so errors are found
        // through its acknowledged flag; a missing reply gives null, which isOk reports as no
        // response.
        if (null == response) {
            return null;
        }
        return JSON.parseObject(response.getBody(), GenericResponse.class);
    }

    /**
    * 请勿调用我，除非你知道我再做什么!!!
    * 报错GET,POST,PUT,DELETE类请求
    **/
    private void isOk(GenericResponse response) throws OssException {
        // A null result means there was no reply, or its body could not be parsed into a
        // GenericResponse.
        if(response == null) {
            throw new OssException("can't get response from endpoint");
        }
        // A parsed reply still fails unless the server set acknowledged to true; the server's
        // message is appended to the exception text.
        if (!response.isAcknowledged()) {
            throw new OssException("option is wrong " + response.getMessage());
        }
    }

    /**
    * 请勿调用我，除非你知道我再做什么!!!
    * 检查GET类接口
    **/
    private void checkResponse(HttpUtilResponse resp) throws OssException {
        // Used where the body is data rather than a GenericResponse: any status other than 200
        // becomes an OssException carrying the raw body.
        if (resp == null) {
            throw new OssException("can't get response from endpoint");
        }
        if (resp.getStatus() != 200) {
            throw new OssException(resp.getBody());
        }
    }

    /**
    * 请勿调用我，除非你知道我再做什么!!!
    * 签名请求，包括日期及Authorization字段
    **/
    private void signRequest(String method, Headers headers, String bucketName, String objectName,
        String subResource) {
        // The date header is added before signing so that it is among the headers handed to
        // Signer.sign; a header added after this method returns is not given to the signer, which
        // is why every caller fills its headers first.
        headers.raw("date", DateUtil.formatRfc822Date(new Date()));
        // The signed resource is built from the bucket, object name and sub-resource exactly as
        // passed, so each caller passes the same URL-encoded key it puts in the request path.
        String sign = Signer.sign(method, headers, this.secretKey,
            Signer.getCanonicalizedResource(bucketName, objectName, subResource));
        String auth = Signer.getOssAuthorization(this.accessKey, sign);
        headers.authorization(auth);
    }

    /**
    * 创建存储空间，默认权限为私有
    **/
    @Override
    public GenericResponse createBucket(String bucketName) throws OssException {
        // Sends the same request as the two-argument overload with Acl.PRIVATE; the PUT has an
        // empty body, and the empty object name and sub-resource sign the bucket itself.
        Headers headers = new Headers();
        headers.raw("x-oss-acl", Acl.PRIVATE.getName());
        headers.raw("content-type", "text/plain; charset=UTF-8");
        signRequest("PUT", headers, bucketName, "", "");
        HttpUtilResponse resp = HttpUtil.put(getBucketEndpoint() + "/" + bucketName, headers, "");
        GenericResponse response = parse(resp);
        isOk(response);
        return response;
    }

    // 创建存储空间
    @Override
    public GenericResponse createBucket(String bucketName, Acl acl) throws OssException {
        Headers headers = new Headers();
        // acl must not be null, since its name fills the x-oss-acl header.
        headers.raw("x-oss-acl", acl.getName());
        headers.raw("content-type", "text/plain; charset=UTF-8");
        signRequest("PUT", headers, bucketName, "", "");
        HttpUtilResponse resp = HttpUtil.put(getBucketEndpoint() + "/" + bucketName, headers, "");
        GenericResponse response = parse(resp);
        isOk(response);
        return response;
    }

    // 删除存储空间
    @Override
    public GenericResponse deleteBucket(String bucketName) throws OssException {
        Headers headers = new Headers();
        // The DELETE carries no body; success is judged by the acknowledged flag in the reply, not
        // by the HTTP status.
        signRequest("DELETE", headers, bucketName, "", "");
        HttpUtilResponse resp = HttpUtil.delete(getBucketEndpoint() + "/" + bucketName, headers);
        GenericResponse response = parse(resp);
        isOk(response);
        return response;
    }

    // 设置bucket权限
    @Override
    public GenericResponse setBucketAcl(String bucketName, Acl acl) throws OssException {
        Headers headers = new Headers();
        headers.raw("x-oss-acl", acl.getName());
        headers.raw("content-type", "text/plain; charset=UTF-8");
        // The signed sub-resource is written "acl=" while the URL query is "?acl"; infoBucket
        // pairs "bucketInfo=" with "?bucketInfo" the same way.
        signRequest("PUT", headers, bucketName, "", "acl=");
        HttpUtilResponse resp = HttpUtil.put(getBucketEndpoint() + "/" + bucketName + "?acl", headers, "");
        GenericResponse response = parse(resp);
        isOk(response);
        return response;
    }

    /**
    * 列出所有存储空间
    **/
    @Override
    public List<Bucket> listBuckets() throws OssException {
        Headers headers = new Headers();
        // Empty bucket and object names sign the account-level resource, and the request goes to
        // the bucket endpoint root.
        signRequest("GET", headers, "", "", "");
        HttpUtilResponse resp = HttpUtil.get(getBucketEndpoint(), headers);
        checkResponse(resp);
        JSONArray array;
        try {
            // After a 200 status, a body that is not a JSON array becomes an OssException carrying
            // that body.
            array = JSONArray.parseArray(resp.getBody());
        } catch (Exception e) {
            throw new OssException(resp.getBody());
        }
        return array.toJavaList(Bucket.class);
    }

    /**
    * 列出存储空间详情
    **/
    @Override
    public Bucket infoBucket(String bucketName) throws OssException {
        Headers headers = new Headers();
        // The status check comes before parsing, so a failed call reports the server's body rather
        // than a parse error.
        signRequest("GET", headers, bucketName, "", "bucketInfo=");
        HttpUtilResponse resp = HttpUtil.get(getBucketEndpoint() + "/" + bucketName + "?bucketInfo", headers);
        checkResponse(resp);
        try {
            return JSONObject.parseObject(resp.getBody(), Bucket.class);
        } catch (Exception e) {
            throw new OssException(resp.getBody());
        }

    }

    @Override
    public List<OssObject> listObjects(String bucketName, String prefix, int offset, int limit) throws OssException {
        Headers headers = new Headers();
        List<String> elements = new ArrayList<String>();
        // Limits above 1000 or below zero are replaced by 100, and a negative offset by 0; a limit
        // of exactly 0 is passed through unchanged.
        if (limit > 1000 || limit < 0) {
            limit = 100;
        }
        if (offset < 0) {
            offset = 0;
        }

        elements.add("limit=" + limit);
        elements.add("offset=" + offset);
        if (StringUtils.isNotEmpty(prefix)) {
            try {
                // The prefix is URL-encoded before it enters both the signed sub-resource and the
                // query: limit 5000, offset -3 and prefix "a b" give
                // "limit=100&offset=0&prefix=a+b".
                prefix = URLEncoder.encode(prefix, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new OssException(e.getMessage());
            }
            prefix = "prefix=" + prefix;
            elements.add(prefix);
        }
        String suffix = join("&", elements);
        // The sub-resource is signed without the leading "?", while the URL gets it prepended.
        String subResource = suffix;
        if (!"".equals(suffix)) {
            suffix = "?" + suffix;
        }
        signRequest("GET", headers, bucketName, "", subResource);
        HttpUtilResponse resp = HttpUtil.get(getBucketEndpoint() + "/" + bucketName + suffix, headers);
        checkResponse(resp);
        try {
            // The body must be a JSON array of objects; any parse or conversion failure becomes an
            // OssException with the raw body.
            JSONArray array = JSONArray.parseArray(resp.getBody());
            return array.toJavaList(OssObject.class);
        } catch (Exception e) {
            throw new OssException(resp.getBody());
        }

    }

    @Override
    public GenericResponse putObject(String bucketName, String key, String input, ObjectMetadata meta)
            throws OssException {
        // String.getBytes() encodes with the platform default charset, and -1 is passed instead of
        // a length, as in the stream overload without a length.
        ByteArrayInputStream stream = new ByteArrayInputStream(input.getBytes());
        return genericPutObject(bucketName, key, stream, -1, meta);
    }

    @Override
    public GenericResponse putObject(String bucketName, String key, byte[] input, ObjectMetadata meta)
            throws OssException {
        ByteArrayInputStream stream = new ByteArrayInputStream(input);
        return genericPutObject(bucketName, key, stream, -1, meta);
    }

    @Override
    public GenericResponse putObject(String bucketName, String key, InputStream input, ObjectMetadata meta)
            throws OssException {
        return genericPutObject(bucketName, key, input, -1, meta);
    }

    @Override
    public GenericResponse putObject(String bucketName, String key, InputStream input, long length,
            ObjectMetadata meta) throws OssException {

        return genericPutObject(bucketName, key, input, length, meta);
    }

    private GenericResponse genericPutObject(String bucketName, String key,
            InputStream input, long length, ObjectMetadata metadata)
            throws OssException {

        try {
            // The key is encoded first, so the MIME lookup, the signature and the path all use the
            // encoded key; "a/b.txt" becomes "a%2Fb.txt" and stays one path segment.
            key = encode(key, "UTF-8");
            Headers headers = fillFromObjectMeta(metadata);
            // The content-type is set from the key's MIME type after the metadata headers are
            // copied and before signing, so it is among the signed headers.
            headers.raw("content-type", Mimetypes.getInstance().getMimetype(key));
            signRequest("PUT", headers, bucketName, key, ""); // 首先计算签名
            HttpUtilResponse resp = HttpUtil.putStream(getObjectEndpoint() + "/" + bucketName + "/" + key, headers,
                    input, length); // 执行上传
            GenericResponse response = parse(resp);
            isOk(response);
            return response;
        } finally {
            // The stream is closed whether the upload succeeds or throws, so callers must not
            // reuse it; a failure to close is only printed and never replaces the upload's result
            // or exception.
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
    * 上传文件
    **/
    @Override
    public GenericResponse putObject(String bucketName, String key, File file, ObjectMetadata meta)
            throws OssException {
        // Here the MIME type comes from the File rather than from the key, and the file itself is
        // handed to HttpUtil.putFile rather than opened in this method.
        String mimetype = Mimetypes.getInstance().getMimetype(file);
        Headers headers = fillFromObjectMeta(meta);
        headers.raw("content-type", mimetype);
        key = encode(key, "UTF-8");
        signRequest("PUT", headers, bucketName, key, "");
        HttpUtilResponse resp = HttpUtil.putFile(getObjectEndpoint() + "/" + bucketName + "/" + key, headers, file);
        GenericResponse response = parse(resp);
        isOk(response);
        return response;
    }

    /**
    * 判断对象存在
    **/
    @Override
    public boolean isExist(String bucketName, String key) throws OssException {
        try {
            key = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new OssException(e.getMessage());
        }
        // The URL adds an /exist/ segment before the key, while the signed resource is only the
        // bucket and the encoded key.
        String url = getObjectEndpoint() + "/" + bucketName + "/exist/" + key;
        Headers headers = new Headers();
        headers.raw("content-type", "text/plain; charset=UTF-8");
        signRequest("GET", headers, bucketName, key, "");
        HttpUtilResponse resp = HttpUtil.get(url, headers);
        checkResponse(resp);
        // After a 200 status, the answer is the acknowledged flag of the parsed body.
        return parse(resp).isAcknowledged();
    }

    /**
    * 创建文件夹
    **/
    @Override
    public GenericResponse mkdir(String bucketName, String dirName, ObjectMetadata metadata) throws OssException {
        Headers headers = new Headers();
        // Unlike genericPutObject, no metadata headers or content-type are sent; the request
        // carries only the dir header and an empty body.
        headers.raw("dir", "1");
        try {
            dirName = URLEncoder.encode(dirName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new OssException(e.getMessage());
        }
        signRequest("PUT", headers, bucketName, dirName, "");
        ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes());
        HttpUtilResponse response = HttpUtil.putStream(getObjectEndpoint() + "/" + bucketName + "/" + dirName, headers,
                stream, -1);
        GenericResponse genericResponse = parse(response);
        isOk(genericResponse);
        return genericResponse;
    }

    // 删除文件
    @Override
    public GenericResponse deleteObject(String bucketName, String key) throws OssException {
        Headers headers = new Headers();
        // The key is encoded the same way as on upload, so a raw key maps to the same object path
        // it was stored under.
        key = encode(key, "UTF-8");
        signRequest("DELETE", headers, bucketName, key, "");
        HttpUtilResponse resp = HttpUtil.delete(getObjectEndpoint() + "/" + bucketName + "/" + key, headers);
        GenericResponse response = parse(resp);
        isOk(response);
        return response;
    }

    // 获取文件
    @Override
    public GetObjectResponse getObject(String bucketName, String key) throws OssException {
        Headers headers = new Headers();
        key = encode(key, "UTF-8");
        signRequest("GET", headers, bucketName, key, "");
        // getStream returns an open response that is handed back unread, so the caller must
        // consume and close it, for example with write.
        GetObjectResponse response = HttpUtil.getStream(getObjectEndpoint() + "/" + bucketName + "/" + key, headers);

        if(response == null) {
            throw new OssException("can't get response from endpoint");
        }

        response.setBucketName(bucketName);
        // The key stored on the response is the URL-encoded form, not the one the caller passed.
        response.setKey(key);
        return response;
    }

    // 将对象写入目标文件
    @Override
    public ObjectMetadata getObject(GetObjectRequest request, File file) throws OssException, IOException {
        GetObjectResponse response = null;
        FileOutputStream fos = null;
        Long left = request.getRange().getLeft();
        Long right = request.getRange().getRight();
        // Both bounds must be non-negative and left strictly below right, so a range where left
        // equals right is rejected before any request is sent.
        if (left < 0 || right < 0 || (left >= right)) {
            throw new OssException("request range is invalid");
        }
        try {
            // The target file is opened, and so created or truncated, before the request is sent,
            // so a failed request can leave it empty.
            fos = new FileOutputStream(file);
            String key = request.getKey();
            key = URLEncoder.encode(key, "UTF-8");
            Headers headers = new Headers();
            // HTTP byte ranges include both ends: left 0 and right 99 request 100 bytes.
            headers.raw("Range", "bytes=" + left + "-" + right);
            signRequest("GET", headers, request.getBucketName(), key, "");
            response = HttpUtil.getStream(getObjectEndpoint() + "/" + request.getBucketName() + "/" + key, headers);
            if(response == null) {
                throw new OssException("can't get response from endpoint");
            }
            write(response, fos);
            response.setBucketName(request.getBucketName());
            response.setKey(key);
            return response.getMetadata();
        } finally {
            if (null != fos) {
                fos.close();
            }
            if (null != response) {
                response.close();
            }
        }
    }

    // 获取文件
    @Override
    public GetObjectResponse getObject(GetObjectRequest request) throws OssException {
        Long left = request.getRange().getLeft();
        Long right = request.getRange().getRight();
        if (left < 0 || right < 0 || (left >= right)) {
            throw new OssException("request range is invalid");
        }
        Headers headers = new Headers();
        headers.raw("Range", "bytes=" + left + "-" + right);
        String key = request.getKey();
        key = encode(key, "UTF-8");
        signRequest("GET", headers, request.getBucketName(), key, "");
        // Unlike the File overload, the response is returned open and unread, and the caller owns
        // it.
        GetObjectResponse response = HttpUtil.getStream(
                getObjectEndpoint() + "/" + request.getBucketName() + "/" + key, headers);
        if(response == null) {
            throw new OssException("can't get response from endpoint");
        }
        response.setBucketName(request.getBucketName());
        response.setKey(key);
        return response;
    }

    // 将对象写入流
    @Override
    public void write(GetObjectResponse response, OutputStream outputStream) throws IOException {
        // Copies in 8192-byte chunks and flushes after each one, until read returns -1 at end of
        // stream.
        byte[] data = new byte[8192];
        int read = 0;
        while ((read = response.getInputStream().read(data)) > 0) {
            outputStream.write(data, 0, read);
            outputStream.flush();
        }
        outputStream.flush();
        // Only the response's input stream is closed here; the output stream stays open for the
        // caller.
        response.getInputStream().close();
    }

    // 分配通过token来获取对象的连接
    @Override
    public String shareObject(String bucketName, String key, int expire) throws OssException {
        // Zero is accepted; only negative expiry values are rejected.
        if (expire < 0) {
            throw new OssException("expire is invalid");
        }
        // One extra request fetches the bucket info first; for a public-read or public-read-write
        // bucket a plain object URL is returned with no token, and expire is not used.
        Acl acl = infoBucket(bucketName).getAcl(); // 获取用户存储空间信息
        if (acl.equals(Acl.PUBLIC_READ) || acl.equals(Acl.PUBLIC_READ_WRITE)) {
            // 存储空间已开放权限 - 公有读取
            try {
                key = URLEncoder.encode(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return getObjectEndpoint() + "/" + bucketName + "/" + key;
        }

        Headers headers = new Headers();
        // The Expire header carries the expiry as given, and it is signed along with the
        // content-type.
        headers.raw("Expire", String.valueOf(expire));
        headers.raw("content-type", "text/plain; charset=UTF-8");
        key = encode(key, "UTF-8");
        signRequest("PUT", headers, bucketName, key, "");
        // The token is requested with a PUT to the /s/ path holding bucket and encoded key,
        // followed by a /generate segment.
        String uri = getObjectEndpoint() + "/s/" + bucketName + "/" + key + "/generate";
        HttpUtilResponse resp = HttpUtil.put(uri, headers, "");
        if(resp == null) {
            throw new OssException("can't get response from endpoint");
        }
        String body = resp.getBody();
        // On a non-200 status the server's message is thrown, so it is never taken for a URL.
        if (resp.getStatus() != 200) {
            throw new OssException(JSONObject.parseObject(body).get("message").toString());
        } else {
            String token = JSONObject.parseObject(resp.getBody()).get("token").toString();
            // The shared URL holds the encoded key and the token but not the bucket name.
            return getObjectEndpoint() + "/s/" + key + "?token=" + token;
        }
    }

    /**
     * Turns any failure to encode, including an unknown charset name, into an OssException.
     */
    private String encode(String key, String encodeCharset) throws OssException {
        try {
            return URLEncoder.encode(key, encodeCharset);
        } catch (Exception e) {
            throw new OssException(e.getMessage());
        }
    }


    /**
    * 分块并行上传
    **/
    @Override
    public GenericResponse multipartUpload(String bucketName, String key, File file, ObjectMetadata metadata,
                                           int timeout) throws IOException, OssException {

        // Delegates with no pre-handler, so parts are sent exactly as read from the file.
        return multipartUpload(bucketName, key, file, metadata, timeout, null);
    }

    /**
    * 分块并行上传
    **/
    @Override
    public GenericResponse multipartUpload(String bucketName, String key, File file, ObjectMetadata metadata,
            int timeout, UploadPreHandler preHandler)
            throws OssException, IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getCanonicalPath() + " doesn't exist");
        }

        // Below 33554432 bytes the file is sent in one putObject request; above 1 TiB it is
        // refused; anything in between is split into 32 MiB parts.
        long size = file.length(); // 检测文件大小，若小于最小分块大小则执行普通上传
        if (size < MIN_MULTI_SIZE) {
            return putObject(bucketName, key, file, metadata);
        } else if (size > MAX_MULTI_SIZE) {
            throw new OssException("file is too large");
        }
        // A non-empty message in the init reply counts as an error even though the HTTP status was
        // 200.
        JSONObject response = initMultipart(bucketName, key, file, metadata);
        String message = response.getString("message");
        if (message != null && !"".equals(message)) {
            throw new OssException(message);
        }
        /*
        * 若服务器端已确认文件完整则直接返回成功，否则返回丢失的文件块。
        **/
        if (response.getBooleanValue("acknowledged")) {
            return new GenericResponse().setAcknowledged(true).setCode(200);
        }
        // lostPartIDs is a comma-separated list of zero-based part numbers; "0,2,5" becomes [0, 2,
        // 5], and each number becomes one task.
        String lostPartIDs = response.getString("lostPartIDs");
        ArrayList<Integer> partIDs = new ArrayList<Integer>();
        for (String s : lostPartIDs.split(",")) {
            partIDs.add(Integer.parseInt(s));
        }

        // Single part failures do not throw here; only a timeout does, and success is decided by
        // the completeness check that follows.
        uploadParts(partIDs, file, bucketName, key, timeout, preHandler); // 上传丢失的文件块

        GenericResponse result;
        // The server's completeness answer, not the task results, chooses between a 200 and a 500
        // GenericResponse.
        if (isComplete(bucketName, key)) {
            result = new GenericResponse().setAcknowledged(true).setCode(200);
        } else {
            result = new GenericResponse()
                    .setAcknowledged(false)
                    .setCode(500)
                    .setMessage("upload is failed");
        }

        return result;
    }

    /**
    * 对于分块操作，首先执行GET请求，以获取丢失的文件块
    **/
    private JSONObject initMultipart(String bucketName, String key, File file, ObjectMetadata metadata)
            throws OssException {
        // The file's full length is the last path segment of the init URL, so the server gets the
        // total size along with the bucket and encoded key.
        key = encode(key, "UTF-8");
        // /multipart/init/{bucketName}/{fileName}/{fileSize}
        // 请求获取上传的分块列表
        String uri = getObjectEndpoint() + "/multipart/init/" + bucketName + "/" + key + "/" + file.length();
        // The metadata headers are sent only with this init GET; the part uploads carry just
        // content-md5.
        Headers headers = fillFromObjectMeta(metadata);
        signRequest("GET", headers, bucketName, key, "");
        HttpUtilResponse response = HttpUtil.get(uri, headers);
        if(response == null) {
            throw new OssException("can't get response from endpoint");
        }
        if (response.getStatus() != 200) {
            // A non-200 reply must still carry a JSON body with a message field, which becomes the
            // exception text.
            throw new OssException(JSONObject.parseObject(response.getBody()).getString("message"));
        }

        return JSONObject.parseObject(response.getBody());
    }

    /**
    * 上传对于的文件块
    **/
    private void uploadParts(ArrayList<Integer> parts, File file,
            String bucketName, String key, int timeout,
            UploadPreHandler preHandler) throws OssException {
        // All parts are submitted before any result is awaited, so up to 20 run at once on the
        // client's pool and the rest wait in its queue.
        ArrayList<Future<Integer>> futures = new ArrayList<Future<Integer>>();
        for (Integer part : parts) {
            Future<Integer> future = executor.submit(
                    new MultipartUploadTask(part, file, getObjectEndpoint(), bucketName, key, preHandler));
            futures.add(future);
        }
        // timeout is in minutes and forms one budget shared by all parts: a timeout of 2 gives
        // 120000 ms.
        long leftTime = TimeUnit.MINUTES.toMillis(timeout); // 剩余等待时间（毫秒）
        boolean timedOut = false;
        for (Future<Integer> future : futures) {
            try {
                if (leftTime <= 0) {
                    // 取消执行还没执行完成的线程
                    future.cancel(true);
                    continue; // 不再等待结果，上传失败
                }
                long start = System.currentTimeMillis();
                // Futures are awaited in submission order, each for what is left of the budget,
                // and the time spent waiting is subtracted; with 60000 ms, a first part done after
                // 40000 ms leaves 20000 ms for the next.
                future.get(leftTime, TimeUnit.MILLISECONDS);
                leftTime -= (System.currentTimeMillis() - start);
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt(); // 保留中断状态
                }
                e.printStackTrace();
            } catch (TimeoutException e) {
                future.cancel(true);
                // A budget below zero sends every later future into the cancel branch, so after
                // the first timeout the remaining parts are cancelled without waiting.
                leftTime = -1;
                timedOut = true;
            }
        }

        // The timeout is raised only after all futures have been visited, so cancel has already
        // been called on every unfinished part.
        if (timedOut) {
            throw new OssException("upload timeout.....");
        }
    }

    /**
    * 判断文件是否完成
    **/
    private boolean isComplete(String bucketName, String key) throws OssException {
        // Asks about the object as a whole: a 200 reply's acknowledged flag is the answer, and any
        // other status throws with the server's message.
        Headers headers = new Headers();
        key = encode(key, "UTF-8");
        signRequest("GET", headers, bucketName, key, "");
        // 检测文件完整性
        // /multipart/{bucketName}/{fileName}
        String checkUrl = getObjectEndpoint() + "/multipart/" + bucketName + "/" + key;
        HttpUtilResponse response = HttpUtil.get(checkUrl, headers);
        if(response == null) {
            throw new OssException("can't get response from endpoint");
        }
        if (response.getStatus() != 200) {
            throw new OssException(JSONObject.parseObject(response.getBody()).getString("message"));
        }
        return parse(response).isAcknowledged();
    }

    /**
    * 分块上传的线程实现
    **/
    class MultipartUploadTask implements Callable<Integer> {

        /**
         * partID is zero-based and fixes this part's byte offset in the file at partID * 32 MiB.
         */
        int partID;
        File file;
        String bucketName;
        String key;
        String url;
        UploadPreHandler preHandler;

        /**
         * As an inner class, the task uses the enclosing client's encode and signRequest, so it
         * signs with the client's keys as they are when it runs.
         */
        MultipartUploadTask(int partID, File file, String objectEndpoint,
                String bucketName, String key, UploadPreHandler preHandler) {
            this.partID = partID;
            this.file = file;
            this.bucketName = bucketName;
            try {
                // The key arrives raw and is encoded here once; if encoding fails the error is
                // printed and the key stays null.
                this.key = encode(key, "UTF-8");
            } catch (OssException e) {
                e.printStackTrace();
            }
            // The part URL is the objects endpoint, then /multipart/upload/, the bucket, the
            // encoded key and the part number.
            this.url = objectEndpoint + "/multipart/upload/" + bucketName + "/" + this.key + "/" + partID;
            this.preHandler = preHandler;
        }

        @Override
        public Integer call() {
            int size;
            // Every part is 32 MiB except the last, which holds the remainder: for an
            // 83886080-byte file, parts 0 and 1 are 33554432 bytes and part 2 is 83886080 -
            // 67108864 = 16777216; the int cast is exact since no part exceeds 32 MiB.
            if (file.length() < (this.partID + 1) * MIN_MULTI_SIZE) {
                size = (int) (file.length() - this.partID * MIN_MULTI_SIZE);
            } else {
                size = (int) MIN_MULTI_SIZE;
            }
            try (FileInputStream fileInputStream = new FileInputStream(this.file);
                 BoundedInputStream boundedInputStream = new BoundedInputStream()) {
                // Each task opens its own stream on the file, so parts are read concurrently
                // without sharing a file position.
                fileInputStream.skip(this.partID * MIN_MULTI_SIZE); // 跳过
                boundedInputStream.setMax(size).setStream(fileInputStream);
                // The whole part is held in memory, up to 32 MiB for each running task.
                byte[] buffer = new byte[size];
                // One read may return fewer bytes than asked, so the part is read until full.
                new DataInputStream(boundedInputStream).readFully(buffer);
                /*
                * 采用责任链的设计模式对inputstream进行预处理
                * 譬如分块加密等
                **/
                UploadPreHandler nextHandler = this.preHandler;
                // Every handler receives the same buffer and is followed by whatever its next()
                // returns, so a change made by one is seen by the next; the chain ends at null.
                while (nextHandler != null) {
                    nextHandler.preHandle(buffer);
                    nextHandler = nextHandler.next();
                }
                // 计算预处理后内容的 MD5 散列值
                String md5 = BinaryUtil.encodeMD5(buffer);

                // Only content-md5 is set before signing, and it hashes the bytes after
                // pre-handling, which are the bytes that are sent.
                Headers headers = new Headers();
                headers.raw("content-md5", md5);
                signRequest("PUT", headers, this.bucketName, this.key, "");
                HttpUtilResponse response = HttpUtil.putBytes(this.url, headers, buffer);
                // The part number is returned only when a reply arrives with a status other than
                // 200; success, a null reply and a read failure all end in -1.
                if (response != null && response.getStatus() != 200) {
                    return this.partID;
                } // 否则上传成功
            } catch (IOException e) {
                // Read errors, including the EOFException readFully throws when the file holds
                // fewer bytes than the part needs, are printed and not rethrown.
                e.printStackTrace();
            }

            return -1;
        }

    }

}
