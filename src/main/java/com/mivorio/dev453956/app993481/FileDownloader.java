/*
 * An IntentService that downloads a URL into a local file on its worker thread and reports each
 * stage (downloading, progress, downloaded, error, cancelled) as local broadcasts. Each broadcast
 * carries the extras of the request that caused it. Cancel requests are handled in onStartCommand
 * on the main thread, because the worker thread is busy with the running download. A cancel sets
 * the service's cancelled flag and the flag of the current ProgressReporter, whose onProgress then
 * returns true to HttpUtils.downloadToFile. The fields fromUri and timestamp record the running
 * request so that a cancel can be matched against it.
 */
package com.mivorio.dev453956.app993481;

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

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, so they are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
     * the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * A new reporter is made for each download, and it is package-visible so that the cancel paths
     * can flag it.
     */
    volatile ProgressReporter progressReporter;
    LocalBroadcastManager broadcastManager;

    /**
     * Returns the target file when the copy finishes, or when the file already exists and
     * overwrite is false. Returns null after broadcasting an error for an IOException, or when url
     * or toPath is null. An IllegalArgumentException from the filename guess propagates to the
     * caller.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (url != null && toPath != null) {
            File localFile = new File(toPath);

            if (localFile.isDirectory()) {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename != null) {
                    localFile = new File(localFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // No network access and no downloading broadcast happen here, but onHandleIntent still
            // reports the existing file as downloaded.
            if (!overwrite && localFile.exists()) return localFile;

            WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio active for the length of the transfer.
            WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock. The isHeld check there covers the case where acquire failed.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException ignored) {
                        ignored.printStackTrace();
                    }
                }

                try {
                    String absolutePath = localFile.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The caller's extras are copied first so that receivers can match the
                    // broadcast to their request, and the URI and path put afterwards replace any
                    // extras with the same keys.
                    if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                    intent.putExtra(EXTRA_FROM_URI, url);
                    intent.putExtra(EXTRA_TO_PATH, absolutePath);
                    broadcastManager.sendBroadcast(intent);

                    // The reporter is stored in the field before the connection opens. A cancel
                    // that arrives before this point sets only the service flag, not the
                    // reporter's.
                    progressReporter = new ProgressReporter(url, new Intent(originalIntent));
                    if (url == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpUtils.openConnection(url, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // An unwanted content type is raised as a FileNotFoundException, which is
                        // an IOException. The catch below therefore turns it into an error
                        // broadcast with that message.
                        if (unacceptableMimeTypes != null && HttpUtils.matchesContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpUtils.downloadToFile(connection, localFile, progressReporter);
                    }
                    return localFile;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // After the error broadcast the method returns null, so onHandleIntent sends
                    // no downloaded broadcast. It still sends a cancelled broadcast if the flag
                    // was set.
                    broadcastError(url, e.getMessage(), originalIntent);
                }
            }
            finally {
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other broadcast helpers, this one skips copying when the request has no
        // extras bundle.
        if (originalIntent != null && originalIntent.getExtras() != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this manager, and onCreate runs before any start
        // command is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so that its next onProgress call returns true.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; it is no download.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so that a cancel arriving in onStartCommand can compare against the
        // running request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is downloaded again and replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File dest = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation is checked first, so a cancelled download reports cancelled even when a
            // file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            }
            else if (dest != null) {
                broadcastDownloaded(fromUri, dest.getAbsolutePath(), intent);
            }
        }
        else {
            // A missing URI or target path sends an error broadcast instead of a download attempt.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the running download is ignored
                boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A null URI cancels whatever is running, and an empty one matches nothing. The
                // broadcast names the running URI, not the one in the cancel request.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                    cancelled = true;
                    if (progressReporter != null) progressReporter.cancelled = true;

                    broadcastCancelled(this.fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // A cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges HttpUtils download callbacks to progress broadcasts and carries the per-download
     * cancel flag.
     */
    final class ProgressReporter implements HttpUtils.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long bytesCopied) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytesCopied, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // The total stays 0 until this is called, and progress broadcasts report whatever
            // total was last set.
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total with a 2 MiB floor. A 10 MiB file gives 524,288 bytes,
            // so 2,097,152 is used, and a 100 MiB file gives 5,242,880 bytes.
            return (int)Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }
    }

    /**
     * Sent for each progress callback until the download is cancelled, with the byte counts added
     * after the copied request extras.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The action a caller sends to cancel a download, optionally with a URI and a timestamp.
     */
    public final static String ACTION_CANCEL_DOWNLOAD = "com.mivorio.dev453956.app993481.FileDownloader.action.CANCEL";

    /**
     * Used both in download requests and in every broadcast to identify the URL.
     */
    public final static String EXTRA_FROM_URI = "com.mivorio.dev453956.app993481.extra.FROM_URI";
    /**
     * Used to stamp a request so that older cancels cannot stop a newer download with the same
     * URI.
     */
    public final static String EXTRA_TIMESTAMP = "com.mivorio.dev453956.app993481.extra.TIMESTAMP";
    public final static String EXTRA_TO_PATH = "com.mivorio.dev453956.app993481.extra.TO_PATH";
    public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev453956.app993481.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev453956.app993481.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE";
    public final static String EXTRA_OVERWRITE = "com.mivorio.dev453956.app993481.extra.OVERWRITE";

    public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev453956.app993481.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev453956.app993481.extra.TOTAL_BYTES";

    /**
     * Actions of the local broadcasts, each sent with the default category.
     */
    public final static String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADING";
    public final static String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADED";
    public final static String ACTION_BROADCAST_PROGRESS = "com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS";
    public final static String ACTION_BROADCAST_ERROR = "com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR";
    public final static String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED";
}
