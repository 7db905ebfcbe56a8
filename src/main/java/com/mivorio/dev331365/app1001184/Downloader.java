package com.mivorio.dev331365.app1001184;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloader fetches the status page of a live stream's server, Shoutcast v1 style: "/7.html" on
 * the stream's host and port, whose body is
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}
 * inside html and body tags. It is executed with the stream's address and tells its
 * DownloadListener on the main thread.
 * <p>
 * On success the listener gets onDownloadComplete with the page's figures. On failure it gets
 * onDownloadError(the stream's address, as executed, code), then onDownloadComplete with
 * {@link DownloadResult#empty()}. The codes:
 * <ul>
 * <li>-1 ({@link #ERROR_NO_ANSWER}): the server did not answer: no connection, a timeout or a
 * broken connection.</li>
 * <li>-3 ({@link #ERROR_NOT_STATUS_PAGE}): the server answered with something other than a status
 * page: an HTTP error status, the stream itself or another page.</li>
 * </ul>
 * Both pass the stream's address, so a page can keep it as its last bad address and skip the
 * next lookup of that stream.
 */
public class Downloader extends AsyncTask<String, Void, DownloadResult> implements TrackInfoTask {
    public static final int ERROR_NO_ANSWER = -1;
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    /** A status page is small; more than this is something else, such as the stream itself. */
    private static final int MAX_PAGE_BYTES = 8192;

    /**
     * Receives what a Downloader found, on the main thread.
     */
    public interface DownloadListener {
        /** The stream's figures, or {@link DownloadResult#empty()} after onDownloadError. */
        void onDownloadComplete(DownloadResult result);

        /** The lookup failed: url is the stream's address, code -1 or -3 (see Downloader). */
        void onDownloadError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // Shoutcast servers send the status page to browsers and the stream to players.
            connection = HttpDownloader.openConnection(statusPage.toString(), "text/html", "Mozilla/5.0", 15000, 15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            page = readPage(connection.getInputStream());
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
        DownloadResult result = page == null ? null : parseStatusPage(page);
        if (result == null) errorCode = ERROR_NOT_STATUS_PAGE;
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onDownloadError(url, errorCode);
            result = DownloadResult.empty();
        }
        listener.onDownloadComplete(result);
    }

    /**
     * @return the page as text, or null when it is longer than a status page
     */
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
                if (page.size() > MAX_PAGE_BYTES) return null;
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads a status page: its text without tags and entities holds six whole numbers and the
     * song title, which may itself hold commas or be empty.
     *
     * @return the figures, or null when the page is not a status page
     */
    @SuppressWarnings("deprecation")
    static DownloadResult parseStatusPage(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
