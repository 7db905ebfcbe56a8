package com.mivorio.dev331365.app1001184;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HttpDownloader opens HTTP connections with the wanted headers and timeouts, tells an unwanted
 * content type, and copies a response into a file while a DownloadListener follows the progress
 * and may cancel it.
 */
public final class HttpDownloader {

    /**
     * Follows a download. Its methods are called on the downloading thread.
     */
    public interface DownloadListener {
        /** The size the server announced, -1 when it announced none; called before any progress. */
        void setTotalBytes(long totalBytes);

        /** How many bytes are copied between two progress reports. */
        int getBufferSize();

        /** The bytes copied so far; returns true to cancel the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens (without connecting yet) an HTTP connection to url.
     *
     * @param acceptHeader the Accept header, or null
     * @param userAgent the User-Agent header, or null for the default
     * @param connectTimeout milliseconds to wait for the connection
     * @param readTimeout milliseconds to wait for data
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * @return true when the response's content type (without its parameters) is one of types
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) return false;
        type = type.split(";")[0].trim();
        for (String unacceptable : types) {
            if (unacceptable.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /**
     * Copies the response into toFile, reporting each full buffer and the end to the listener.
     * A cancelled or failed download leaves no file behind; a cancel returns normally.
     *
     * @throws IOException on an HTTP error status or a failed transfer
     */
    public static void download(HttpURLConnection connection, File toFile, DownloadListener listener) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                long copied = 0;
                int filled = 0;
                int count;
                while ((count = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += count;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        copied += filled;
                        filled = 0;
                        if (listener.onProgress(copied)) return;
                    }
                }
                out.write(buffer, 0, filled);
                copied += filled;
                complete = !listener.onProgress(copied);
            } finally {
                out.close();
                in.close();
                if (!complete) toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
