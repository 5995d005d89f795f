/*
 * Performs one HTTP request synchronously inside run() and reports the outcome through a Callback
 * posted to the main looper. Parameters are form-encoded once and go into the URL for GET or into
 * the request body for POST. Only status 200 counts as success; every other status and every
 * thrown exception ends in onFailure, and exactly one callback is posted per run.
 */
package com.cyvorix.nuc;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * run() blocks on the network for up to 5 s to connect and 5 s per read, so it runs on whatever
 * thread executes it.
 */
public final class HttpSubmit implements Runnable {

    // ====== 回调 ======
    public interface Callback {
        /**
         * message is the response body for an HTTP error, or the exception message (or its class
         * name) with -1 as the code.
         */
        void onFailure(String message, int httpCodeOrMinusOne);
        void onSuccess(String body);
    }

    private final Map<String, String> params;
    private final String method;
    private final String versionTag; // e.g. "1.0"
    private final String url;
    private final Callback cb;

    public HttpSubmit(Map<String, String> params,
                      String method,
                      String url,
                      String versionTag,
                      Callback cb) {
        this.params = params;
        this.method = method;
        this.url = url;
        // A null or empty tag falls back to "1.0", which ends up in the User-Agent.
        this.versionTag = (versionTag == null || versionTag.isEmpty()) ? "1.0" : versionTag;
        this.cb = cb;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        BufferedReader br = null;
        OutputStream os = null;
        try {
            // Encoded for every method; a null key or value throws here and is reported as
            // onFailure with -1.
            String query = encodeQuery(params);
            String reqUrl = url;
            // For methods other than GET and POST the encoded parameters are sent neither in the
            // URL nor in a body.
            boolean isGet = "GET".equalsIgnoreCase(method);

            if (isGet) {
                reqUrl = reqUrl + "?" + query;
            }

            URL u = new URL(reqUrl);
            conn = (HttpURLConnection) u.openConnection();

            // 基本配置
            conn.setRequestMethod(method.toUpperCase());
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setInstanceFollowRedirects(true);

            // User-Agent: Android <ver> <manufacturer> <model> NUC<version>
            String ua = "Android " + Build.VERSION.RELEASE + " " +
                    Build.MANUFACTURER + " " + Build.MODEL + " NUC" + versionTag;
            // For example Android 14 on a given maker and model with tag 1.0 gives "Android 14
            // <maker> <model> NUC1.0".
            conn.setRequestProperty("User-Agent", ua);

            if (!"POST".equalsIgnoreCase(method)) {
                conn.setDoOutput(false);
            } else { // POST
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                // Opening the output stream connects, so the request properties above must all be
                // set before this point.
                os = conn.getOutputStream();
                os.write(query.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }

            // Blocks until the server answers; other 2xx codes such as 204 still take the failure
            // path below.
            int code = conn.getResponseCode();
            // The error stream can be null for some failures, which leaves the body empty.
            InputStream is = (code == 200) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so a multi-line body arrives joined into
                    // one line.
                    sb.append(line);
                }
            }
            String body = sb.toString();
            if (code == 200) {
                post(() -> cb.onSuccess(body));
            } else {
                post(() -> cb.onFailure(body, code));
            }
        } catch (Exception e) {
            final String msg = e.getMessage();
            // Some exceptions carry no message, so the simple class name is sent instead, keeping
            // the failure text non-null.
            final String m = msg == null ? e.getClass().getSimpleName() : msg;
            post(() -> cb.onFailure(m, -1));
        } finally {
            // Reader and output stream are closed before disconnect, each in its own try so one
            // failing close does not skip the others.
            try { if (br != null) br.close(); } catch (Exception ignored) {}
            try { if (os != null) os.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    // ====== 工具方法 ======

    /** 回调都投递到主线程执行。 */
    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /**
     * Builds key=value pairs joined by '&', each side URL-encoded as UTF-8; for example {"q": "a
     * b"} becomes "q=a+b", and an empty map gives an empty string.
     */
    static String encodeQuery(Map<String, String> ps) throws Exception {
        // 这里不做“无参拼接 ?” 的优化，直接拼好 key=val&...
        Map<String, String> m = new HashMap<>(ps);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            String k = URLEncoder.encode(e.getKey(), "UTF-8");
            String v = URLEncoder.encode(e.getValue(), "UTF-8");
            sb.append(k).append('=').append(v);
        }
        return sb.toString();
    }

    /** 复制成保持迭代顺序的 LinkedHashMap。 */
    public static Map<String, String> displayOrder(Map<String, String> src) {
        // The copy keeps the iteration order of src, for example a LinkedHashMap's insertion
        // order.
        return new LinkedHashMap<>(src);
    }

    /**
     * Returns s unchanged and throws NullPointerException when it is null.
     */
    static String nz(String s) { return Objects.requireNonNull(s); }
}
