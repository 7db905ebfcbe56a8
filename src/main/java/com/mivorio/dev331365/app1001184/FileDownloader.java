package com.mivorio.dev331365.app1001184;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader is an IntentService subclass to download a file.  It notifies the app about
 * the download starting, its progress, its completion, cancellation and errors via local
 * broadcasts.
 */
public class FileDownloader extends IntentService {
    // actions
    private static final String ACTION_CANCEL = "com.mivorio.dev331365.app1001184.FileDownloader.action.CANCEL";

    // extras
    private static final String EXTRA_FROM_URI = "com.mivorio.dev331365.app1001184.extra.FROM_URI";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev331365.app1001184.extra.ACCEPT_HEADER";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev331365.app1001184.extra.TO_PATH";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev331365.app1001184.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev331365.app1001184.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev331365.app1001184.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev331365.app1001184.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev331365.app1001184.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev331365.app1001184.extra.TIMESTAMP";

    // broadcast actions
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev331365.app1001184.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev331365.app1001184.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev331365.app1001184.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev331365.app1001184.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev331365.app1001184.FileDownloader.broadcast.ERROR";

    LocalBroadcastManager broadcastManager;
    /**
     * These are written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, so changes must be visible across both.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download. Cancel paths set its flag, and onProgress hands that flag back
     * to the downloader at the next progress callback.
     */
    DownloadProgressReporter progressListener;
    
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the system detects that this Service is no longer used and is being destroyed.
     * Do not call this directly; the system will invoke this for you.
     */
    @Override
    public void onDestroy() {
        // Both flags are raised so a transfer still running on the worker thread sees the
        // cancellation.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Handles requests to cancel the current download before passing the intent on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side skips the ordering check. Otherwise the cancel
                // must not be older than the current download: with a current value of 1000, a
                // cancel stamped 999 is ignored and one stamped 1000 is accepted.
                final boolean timestampOK = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);  // timestamp must be equal or greater
                // A cancel without a URI stops whatever is running. An empty URI never matches.
                // Any other URI must equal the current download's URI.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the running download, not the one in the cancel request.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel requests included, still goes on to the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was already handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored so onStartCommand can match later cancel requests against this download.
        final String fromUri = this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing overwrite extra means an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            // required parameters were not provided
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            // execute download
            final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation is checked first, so a download that was cancelled never reports
            // success. A null file without cancellation means the error was already broadcast
            // inside downloadFile.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (toFile != null) {
                sendDownloaded(fromUri, toFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Download the file specified in fromUri to toPath, provided it is of acceptable content-type.
     * toPath may specify a directory, in which case the filename is guessed from the URI.
     * If the resulting file is of an unacceptable type (as determined by its content-type),
     * an error is broadcast.
     *
     * @param fromUri the URI to download.
     * @param toPath the target folder or filename.
     * @param acceptHeader the acceptable content-type e.g. image/* (may be null)
     * @param unacceptableMimeTypes the unacceptable content-types (may be null)
     * @param overwrite true if downloaded file should overwrite an existing one
     * @param initiatingIntent the intent that launched this download
     * @return the file downloaded, or null if a parameter is null or an error occurred
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent initiatingIntent) {
        if (fromUri != null && toPath != null) {
            // see if target is directory
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                // This is not an IOException, so the catch below does not handle it and it
                // propagates out of onHandleIntent.
                if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, filename);
            }

            // don't overwrite
            if (!overwrite && toFile.exists()) return toFile;

            final WifiManager mgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "ExampleApp-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged; the download goes ahead without the
                        // lock.
                        e.printStackTrace();
                    }
                }

                // setup to execute with callbacks for progress monitoring
                sendDownloading(fromUri, toFile.getAbsolutePath(), initiatingIntent);
                // The reporter gets its own copy of the initiating intent for its progress
                // broadcasts.
                progressListener = new DownloadProgressReporter(fromUri, new Intent(initiatingIntent));

                // open the connection, check its content-type and download
                try {
                    final DownloadProgressReporter listener = progressListener;
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    final HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 1*60*1000);
                    if (connection != null) {
                        if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            // Thrown as an IOException subtype so an unacceptable type takes the
                            // same error broadcast path as network failures.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpDownloader.download(connection, toFile, listener);
                    }
                    return toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(fromUri, e.getMessage(), initiatingIntent);
                }
            } finally {
                // Released only if actually held, since acquire may have failed or never run.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent initiatingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (initiatingIntent != null) {
            // All request extras are copied so receivers can tell which request the broadcast
            // belongs to.
            intent.putExtras(initiatingIntent.getExtras());
        }
        // Set after the copy so this value replaces any copied FROM_URI.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message, Intent initiatingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (initiatingIntent != null) {
            intent.putExtras(initiatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent initiatingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (initiatingIntent != null) {
            intent.putExtras(initiatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent initiatingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (initiatingIntent != null) {
            intent.putExtras(initiatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This class sends broadcasts for download progression.
     */
    final class DownloadProgressReporter implements HttpDownloader.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        DownloadProgressReporter(String fromUri, Intent initiatingIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = initiatingIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The result is 5% of the total size, but never below 2 MiB. For a 100 MiB total this
            // gives 5,242,880 bytes; for 10 MiB it gives 2,097,152 bytes. Before setTotalBytes
            // runs, totalBytes is 0, so the result is 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2*1024*1024);   // always at least 2MB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) sendDownloadProgress(fromUri, progressBytes, totalBytes, sourceIntent);

            // Returning true signals the downloader that the transfer was cancelled.
            return cancelled;
        }

        private void sendDownloadProgress(String fromUri, long progressBytes, long totalBytes, Intent initiatingIntent) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (initiatingIntent != null) {
                intent.putExtras(initiatingIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
