package com.brivovio.qandroidapp.managers;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one request and gives its HTTP status code: a GET, or a POST of JSON when data is given.
 * The answer's body is not read. -1 means the request failed.
 */
class NetworkTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Used for both connecting and each read, so readBody callers get the same limits.
     */
    private static final int TIMEOUT_MS = 10000;

    private final String url;
    private final String jsonData;

    NetworkTask(Context context, String url) {
        this(context, url, null);
    }

    NetworkTask(Context context, String url, String jsonData) {
        this.url = url;
        this.jsonData = jsonData;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            HttpURLConnection connection = send(url, jsonData);
            // getResponseCode is what sends the request; the body is never read.
            int status = connection.getResponseCode();
            // Released as soon as the status is known, since the body is not needed.
            connection.disconnect();
            return status;
        } catch (IOException e) {
            // -1 is never an HTTP status, so a failure cannot be confused with an answer.
            return -1;
        }
    }

    /**
     * Opens the connection and, with a body, posts it as UTF-8 JSON.
     */
    static HttpURLConnection send(String url, String jsonBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (jsonBody != null) {
            byte[] body = jsonBody.getBytes(StandardCharsets.UTF_8);
            // Output must be enabled before getOutputStream.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length is in bytes, not characters: "é" counts as 2. A fixed length also lets
            // the body stream without buffering.
            connection.setFixedLengthStreamingMode(body.length);
            // Closing the stream ends the body; the answer is awaited later, by getResponseCode.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    /**
     * The trimmed UTF-8 body of a 2xx answer, or null for any other status.
     */
    static String readBody(HttpURLConnection connection) throws IOException {
        try {
            // Status comes first: getInputStream throws on 4xx and 5xx, so any non-2xx answer
            // gives null, not an exception.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Trimmed, so a trailing newline in the answer does not reach callers.
            return new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
        } finally {
            // Runs on every path, including the null return and read failures.
            connection.disconnect();
        }
    }
}
