/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which
 * holds a Wi-Fi lock around DownloadEngine.download, with a DownloadProgressListener turning
 * engine callbacks into progress broadcasts. A cancel request is matched in onStartCommand on the
 * main thread and only flips the volatile cancelled flags, which the worker reads. Every broadcast
 * carries the starting intent's extras plus the source URI, so receivers can tell downloads apart.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    public static final String ACTION_CANCEL_DOWNLOAD = "com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_ERROR = "com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.CANCELLED";

    private static final String EXTRA_FROM_URI = "com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.PrilaTo.TheBestOf.NFRealMusic.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.PrilaTo.TheBestOf.NFRealMusic.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.PrilaTo.TheBestOf.NFRealMusic.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.PrilaTo.TheBestOf.NFRealMusic.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.PrilaTo.TheBestOf.NFRealMusic.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.PrilaTo.TheBestOf.NFRealMusic.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.PrilaTo.TheBestOf.NFRealMusic.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.PrilaTo.TheBestOf.NFRealMusic.extra.ERROR_MESSAGE";

    /**
     * Identify the download now running, so that onStartCommand can match a cancel request against
     * it; volatile because they are written by the worker thread and read on the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Kept in a field so that onStartCommand and onDestroy can set its cancel flag while the
     * engine is still calling it.
     */
    volatile DownloadProgressListener progressListener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * Returns the target file when the download succeeds or when an existing file is kept, and
     * null when an IOException ended the download or a parameter is null.
     */
    private File downloadFile(final String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            File path = new File(toPath);
            // If the target is a directory, the file name is guessed from the URL and the file
            // goes inside that directory.
            if (path.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    path = new File(path, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off, an existing file counts as the result without any network
            // access, and the caller still broadcasts DOWNLOADED for it.
            if (!overwrite && path.exists()) {
                file = path;
            } else {
                WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock
                        (WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in the finally block frees
                        // the lock however many acquires ran; a failed acquire is only logged and
                        // the download goes on.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }

                    // Send a Broadcast informing the download has started
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (null != originalIntent) {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, path.getAbsolutePath());
                    broadcastManager.sendBroadcast(intent);

                    // Gets a copy of the request intent, so its extras travel with each progress
                    // broadcast.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                    DownloadEngine.download(fromUri, path, acceptHeader, unacceptableMimeTypes, progressListener);
                    file = path;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(final String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originalIntent) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originalIntent) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A service being destroyed stops the download now running the same way a cancel request
        // does.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand alone.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
            return;
        }
        // Reset for each request, so a cancel aimed at an earlier download does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (null == fromUri || null == toPath) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file result, so a cancelled download reports CANCELLED and not
        // DOWNLOADED, even after an error broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (null != file) {
            // Send a Broadcast informing the download has completed (and, by implication, was successful)
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (null != intent) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
                String checkUri = intent.getStringExtra(EXTRA_FROM_URI);
                long checkTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side skips the timestamp check; otherwise the cancel must be no
                // older than the running request, e.g. running 1000 with cancel 900 is ignored,
                // while 1000 or later cancels.
                boolean timestampOk = (checkTimestamp == 0 || timestamp == 0 || checkTimestamp >= timestamp);
                // A cancel with no URI stops whatever is running; with a URI, it must be
                // non-empty, equal the current fromUri and pass the timestamp check.
                if (checkUri == null || (checkUri.length() > 0 && checkUri.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }

        // Passing every intent to the superclass queues it for onHandleIntent, cancels included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges DownloadEngine callbacks to progress broadcasts and hands the cancel flag back to
     * the engine.
     */
    final class DownloadProgressListener implements DownloadEngine.DownloadListener {
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but never under 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes gives 500,000 and so 2,097,152 is returned.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and true is returned to the engine on every
            // later call.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    /**
     * Sends the bytes done so far and the total last given to setTotalBytes.
     */
    private void broadcastProgress(final String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originalIntent) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

}
