/*
 * Posts URL-encoded forms to the SSP server and hands the outcome back on the main looper.
 * sendEmail and requestAd only build the parameter map and the path. post() creates a handler for
 * the context's main looper, then on a new thread reads the base URL property, writes the form,
 * and treats only HTTP 200 as success. The callback receives exactly one of the body or an error
 * message, and its success flag is true whenever there is no error.
 */
package com.taltarel.global.ssp.common.network;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The SDK's HTTP client for the SSP server. Each request runs on a background thread and its answer
 * reaches the callback on the main thread. The server's base URL is the system property
 * {@value #SERVER_URL_PROPERTY}.
 */
public class CentralProcessor {
    /**
     * Read again on every request, so it must be set before the first request and may be changed
     * between requests.
     */
    public static final String SERVER_URL_PROPERTY = "ssp.server.url";
    /**
     * E-mail sends have no timeout argument and use this value.
     */
    private static final int EMAIL_TIMEOUT_SECONDS = 10;

    /** Names the request that an answer belongs to. */
    public enum CentralResponse {
        SEND_EMAIL, BANNER_AD, INTERSTITIAL_AD, INTERSTITIAL_VIDEO_AD
    }

    /** Sends a customer-service inquiry; the server's body holds "Success" when it was accepted. */
    public void sendEmail(Context context, String appId, String mailTo, String content, CentralProcessorCallback callback) {
        // LinkedHashMap keeps the form fields in insertion order.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app_id", appId);
        params.put("mail_to", mailTo);
        params.put("content", content);
        post(context, CentralResponse.SEND_EMAIL, "/email", params, EMAIL_TIMEOUT_SECONDS, callback);
    }

    /** Requests an ad of the given format; extras are sent as "extras.KEY" parameters. */
    public void requestAd(Context context, CentralResponse format, String placementId, Map<String, Object> params,
                          Map<String, Object> extras, int timeoutSeconds, CentralProcessorCallback callback) {
        // Copies params, so the caller's map is not changed; because format and placement_id are
        // put afterwards, any entries of those names in params are replaced. For example,
        // width=320, height=50 and the extra k=v encode as
        // width=320&height=50&format=BANNER_AD&placement_id=...&extras.k=v.
        Map<String, Object> form = new LinkedHashMap<>(params);
        form.put("format", format.name());
        form.put("placement_id", placementId);
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            form.put("extras." + extra.getKey(), extra.getValue());
        }
        post(context, format, "/ad", form, timeoutSeconds, callback);
    }

    private void post(Context context, CentralResponse response, String path, Map<String, Object> params,
                      int timeoutSeconds, CentralProcessorCallback callback) {
        // Built on the caller's thread before the worker starts, so the answer is posted to the
        // main looper whichever thread made the call.
        Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(() -> {
            String body = null;
            String error = null;
            try {
                String baseUrl = System.getProperty(SERVER_URL_PROPERTY);
                if (baseUrl == null) {
                    throw new IOException(SERVER_URL_PROPERTY + " is not set");
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                // Converts seconds to milliseconds; 5 gives 5000, and HttpURLConnection treats 0
                // as no timeout.
                connection.setConnectTimeout(timeoutSeconds * 1000);
                connection.setReadTimeout(timeoutSeconds * 1000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(encode(params).getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Bodies of error statuses come from the error stream, which may be null; read()
                // turns that into an empty string.
                String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                // Any other status, even a success code below 400 such as 204, is reported as an
                // error.
                if (status == HttpURLConnection.HTTP_OK) {
                    body = text;
                } else {
                    error = "HTTP " + status + ": " + text;
                }
            } catch (IOException e) {
                // Covers the missing property, a malformed URL, connection failures and timeouts.
                error = e.toString();
            }
            String answer = body;
            String errorMessage = error;
            // Success is derived from the error being null, so an empty 200 body still counts as a
            // success.
            mainHandler.post(() -> callback.onResult(response, answer, errorMessage, errorMessage == null));
        }).start();
    }

    private static String encode(Map<String, Object> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(Objects.toString(param.getValue(), ""), "UTF-8"));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decodes the bytes as UTF-8, the same charset the request declares.
            return out.toString("UTF-8");
        }
    }
}
