// Stand-in for the Amazon S3 service (the cloud service can't be had here): a small S3-like HTTP server on 127.0.0.1
// (ephemeral port) keeping objects in memory. It answers what the S3 client sends for the app's transfers: PUT object,
// multipart upload (initiate, part, complete, abort) and GET object (with Range, as a resumed download asks).
// Path-style URLs: /bucket/key.
// The app reaches it through the system property s3.endpoint=http://127.0.0.1:<port> (see AwsTransferManager).
package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Keeps whole objects in objects under bucket/key and unfinished multipart uploads in uploads,
 * each a map sorted by part number; handle routes each request by method and query, and completing
 * an upload joins its parts into objects.
 */
public class LocalS3Server {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Starts on an ephemeral loopback port and returns it. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the s3.endpoint property. */
    public String endpoint() {
        return "http://127.0.0.1:" + port();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The stored object, or null. */
    public byte[] get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8.name());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = body(ex);
            String method = ex.getRequestMethod();
            if (method.equals("POST") && query.containsKey("uploads")) {
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, new TreeMap<>());
                String[] bk = name.split("/", 2);
                xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + bk[0] + "</Bucket><Key>" + bk[1]
                        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (query.containsKey("uploadId") && uploads.get(query.get("uploadId")) == null) {
                xml(ex, 404, "<Error><Code>NoSuchUpload</Code><Message>The specified upload does not exist.</Message></Error>");
            } else if (method.equals("PUT") && query.containsKey("partNumber")) {
                // No part size is checked, unlike S3, which rejects parts under 5 MB other than
                // the last when the upload is completed.
                uploads.get(query.get("uploadId")).put(Integer.parseInt(query.get("partNumber")), body);
                empty(ex, body);
            } else if (method.equals("POST")) {
                // complete: the parts in part-number order make the object
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                // Every stored part is joined and the request body's part list is ignored, unlike
                // S3, which builds the object from the parts the complete request names.
                for (byte[] part : uploads.remove(query.get("uploadId")).values()) {
                    all.write(part);
                }
                objects.put(name, all.toByteArray());
                String[] bk = name.split("/", 2);
                // The ETag is the MD5 of the whole object, whereas S3 gives a multipart object an
                // ETag built from the part digests with a -N part-count suffix.
                xml(ex, 200, "<CompleteMultipartUploadResult><Bucket>" + bk[0] + "</Bucket><Key>" + bk[1] + "</Key><ETag>\""
                        + md5(all.toByteArray()) + "\"</ETag></CompleteMultipartUploadResult>");
            } else if (method.equals("DELETE")) {
                if (query.containsKey("uploadId")) {
                    uploads.remove(query.get("uploadId"));
                } else {
                    objects.remove(name);
                }
                ex.sendResponseHeaders(204, -1);
            } else if (method.equals("PUT")) {
                // Any bucket name is accepted, unlike S3, which answers NoSuchBucket for a bucket
                // that does not exist.
                objects.put(name, body);
                empty(ex, body);
            } else if (method.equals("GET")) {
                get(ex, objects.get(name));
            } else {
                xml(ex, 405, "<Error><Code>MethodNotAllowed</Code><Message>" + method + "</Message></Error>");
            }
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, byte[] data) throws IOException {
        if (data == null) {
            xml(ex, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
            return;
        }
        int from = 0;
        int to = data.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] fromTo = range.substring(6).split("-", -1);
            from = Integer.parseInt(fromTo[0]);
            if (!fromTo[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(fromTo[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                xml(ex, 416, "<Error><Code>InvalidRange</Code><Message>The requested range is not satisfiable</Message></Error>");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        int length = to - from + 1;
        ex.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, length);
        }
    }

    /** An answer without a body, carrying the ETag (MD5) of what was stored. */
    private static void empty(HttpExchange ex, byte[] stored) throws IOException {
        ex.getResponseHeaders().set("ETag", "\"" + md5(stored) + "\"");
        ex.sendResponseHeaders(200, -1);
    }

    private static void xml(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The request body; an aws-chunked (streaming-signed) body is unwrapped to its payload. */
    private static byte[] body(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha == null || !sha.startsWith("STREAMING-")) {
            return raw;
        }
        // each chunk: hex-size;chunk-signature=...\r\n data \r\n, ending with a zero-size chunk
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < raw.length) {
            int eol = at;
            while (raw[eol] != '\r') {
                eol++;
            }
            String header = new String(raw, at, eol - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";", 2)[0], 16);
            if (size == 0) {
                break;
            }
            out.write(raw, eol + 2, size);
            at = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
