/*
 * Stand-in for the object storage server that OssClient talks to, which can't be had here. It keeps
 * buckets, objects, share tokens and multipart uploads in memory, checks each request's signature
 * itself, and answers from that state. Tests start it in-process; `main` starts it from Maven.
 */
package com.jalbelio.oss.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class StubOssServer extends AbstractHandler {
    private static final long PART_SIZE = 32L * 1024 * 1024;
    /** Metadata headers kept with an object, under the names they are sent back with. */
    private static final String[] META = {"Content-Type", "Cache-Control", "Content-Disposition",
            "Content-Encoding", "Content-Language", "Content-MD5", "Expires", "x-oss-acl"};

    private final String accessKey;
    private final String secretKey;
    private final Server server;
    private final Map<String, String> buckets = new TreeMap<>(); // name -> acl
    private final Map<String, TreeMap<String, Stored>> objects = new HashMap<>(); // bucket -> key -> object
    private final Map<String, String[]> shares = new HashMap<>(); // token -> bucket, key, expiry millis (0: none)
    private final Map<String, Upload> uploads = new HashMap<>(); // "bucket/key" -> upload

    static class Stored {
        byte[] data;
        Map<String, String> meta;

        Stored(byte[] data, Map<String, String> meta) {
            this.data = data;
            this.meta = meta;
        }
    }

    static class Upload {
        byte[][] parts;
        Map<String, String> meta;
    }

    static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public StubOssServer(int port, String accessKey, String secretKey) throws Exception {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setHandler(this);
        server.start();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void shutdown() throws Exception {
        server.stop();
    }

    /** Arguments: port accessKey secretKey. */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: StubOssServer <port> <accessKey> <secretKey>");
            System.exit(2);
        }
        StubOssServer stub = new StubOssServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("storage server stand-in listening on port " + stub.getPort());
        stub.server.join();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        baseRequest.setHandled(true);
        byte[] body = readAll(req.getInputStream());
        String uri = req.getRequestURI();
        String[] path = "/".equals(uri) ? new String[0] : uri.substring(1).split("/");
        String host = String.valueOf(req.getHeader("Host"));
        try {
            synchronized (this) {
                Object reply = host.startsWith("buckets.") ? bucketCall(req, path) : objectCall(req, resp, path, body);
                if (reply != null) {
                    json(resp, 200, reply);
                }
            }
        } catch (Fail f) {
            json(resp, f.status, result(false, f.status, f.getMessage()));
        } catch (RuntimeException e) {
            json(resp, 400, result(false, 400, "bad request: " + e));
        }
    }

    private Object bucketCall(HttpServletRequest req, String[] path) throws Fail {
        String method = req.getMethod();
        if (path.length == 0) {
            checkSignature(req, "/");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, String> bucket : buckets.entrySet()) {
                list.add(bucket(bucket.getKey()));
            }
            return list;
        }
        String name = path[0];
        String query = req.getQueryString();
        String sub = query == null ? "" : "?" + (query.contains("=") ? query : query + "=");
        checkSignature(req, "/" + name + "/" + sub);
        if ("PUT".equals(method) && query == null) {
            if (buckets.containsKey(name)) {
                throw new Fail(409, "bucket already exists");
            }
            buckets.put(name, acl(req));
            objects.put(name, new TreeMap<String, Stored>());
            return result(true, 200, null);
        }
        TreeMap<String, Stored> bucket = bucket(name, objects);
        if ("PUT".equals(method) && "acl".equals(query)) {
            buckets.put(name, acl(req));
        } else if ("DELETE".equals(method)) {
            buckets.remove(name);
            objects.remove(name);
        } else if ("GET".equals(method) && "bucketInfo".equals(query)) {
            return bucket(name);
        } else if ("GET".equals(method)) {
            String prefix = req.getParameter("prefix") == null ? "" : req.getParameter("prefix");
            int offset = Integer.parseInt(req.getParameter("offset"));
            int limit = Integer.parseInt(req.getParameter("limit"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, Stored> entry : bucket.entrySet()) {
                if (entry.getKey().startsWith(prefix) && offset-- <= 0 && list.size() < limit) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("key", entry.getKey());
                    item.put("size", entry.getValue().data.length);
                    list.add(item);
                }
            }
            return list;
        } else {
            throw new Fail(405, "no such bucket call");
        }
        return result(true, 200, null);
    }

    private Object objectCall(HttpServletRequest req, HttpServletResponse resp, String[] path, byte[] body)
            throws Fail, IOException {
        String method = req.getMethod();
        String kind;
        String name;
        String encodedKey;
        if (path.length == 2 && "s".equals(path[0])) {
            kind = "token";
            name = null;
            encodedKey = path[1];
        } else if (path.length == 4 && "s".equals(path[0]) && "generate".equals(path[3])) {
            kind = "share";
            name = path[1];
            encodedKey = path[2];
        } else if (path.length == 5 && "multipart".equals(path[0])) {
            kind = path[1];
            name = path[2];
            encodedKey = path[3];
        } else if (path.length == 3 && "multipart".equals(path[0])) {
            kind = "complete";
            name = path[1];
            encodedKey = path[2];
        } else if (path.length == 3 && "exist".equals(path[1])) {
            kind = "exist";
            name = path[0];
            encodedKey = path[2];
        } else if (path.length == 2) {
            kind = "object";
            name = path[0];
            encodedKey = path[1];
        } else {
            throw new Fail(404, "no such object call");
        }
        String key = URLDecoder.decode(encodedKey, "UTF-8");
        if ("token".equals(kind)) {
            String[] share = shares.get(req.getParameter("token"));
            long expiry = share == null ? 0 : Long.parseLong(share[2]);
            if (share == null || !share[1].equals(key) || (expiry != 0 && expiry < System.currentTimeMillis())) {
                throw new Fail(403, "token is invalid or expired");
            }
            send(resp, stored(bucket(share[0], objects), key), null);
            return null;
        }
        String acl = buckets.get(name);
        boolean publicRead = acl != null && acl.startsWith("public-read");
        if (!("object".equals(kind) && "GET".equals(method) && publicRead)) {
            checkSignature(req, "/" + name + "/" + encodedKey);
        }
        TreeMap<String, Stored> bucket = bucket(name, objects);
        if ("object".equals(kind) && "PUT".equals(method)) {
            bucket.put(key, new Stored(body, meta(req)));
        } else if ("object".equals(kind) && "DELETE".equals(method)) {
            if (bucket.remove(key) == null) {
                throw new Fail(404, "no such object");
            }
        } else if ("object".equals(kind) && "GET".equals(method)) {
            send(resp, stored(bucket, key), req.getHeader("Range"));
            return null;
        } else if ("exist".equals(kind)) {
            return result(bucket.containsKey(key), 200, null);
        } else if ("share".equals(kind)) {
            stored(bucket, key);
            int expire = Integer.parseInt(req.getHeader("Expire"));
            String token = UUID.randomUUID().toString().replace("-", "");
            long expiry = expire == 0 ? 0 : System.currentTimeMillis() + expire * 1000L;
            shares.put(token, new String[] {name, key, String.valueOf(expiry)});
            return new JSONObject().fluentPut("token", token);
        } else if ("init".equals(kind)) {
            int count = (int) ((Long.parseLong(path[4]) + PART_SIZE - 1) / PART_SIZE);
            Upload upload = uploads.get(name + "/" + key);
            if (upload == null || upload.parts.length != count) {
                upload = new Upload();
                upload.parts = new byte[count][];
                uploads.put(name + "/" + key, upload);
            }
            upload.meta = meta(req);
            List<String> lost = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (upload.parts[i] == null) {
                    lost.add(String.valueOf(i));
                }
            }
            return result(lost.isEmpty() && complete(name, key, bucket), 200, "")
                    .fluentPut("lostPartIDs", String.join(",", lost));
        } else if ("upload".equals(kind)) {
            Upload upload = uploads.get(name + "/" + key);
            if (upload == null) {
                throw new Fail(404, "no such multipart upload");
            }
            int part = Integer.parseInt(path[4]);
            if (part < 0 || part >= upload.parts.length) {
                throw new Fail(400, "no such part");
            }
            if (!md5(body).equals(req.getHeader("content-md5"))) {
                throw new Fail(400, "content-md5 does not match the part");
            }
            upload.parts[part] = body;
        } else if ("complete".equals(kind)) {
            boolean done = complete(name, key, bucket);
            return result(done, 200, done ? null : "parts are missing");
        } else {
            throw new Fail(405, "no such object call");
        }
        return result(true, 200, null);
    }

    /** Stores the upload as an object when every part is in. */
    private boolean complete(String name, String key, TreeMap<String, Stored> bucket) {
        Upload upload = uploads.get(name + "/" + key);
        if (upload == null) {
            return false;
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : upload.parts) {
            if (part == null) {
                return false;
            }
            joined.write(part, 0, part.length);
        }
        bucket.put(key, new Stored(joined.toByteArray(), upload.meta));
        uploads.remove(name + "/" + key);
        return true;
    }

    private void checkSignature(HttpServletRequest req, String resource) throws Fail {
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        for (String header : Collections.list(req.getHeaderNames())) {
            if (header.toLowerCase().startsWith("x-oss-")) {
                ossHeaders.put(header.toLowerCase(), req.getHeader(header));
            }
        }
        StringBuilder text = new StringBuilder(req.getMethod()).append('\n');
        for (String header : new String[] {"content-md5", "content-type", "date"}) {
            text.append(req.getHeader(header) == null ? "" : req.getHeader(header)).append('\n');
        }
        for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
            text.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        text.append(resource);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = "OSS " + accessKey + ":" + Base64.getEncoder().encodeToString(
                    mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
            if (!expected.equals(req.getHeader("authorization"))) {
                throw new Fail(403, "signature does not match");
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(HttpServletResponse resp, Stored stored, String range) throws Fail, IOException {
        int from = 0;
        int to = stored.data.length - 1;
        if (range != null) {
            String[] ends = range.replace("bytes=", "").split("-");
            from = Integer.parseInt(ends[0]);
            to = ends.length > 1 ? Math.min(to, Integer.parseInt(ends[1])) : to;
            if (from > to) {
                throw new Fail(416, "range is not satisfiable");
            }
        }
        for (Map.Entry<String, String> header : stored.meta.entrySet()) {
            resp.setHeader(header.getKey(), header.getValue());
        }
        resp.setStatus(200);
        resp.setContentLength(to - from + 1);
        resp.getOutputStream().write(stored.data, from, to - from + 1);
    }

    private Map<String, Object> bucket(String name) {
        Map<String, Object> bucket = new LinkedHashMap<>();
        bucket.put("name", name);
        bucket.put("acl", buckets.get(name));
        return bucket;
    }

    private static TreeMap<String, Stored> bucket(String name, Map<String, TreeMap<String, Stored>> objects)
            throws Fail {
        if (!objects.containsKey(name)) {
            throw new Fail(404, "no such bucket");
        }
        return objects.get(name);
    }

    private static Stored stored(TreeMap<String, Stored> bucket, String key) throws Fail {
        if (!bucket.containsKey(key)) {
            throw new Fail(404, "no such object");
        }
        return bucket.get(key);
    }

    private static String acl(HttpServletRequest req) {
        return req.getHeader("x-oss-acl") == null ? "private" : req.getHeader("x-oss-acl");
    }

    private static Map<String, String> meta(HttpServletRequest req) {
        Map<String, String> meta = new LinkedHashMap<>();
        for (String header : META) {
            if (req.getHeader(header) != null) {
                meta.put(header, req.getHeader(header));
            }
        }
        return meta;
    }

    private static JSONObject result(boolean acknowledged, int code, String message) {
        return new JSONObject(true).fluentPut("acknowledged", acknowledged).fluentPut("code", code)
                .fluentPut("message", message);
    }

    private static String md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpServletResponse resp, int status, Object reply) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.getOutputStream().write(JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
