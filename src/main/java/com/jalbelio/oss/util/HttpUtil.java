/*
 * Static HTTP helpers over one shared commons-httpclient client. get, post, put, delete and both
 * putStream calls build a method, copy every header onto it, and execute it. They then read the
 * whole reply body into memory as UTF-8, store status and body in an HttpUtilResponse, and release
 * the connection in finally; putFile and putBytes delegate to putStream. An exception inside a
 * request becomes a null result, so callers check for null and then the status, since error
 * statuses still come back as responses. getStream instead hands back an open body stream that the
 * caller must finish and release.
 */
package com.jalbelio.oss.util;

import com.jalbelio.oss.common.io.RepeatableFileInputStream;
import com.jalbelio.oss.entity.object.GetObjectResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class HttpUtil {
    /**
     * Created once in the static initializer and shared by every method and every caller.
     */
    static private HttpClient httpClient = null;

    static {
        // The parallel part uploads share this client, so it needs a thread-safe connection
        // manager, with as many connections per host as OssClient has upload threads.
        httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
        httpClient.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(20);
        // Connect timeout of 10000 ms, 10 seconds, for opening a connection.
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
        // Socket read timeout of 1 * 3600 * 1000 = 3,600,000 ms, one hour, so a stalled read of a
        // large body fails only after an hour without data.
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(1*3600*1000);
    }


    /**
     * Returns the status and body for any status, including 4xx and 5xx; it returns null only when
     * an exception is thrown, and unlike the other calls it prints nothing then.
     */
    public static HttpUtilResponse get(String uri, Headers headers) {
        HttpUtilResponse response = null;
        GetMethod getMethod = null;
        try {
            getMethod = new GetMethod(uri);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // setRequestHeader replaces any header of the same name, so each key from headers
                // appears once.
                getMethod.setRequestHeader(entry.getKey(), entry.getValue());
            }
            int retCode = httpClient.executeMethod(getMethod);
            response = new HttpUtilResponse();
            response.setStatus(retCode);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            readAndWrite(getMethod.getResponseBodyAsStream(), baos);
            // The body is decoded as UTF-8 whatever charset the reply declares.
            response.setBody(baos.toString("UTF-8"));

        } catch (Exception e) {
             response = null;
        } finally {
            if (null != getMethod) {
                // Runs on success and failure alike, returning the connection to the shared
                // manager; the body is already buffered, so nothing later needs the connection.
                getMethod.releaseConnection();
            }
        }
        return response;

    }

    /**
     * Unlike the other calls, this returns with the connection still open. It returns null, with
     * the connection released, on a non-200 status or on any exception.
     */
    public static GetObjectResponse getStream(String uri, Headers headers) {
        GetObjectResponse response = null;
        GetMethod getMethod = null;
        try {
            response = new GetObjectResponse();
            getMethod = new GetMethod(uri);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                getMethod.setRequestHeader(entry.getKey(), entry.getValue());
            }
            int retCode = httpClient.executeMethod(getMethod);
            if(retCode != 200){
                response.setError(getMethod.getResponseBodyAsString());
                getMethod.releaseConnection();
                return null;
            }
            Headers respHeaders = new Headers();
            // Copies response headers under the names the server sent, keeping their case, so
            // lookups through Headers.get must match that case; a repeated name keeps its last
            // value.
            for(int i = 0; i < getMethod.getResponseHeaders().length; i++){
                respHeaders.raw(getMethod.getResponseHeaders()[i].getName(), getMethod.getResponseHeaders()[i].getValue());
            }
            response.setStatus(retCode);
            response.setHeaders(respHeaders);
            // The connection stays open; the caller reads the body and releases it through the method.
            response.setInputStream(getMethod.getResponseBodyAsStream());
            response.setMethod(getMethod);
        } catch (Exception e) {
            response.setError(e.getMessage());
            response = null;
            // Frees the connection when building, executing or reading headers fails, since the
            // caller gets null and no method to release.
            if (null != getMethod) {
                getMethod.releaseConnection();
            }
        }
        return response;

    }

    public static HttpUtilResponse post(String uri, Headers headers, String body) {
        PostMethod postMethod = null;
        HttpUtilResponse response = null;
        try {
            postMethod = new PostMethod(uri);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                postMethod.setRequestHeader(entry.getKey(), entry.getValue());
            }
            StringRequestEntity requestEntity = new StringRequestEntity(body);
            postMethod.setRequestEntity(requestEntity);
            int retCode = httpClient.executeMethod(postMethod);
            response = new HttpUtilResponse();
            response.setStatus(retCode);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            readAndWrite(postMethod.getResponseBodyAsStream(), baos);
            response.setBody(baos.toString("UTF-8"));

        } catch (Exception e) {
            // Failures are printed to standard error and reach the caller only as null.
            e.printStackTrace();
            response = null;
        } finally {
            if (null != postMethod) {
                postMethod.releaseConnection();
            }
        }
        return response;
    }

    /**
     * Returns a stream with mark/reset support: the original if it already has it, otherwise a
     * RepeatableFileInputStream for file streams or a BufferedInputStream with a 512 * 1024 =
     * 524,288-byte buffer for others. A null original throws NullPointerException.
     */
    public static InputStream newRepeatableInputStream(InputStream original)
            throws IOException {
        InputStream repeatable = null;
        if (!original.markSupported()) {
            if (original instanceof FileInputStream) {
                repeatable = new RepeatableFileInputStream((FileInputStream)original);
            }  else {
                // for non-file streams, convert it to a byte array, and any
                // future reset()'s will work from this byte array, not the
                // original underlying stream.
                repeatable = new BufferedInputStream(original, 512 * 1024);
            }
        } else {
            repeatable = original;
        }
        return repeatable;
    }

    /**
     * Sends input as the body and declares length as its size, which must match what the stream
     * yields. This method does not close input, so the caller keeps ownership of it, as putFile
     * does.
     */
    public static HttpUtilResponse putStream(String uri, Headers headers, InputStream input, long length) {
        PutMethod putMethod = null;
        HttpUtilResponse response = null;
        try {
            putMethod = new PutMethod(uri);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                putMethod.setRequestHeader(entry.getKey(), entry.getValue());
            }
            InputStreamRequestEntity requestEntity = new InputStreamRequestEntity(input,length);
            putMethod.setRequestEntity(requestEntity);
            int retCode = httpClient.executeMethod(putMethod);
            response = new HttpUtilResponse();
            response.setStatus(retCode);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            readAndWrite(putMethod.getResponseBodyAsStream(), baos);
            response.setBody(baos.toString("UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            if (null != putMethod) {
                putMethod.releaseConnection();
            }
        }
        return response;
    }

    /**
     * Sends input without a known length; the stream first goes through newRepeatableInputStream
     * so the body has mark/reset support. It is not closed here.
     */
    public static HttpUtilResponse putStream(String uri, Headers headers, InputStream input) {
        PutMethod putMethod = null;
        HttpUtilResponse response = null;
        try {
            putMethod = new PutMethod(uri);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                putMethod.setRequestHeader(entry.getKey(), entry.getValue());
            }
            InputStreamRequestEntity requestEntity = new InputStreamRequestEntity(newRepeatableInputStream(input));
            putMethod.setRequestEntity(requestEntity);
            int retCode = httpClient.executeMethod(putMethod);
            response = new HttpUtilResponse();
            response.setStatus(retCode);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            readAndWrite(putMethod.getResponseBodyAsStream(), baos);
            response.setBody(baos.toString("UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            if (null != putMethod) {
                putMethod.releaseConnection();
            }
        }
        return response;
    }

    /**
     * Sends the file with its known length through putStream and closes it. Null on any exception.
     */
    public static HttpUtilResponse putFile(String uri, Headers headers, File file) {
        // try-with-resources closes the file after putStream returns; a missing file raises
        // FileNotFoundException, which is an IOException, so the result is null.
        try (FileInputStream input = new FileInputStream(file)) {
            // file.length() is read once here and sent as the declared size.
            return putStream(uri, headers, input, file.length());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the bytes with their known length through putStream.
     */
    public static HttpUtilResponse putBytes(String uri, Headers headers, byte[] bytes) {
        // bytes.length becomes the declared size, e.g. 1024 for a 1 KiB array; a null array throws
        // NullPointerException to the caller, since nothing here catches it.
        return putStream(uri, headers, new ByteArrayInputStream(bytes), bytes.length);
    }

    /**
     * DELETE with the same reply handling as get; the status and body come back for any status.
     */
    public static HttpUtilResponse delete(String uri, Headers headers) {
        HttpUtilResponse response = null;
        DeleteMethod deleteMethod = null;
        try {
            deleteMethod = new DeleteMethod(uri);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                deleteMethod.setRequestHeader(entry.getKey(), entry.getValue());
            }
            int retCode = httpClient.executeMethod(deleteMethod);
            response = new HttpUtilResponse();
            response.setStatus(retCode);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            readAndWrite(deleteMethod.getResponseBodyAsStream(), baos);
            // A reply with no body leaves baos empty, so body is the empty string rather than
            // null.
            response.setBody(baos.toString("UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            if (null != deleteMethod) {
                deleteMethod.releaseConnection();
            }
        }
        return response;
    }

    /**
     * PUT with a string body, built like post; errors are printed and give null.
     */
    public static HttpUtilResponse put(String uri, Headers headers, String body) {
        PutMethod putMethod = null;
        HttpUtilResponse response = null;
        try {
            putMethod = new PutMethod(uri);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                putMethod.setRequestHeader(entry.getKey(), entry.getValue());
            }
            StringRequestEntity requestEntity = new StringRequestEntity(body);
            putMethod.setRequestEntity(requestEntity);
            int retCode = httpClient.executeMethod(putMethod);
            response = new HttpUtilResponse();
            response.setStatus(retCode);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            readAndWrite(putMethod.getResponseBodyAsStream(), baos);
            response.setBody(baos.toString("UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            if (null != putMethod) {
                putMethod.releaseConnection();
            }
        }
        return response;
    }

    // Read from inputStream, write to outputStream. A reply with no body, such as 204, gives a
    // null stream and writes nothing.
    private static void readAndWrite(InputStream is, OutputStream os) throws IOException {
        if (null == is) {
            return;
        }
        // Copies in 8192-byte chunks, so memory per call stays fixed while the destination grows.
        byte[] data = new byte[8192];
        int read = 0;
        // With a non-empty buffer, read returns at least one byte, or -1 at end of stream, so the
        // loop stops only at the end.
        while ((read = is.read(data)) > 0) {
            os.write(data, 0, read);
        }
        // Pushes out anything the destination buffers; both streams are left open for the caller.
        os.flush();
    }

}
