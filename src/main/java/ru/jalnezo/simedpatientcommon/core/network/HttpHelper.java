/*
 * Sends one GET or POST through HttpURLConnection and packs the outcome into a ResponseModel. send
 * writes the body as UTF-8 JSON when one is given, reads the reply from the input or error stream,
 * and parses it only for 2xx statuses. Any failure is caught into the model instead of being
 * thrown.
 */
package ru.jalnezo.simedpatientcommon.core.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP with JSON bodies (Gson, field names as written in the models). Call it off the
 * main thread.
 */
public class HttpHelper<T> {

    /**
     * The same pattern is used to format and parse dates by Gson here and by DateTimeHelper.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * In milliseconds; applies to both connecting and reading.
     */
    private static final int TIMEOUT = 15000;

    /**
     * serializeNulls writes null fields as JSON null in request bodies instead of dropping them.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).serializeNulls().create();

    /**
     * Set on each failed send and left unchanged on success, so it can still hold an older error.
     */
    public Exception LastException;

    public <R> ResponseModel<R> SendGet(String url, Class<R> responseType) {
        return send("GET", url, null, responseType);
    }

    public <R> ResponseModel<R> SendPost(String url, Object body, Class<R> responseType) {
        return send("POST", url, body, responseType);
    }

    private <R> ResponseModel<R> send(String method, String url, Object body, Class<R> responseType) {
        ResponseModel<R> response = new ResponseModel<>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            // Sends the request and waits for the status. Connection and timeout failures throw
            // here or while the body is written.
            response.statusCode = connection.getResponseCode();
            // Statuses from 400 up carry their body on the error stream, which can be null; that
            // is why empty text is used as a fallback.
            InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            // Only 2xx replies are parsed. For a 404 or a 302 the body is read and dropped, and
            // data stays null while the status is kept.
            if (response.statusCode >= 200 && response.statusCode < 300)
                response.data = parse(text, responseType);
        } catch (Exception e) {
            // Also catches Gson parse errors, so malformed JSON shows up as an exception with the
            // status already set.
            response.exception = e;
            LastException = e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return response;
    }

    @SuppressWarnings("unchecked")
    static <R> R parse(String text, Class<R> responseType) {
        // Callers asking for String get the text unchanged, even when it is empty.
        if (responseType == String.class)
            return (R) text;
        if (text == null || text.trim().isEmpty())
            return null;
        return GSON.fromJson(text, responseType);
    }

    static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies the reply in 8 KB chunks until the stream ends, then decodes it all as UTF-8.
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
