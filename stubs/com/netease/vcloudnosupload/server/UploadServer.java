// Stand-in for the cloud upload service and its storage: upload init, chunked file upload, query.
package com.netease.vcloudnosupload.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves 127.0.0.1 on a free port; stored objects are files under storeDir/bucket/object. Point
 * the client at it with the system property vcloud.upload.host = url().
 */
public class UploadServer {

    private static final class Upload {
        String token;
        File file;
        String context;
        long length;
        int vid;
    }

    private final HttpServer server;
    private final File storeDir;
    private final Map<String, Upload> uploads = new HashMap<>();
    private int lastVid;

    public UploadServer(File storeDir) throws IOException {
        this.storeDir = storeDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/app/vod/upload/init")) {
                init(ex, new JSONObject(new String(body, "UTF-8")));
            } else if (path.equals("/app/vod/video/query")) {
                query(ex, new JSONObject(new String(body, "UTF-8")));
            } else {
                putChunk(ex, path.substring(1), body);
            }
        } catch (JSONException e) {
            answer(ex, 400, "{\"msg\":\"bad request\"}");
        }
    }

    /** Gives the caller's account a new object and its upload token. */
    private void init(HttpExchange ex, JSONObject params) throws IOException, JSONException {
        String appKey = ex.getRequestHeaders().getFirst("AppKey");
        if (!signedIn(ex)) {
            answer(ex, 200, "{\"code\":401,\"msg\":\"AppKey, Accid and Token are required\"}");
            return;
        }
        String name = params.optString("originFileName");
        Upload upload = new Upload();
        upload.token = UUID.randomUUID().toString();
        String bucket = "vod" + Integer.toHexString(appKey.hashCode());
        String object = UUID.randomUUID() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        upload.file = new File(new File(storeDir, bucket), object);
        uploads.put(bucket + "/" + object, upload);
        JSONObject ret = new JSONObject().put("xNosToken", upload.token).put("bucket", bucket).put("object", object);
        answer(ex, 200, new JSONObject().put("code", 200).put("ret", ret).toString());
    }

    /** GET tells how far an upload context got; POST appends one chunk at offset. */
    private void putChunk(HttpExchange ex, String key, byte[] chunk) throws IOException, JSONException {
        Upload upload = uploads.get(key);
        if (upload == null) {
            answer(ex, 404, "{\"msg\":\"no such object\"}");
            return;
        }
        if (!upload.token.equals(ex.getRequestHeaders().getFirst("x-nos-token"))) {
            answer(ex, 403, "{\"msg\":\"bad upload token\"}");
            return;
        }
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String context = query.get("context");
        if (context != null && !context.equals(upload.context)) {
            answer(ex, 404, "{\"msg\":\"no such upload context\"}");
            return;
        }
        if (ex.getRequestMethod().equals("GET")) {
            answer(ex, 200, new JSONObject().put("offset", upload.length).toString());
            return;
        }
        long offset = Long.parseLong(query.get("offset"));
        if (context == null && offset == 0) {
            upload.context = UUID.randomUUID().toString();
            upload.length = 0;
            upload.vid = 0;
        } else if (context == null || offset != upload.length) {
            answer(ex, 409, new JSONObject().put("msg", "offset mismatch").put("offset", upload.length).toString());
            return;
        }
        upload.file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(upload.file, offset > 0)) {
            out.write(chunk);
        }
        upload.length += chunk.length;
        JSONObject ret = new JSONObject().put("context", upload.context).put("offset", upload.length);
        if (Boolean.parseBoolean(query.get("complete"))) {
            upload.vid = ++lastVid;
            ret.put("requestID", UUID.randomUUID().toString());
            ret.put("callbackRetMsg", new JSONObject().put("vid", upload.vid).toString());
        }
        answer(ex, 200, ret.toString());
    }

    /** Lists the video id of each finished object named. */
    private void query(HttpExchange ex, JSONObject params) throws IOException, JSONException {
        if (!signedIn(ex)) {
            answer(ex, 200, "{\"code\":401,\"msg\":\"AppKey, Accid and Token are required\"}");
            return;
        }
        JSONArray names = params.getJSONArray("objectNames");
        JSONArray list = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            for (Map.Entry<String, Upload> e : uploads.entrySet()) {
                if (e.getKey().endsWith("/" + names.getString(i)) && e.getValue().vid > 0) {
                    list.put(new JSONObject().put("objectName", names.getString(i)).put("vid", e.getValue().vid));
                }
            }
        }
        JSONObject ret = new JSONObject().put("list", list);
        answer(ex, 200, new JSONObject().put("code", 200).put("ret", ret).toString());
    }

    private static boolean signedIn(HttpExchange ex) {
        for (String header : new String[]{"AppKey", "Accid", "Token"}) {
            String value = ex.getRequestHeaders().getFirst(header);
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
