/*
 * Runs download requests one at a time on the IntentService worker thread, saving each URL to a
 * local file and reporting through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR,
 * CANCELLED), each carrying the extras of the request that caused it. Cancel requests are handled
 * in onStartCommand on the main thread while the worker is busy, so the two threads share the
 * volatile cancelled flags, sourceUri and timestamp. A cancel sets the flag on both the service
 * and the current DownloadCallback, and onProgress hands that flag back to ChunkDownloader as its
 * return value. onCreate must run before any request, since every broadcast goes through
 * broadcastManager.
 */
package com.quatalor.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Callback of the most recent download, replaced for each one; onStartCommand and onDestroy
     * write its flag from other threads.
     */
    volatile DownloadCallback callback;
LocalBroadcastManager broadcastManager;
/**
 * Checked after downloadFile returns to choose between the DOWNLOADED and CANCELLED broadcasts.
 */
private volatile boolean cancelled;
    /**
     * The timestamp and URI of the download being handled, which onStartCommand compares against
     * each cancel request.
     */
    private volatile long timestamp;
    private volatile String sourceUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker stops at its next progress report, because the
        // callback's flag is set as well as the service's.
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is queued only so that the service stops
        // once the queue is empty. Each download starts uncancelled.
        if ("com.quatalor.songs.zahrahits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        sourceUri = intent.getStringExtra("com.quatalor.songs.zahrahits.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.quatalor.songs.zahrahits.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.quatalor.songs.zahrahits.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.quatalor.songs.zahrahits.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.quatalor.songs.zahrahits.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is replaced unless the caller asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.quatalor.songs.zahrahits.extra.OVERWRITE", true);
        if (sourceUri != null && toPath != null) {
            File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Once cancelled, CANCELLED is sent whatever downloadFile returned; a null file
            // otherwise means an ERROR was already broadcast, so nothing more is sent.
            if (!cancelled) {
                if (file != null) {
                    broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
                }
            }
            else {
                broadcastCancelled(sourceUri, intent);
            }
        }
        else {
            // With FROM_URI missing, the ERROR broadcast carries a null FROM_URI.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * A directory target gets a file name guessed from the URL; the file is returned on success or
     * when kept unchanged, and null after an I/O error, while an IllegalArgumentException is not
     * caught here or in onHandleIntent.
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUrl != null && toPath != null) {
            File localFile = new File(toPath);
            if (localFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUrl, null, null);
                if (fileName != null) {
                    localFile = new File(localFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off, an existing file counts as downloaded: DOWNLOADED is broadcast
            // and nothing is fetched.
            if (!overwrite && localFile.exists()) {
                return localFile;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // The lock is not reference counted, so the single release in the finally block frees
            // it however many times it was acquired.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged; the download goes ahead without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // The callback gets a copy of the request intent, and it is set before DOWNLOADING
                // is broadcast, so a cancel from then on reaches it.
                callback = new DownloadCallback(fromUrl, new Intent(requestIntent));
                broadcastDownloading(fromUrl, localFile.getAbsolutePath(), requestIntent);
                // Any IOException from the transfer becomes an ERROR broadcast with the
                // exception's message and a null result.
                ChunkDownloader.download(fromUrl, localFile, acceptHeader, unacceptableMimeTypes, callback);
            }
            catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUrl, e.getMessage(), requestIntent);
                return null;
            } finally {
                // Runs on every exit, including exceptions this method does not catch.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
            // Also returned when the transfer ended through cancellation; onHandleIntent checks
            // the flag to tell the cases apart.
            return localFile;
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancels are acted on here rather than in the queue, because the queued intent would
            // only be reached after the running download ends.
            if (action != null && action.equals("com.quatalor.songs.zahrahits.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.quatalor.songs.zahrahits.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.quatalor.songs.zahrahits.extra.TIMESTAMP", 0);
                // A cancel request older than the running download does not stop it.
                boolean matchesTimestamp = !(cancelTimestamp != 0 && this.timestamp != 0) || !(cancelTimestamp < this.timestamp);
                // A null FROM_URI cancels whatever is running and stops the service with its
                // queue; a matching one cancels only the running download; an empty one cancels
                // nothing.
                // For example, with a running timestamp of 1000, a cancel stamped 900 is ignored,
                // while 1000, 1500 or 0 is accepted.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && matchesTimestamp)) {
                    cancelled = true;
                    if (callback != null) {
                        callback.cancelled = true;
                    }
                    // FROM_URI is overwritten with the running download's URI, so receivers see
                    // which download was cancelled, or null if none has started.
                    broadcastCancelled(sourceUri, intent);
                    if (fromUri == null) {
                        // Stopping the service calls onDestroy, which sets both cancel flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every broadcast first copies the request's extras, then sets FROM_URI and TO_PATH, where
     * TO_PATH is the resolved file path and not a requested directory.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.quatalor.songs.zahrahits.FileDownloader.broadcast.DOWNLOADING");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                localIntent.putExtras(requestIntent.getExtras());
            }
            localIntent.putExtra("com.quatalor.songs.zahrahits.extra.FROM_URI", fromUri);
            localIntent.putExtra("com.quatalor.songs.zahrahits.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.quatalor.songs.zahrahits.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            localIntent.putExtras(requestIntent.getExtras());
        }
            localIntent.putExtra("com.quatalor.songs.zahrahits.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.quatalor.songs.zahrahits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Copies the request's extras, then sets FROM_URI and the failure message.
     */
    private void broadcastError(String fromUri, String message, Intent requestIntent) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.quatalor.songs.zahrahits.FileDownloader.broadcast.ERROR");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                localIntent.putExtras(requestIntent);
            }
            localIntent.putExtra("com.quatalor.songs.zahrahits.extra.FROM_URI", fromUri);

            localIntent.putExtra("com.quatalor.songs.zahrahits.extra.ERROR_MESSAGE", message);
            broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.quatalor.songs.zahrahits.FileDownloader.broadcast.CANCELLED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                localIntent.putExtras(requestIntent);
            }
            localIntent.putExtra("com.quatalor.songs.zahrahits.extra.FROM_URI", fromUri);
            broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Listener for one download; totalBytes stays 0 until setTotalBytes is called, and its
     * cancelled flag is set from the main thread.
     */
    final class DownloadCallback implements ChunkDownloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        DownloadCallback(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * For 100,000,000 total bytes this gives 5,000,000; for 10,000,000 the 5% is 500,000, so
         * 2,097,152 is used, as it is while the total is still 0.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int)(this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Progress is broadcast only while not cancelled, and the method returns true once
            // cancelled.
            if (!cancelled) {
                Intent localIntent = new Intent();
                localIntent.setAction("com.quatalor.songs.zahrahits.FileDownloader.broadcast.PROGRESS");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    localIntent.putExtras(requestIntent.getExtras());
                }
                localIntent.putExtra("com.quatalor.songs.zahrahits.extra.FROM_URI", fromUri);

                localIntent.putExtra("com.quatalor.songs.zahrahits.extra.PROGRESS_BYTES", downloadedBytes);
                localIntent.putExtra("com.quatalor.songs.zahrahits.extra.TOTAL_BYTES", this.totalBytes);
                broadcastManager.sendBroadcast(localIntent);
            }
            return cancelled;
        }
    }
}
