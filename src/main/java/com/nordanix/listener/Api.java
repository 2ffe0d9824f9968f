/*
 * Posts JSON to the panel server with the token in the X-Token header and returns the response
 * body; I/O failures are thrown to the caller, which logs them.
 */
package com.nordanix.listener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Api {

    private Api() {}

    public static String post(String server, String path, String token, String body, int timeoutMs)
            throws IOException {
        String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("X-Token", token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // Codes of 400 and above are read from the error stream, because getInputStream throws
            // for them; this way an error body still reaches the caller as text.
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            // Either stream can be absent, for example an error reply without a body, and then the
            // caller gets null.
            if (in == null) return null;
            try (InputStream is = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                for (int n; (n = is.read(b)) > 0; ) buf.write(b, 0, n);
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs on every exit path, including the null return and any IOException.
            c.disconnect();
        }
    }
}
