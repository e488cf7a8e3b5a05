/*
 * Replacement for the app's server, which cannot be had here: the API, uploads, APK and icon
 * files, served from a catalog folder on 127.0.0.1 port 80 for every host name that the app calls
 * (stubs/hosts maps them to this machine). The folder holds catalog.json, {"apps": [...]}, each
 * app with the fields that AppInfo reads and "selected" when it is in the suggested list;
 * apk/<package>.apk and icon/<package>.png; uploads are stored in uploads/.
 */
package com.android.appshare.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class AppShareServer {
    private static HttpServer sServer;
    private static volatile File sCatalog;
    /** Reports received, by package name. */
    public static final Map<String, Integer> REPORTS = new HashMap<String, Integer>();

    /** Serves the catalog in the folder; the server starts on the first call. */
    public static synchronized void serve(File catalogDir) throws IOException {
        sCatalog = catalogDir;
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.createContext("/api", AppShareServer::api);
            sServer.createContext("/apps/", AppShareServer::file);
            sServer.start();
        }
    }

    private static void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String route = String.valueOf(query.get("r"));
        try {
            if (route.equals("apps/selected") || route.equals("apps/json")) {
                send(exchange, 200, appList(route.equals("apps/selected"), query.get("updatetime")));
            } else if (route.equals("apps/report")) {
                boolean known = find(query.get("p")) != null;
                if (known) {
                    synchronized (REPORTS) {
                        REPORTS.merge(query.get("p"), 1, Integer::sum);
                    }
                }
                send(exchange, known ? 200 : 404, known ? "reported" : "unknown package");
            } else if (route.equals("apps/upload")) {
                send(exchange, 200, "<html><body><h1>" + upload(exchange, query) + "</h1></body></html>");
            } else {
                send(exchange, 404, "unknown route");
            }
        } catch (JSONException | IOException e) {
            send(exchange, 500, e.toString());
        }
    }

    /** Every app, or the suggested ones, changed after updatetime when it is given. */
    private static String appList(boolean selectedOnly, String updatetime) throws IOException, JSONException {
        JSONArray apps = catalog();
        JSONArray list = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (selectedOnly && !app.optBoolean("selected")) {
                continue;
            }
            if (updatetime != null && app.getLong("updatetime") <= Long.parseLong(updatetime)) {
                continue;
            }
            list.put(app);
        }
        return new JSONObject().put("AppList", list).toString();
    }

    private static JSONObject find(String packageName) throws IOException, JSONException {
        JSONArray apps = catalog();
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("package").equals(packageName)) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray catalog() throws IOException, JSONException {
        String json = new String(Files.readAllBytes(new File(sCatalog, "catalog.json").toPath()),
                StandardCharsets.UTF_8);
        return new JSONObject(json).getJSONArray("apps");
    }

    /** Reads the multipart field "userfile" and stores it when a token came and it is a zip. */
    private static String upload(HttpExchange exchange, Map<String, String> query) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (query.get("token") == null || query.get("token").isEmpty()) {
            return "未通过验证";
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int part = body.indexOf("name=\"userfile\"");
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n" + boundary, start);
        if (part < 0 || end < 0 || !body.startsWith("PK\u0003\u0004", start)) {
            return "无效的文件格式";
        }
        int nameStart = body.indexOf("filename=\"", part) + 10;
        String fileName = new File(body.substring(nameStart, body.indexOf('"', nameStart))).getName();
        File uploads = new File(sCatalog, "uploads");
        uploads.mkdirs();
        Files.write(new File(uploads, fileName).toPath(),
                body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        return "已经成功上传";
    }

    /** /apps/apk/<package>.apk and /apps/icon/<package>.png from the catalog folder. */
    private static void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/apps/".length());
        File file = new File(sCatalog, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "no such file");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
