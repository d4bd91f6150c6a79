package com.pritatix.sdk.util;

import com.pritatix.sdk.callback.Callable;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Form POST over HttpURLConnection.
 */
public class HttpUtils {

    private static final int TIMEOUT_MS = 10000;

    /**
     * POSTs params (an already url-encoded "a=1&b=2" body) as application/x-www-form-urlencoded,
     * UTF-8. Returns the response body, or null on any failure or a non-2xx answer.
     * Blocks: call it off the UI thread.
     */
    public static String post(String url, String params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = (params == null ? "" : params).getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "post " + url + " -> HTTP " + code);
                return null;
            }
            return FileUtil.readAssetsTxt(conn.getInputStream());
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "post " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** post() on a new background thread; cb (if any) gets the body, or null, on that thread. */
    public static void asyncPost(final String url, final String params, final Callable<String> cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = post(url, params);
                if (cb != null) {
                    cb.call(result);
                }
            }
        }, "pritatix-http").start();
    }
}
