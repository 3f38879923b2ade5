package com.mivorio.dev453956.app993481;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** HTTP downloads over HttpURLConnection. */
public final class HttpUtils {
    private static final int MAX_REDIRECTS = 5;

    /** Told of the progress of downloadToFile. */
    public interface ProgressCallback {
        /** Called after each step with the bytes copied so far; true stops the download. */
        boolean onProgress(long bytesCopied);

        /** The length the server announced, 0 when unknown. */
        void setTotalBytes(long totalBytes);

        /** The bytes copied in one step. */
        int getBufferSize();
    }

    private HttpUtils() {
    }

    /**
     * Sends a GET and returns the connection with its response at hand. Redirects are followed,
     * from http to https too, which HttpURLConnection does not do by itself. An answer of 400 or
     * more throws, with the status in the message.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader,
            Map<String, String> extraHeaders, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                target = new URL(target, location);
            } else if (code >= 400) {
                String message = "HTTP " + code + " " + connection.getResponseMessage();
                connection.disconnect();
                throw new FileNotFoundException(message);
            } else {
                return connection;
            }
        }
    }

    /** True when the response's content type, without its parameters, is one of mimeTypes. */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into file, in steps of the callback's buffer size. When the
     * callback stops the copy, or the copy fails, the partial file is deleted.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[callback.getBufferSize()];
            long copied = 0;
            boolean stopped = false;
            int count;
            while (!stopped && (count = readStep(in, buffer)) > 0) {
                out.write(buffer, 0, count);
                copied += count;
                stopped = callback.onProgress(copied);
            }
            complete = !stopped;
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
            connection.disconnect();
            if (!complete) file.delete();
        }
    }

    /** Reads until buffer is full or the stream ends; the number of bytes read. */
    private static int readStep(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        int count;
        while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
            filled += count;
        }
        return filled;
    }
}
