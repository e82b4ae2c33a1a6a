/*
 * Runs a short tour against a live endpoint given on the command line: it creates a bucket, puts a
 * text object and a binary object, lists them, downloads the text and prints a share link. The
 * bucket name comes from the current time in milliseconds, so repeated runs do not collide.
 */
package com.jalbelio.oss;

import com.jalbelio.oss.entity.OssObject;
import com.jalbelio.oss.entity.object.GetObjectResponse;
import com.jalbelio.oss.entity.object.ObjectMetadata;

import java.io.ByteArrayOutputStream;

/**
 * README 中的示例：参数为 endpoint accessKey secretKey
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // args must hold endpoint, access key and secret key, in that order.
        Oss oss = new OssClient(args[0], args[1], args[2]);
        String bucket = "example-" + System.currentTimeMillis();
        System.out.println("createBucket " + bucket + ": " + oss.createBucket(bucket).isAcknowledged());
        // One empty metadata object serves both puts.
        ObjectMetadata meta = new ObjectMetadata();
        System.out.println("putObject notes/你好 world.txt: "
                + oss.putObject(bucket, "notes/你好 world.txt", "hello, storage", meta).isAcknowledged());
        System.out.println("putObject data.bin: "
                + oss.putObject(bucket, "data.bin", new byte[] {1, 2, 3}, meta).isAcknowledged());
        // An empty prefix matches every key; offset 0 and limit 100 return the first hundred.
        for (OssObject object : oss.listObjects(bucket, "", 0, 100)) {
            System.out.println("listObjects: " + object.getKey() + " (" + object.getSize() + " bytes)");
        }
        GetObjectResponse response = oss.getObject(bucket, "notes/你好 world.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        oss.write(response, out);
        // Closed after writing, to release the connection.
        response.close();
        // The collected bytes are decoded as UTF-8 for printing.
        System.out.println("getObject: " + out.toString("UTF-8"));
        // 600 is passed as the link's expire value.
        System.out.println("shareObject: " + oss.shareObject(bucket, "notes/你好 world.txt", 600));
    }
}
