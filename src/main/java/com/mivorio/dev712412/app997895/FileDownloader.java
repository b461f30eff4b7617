/*
 * Downloads one URL per queued intent to a file path on the IntentService worker thread, and
 * reports each stage as a local broadcast carrying the request's extras: DOWNLOADING, PROGRESS,
 * then DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request, records the current URI
 * and timestamp in shared volatile fields, and calls download. download holds a Wi-Fi lock around
 * Downloader.download and passes it a ProgressTracker. Cancel intents are handled in
 * onStartCommand on the main thread, so they can act while a download runs, by setting the cancel
 * flags that the worker thread and the tracker read.
 */
package com.mivorio.dev712412.app997895;

import android.app.IntentService;
import android.content.Context;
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
     * Local broadcasts are delivered only within this app's process; this is set in onCreate,
     * before any intent is handled.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread (onStartCommand, onDestroy) and read on the worker thread, hence
     * volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Set when onStartCommand has already broadcast CANCELLED, so that onHandleIntent does not
     * send a second one.
     */
    private volatile boolean cancelReported;
    /**
     * timestamp and fromUri describe the request now being handled, and cancel intents are matched
     * against them.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Replaced for each download; onStartCommand and onDestroy flag it so that its next progress
     * report returns true.
     */
    volatile ProgressTracker progressListener;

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
        // Unlike a cancel intent, this leaves cancelReported false, so if download is still
        // returning, onHandleIntent broadcasts CANCELLED itself.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * The original extras are copied first, so FROM_URI and ERROR_MESSAGE, written afterwards,
     * replace any same-named extras from the request.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app997895.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the target file on success, or when it already exists and overwrite is false; in
     * that case nothing is fetched and no DOWNLOADING is sent. Returns null for null arguments, or
     * after an IOException, which is reported as ERROR.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File result = null;
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URL, e.g. a URL ending in
        // report.pdf saves to dir/report.pdf.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }
        if (overwrite || !toFile.exists()) {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wakeLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wakeLock != null) {
                    // Not reference counted, so the single release in finally drops the lock
                    // whatever number of acquires preceded it.
                    wakeLock.setReferenceCounted(false);
                    try {
                        //noinspection MissingPermission
                        wakeLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged, and the download proceeds without the
                        // lock.
                        e.printStackTrace();
                    }
                }
                String absolutePath = toFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev712412.app997895.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }

                intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TO_PATH", absolutePath);

                broadcastManager.sendBroadcast(intent);
                // The tracker is stored in the field before the call, so a cancel arriving
                // mid-download can reach it.
                progressListener = new ProgressTracker(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                // Reached only if Downloader.download returns without throwing.
                result = toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Runs whether or not the download threw, so the lock this method took is released
                // either way.
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        } else {
            result = toFile;
        }
        return result;

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents also reach this queue through super.onStartCommand; their work was
        // already done in onStartCommand, so they are skipped here.
        if ("com.mivorio.dev712412.app997895.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FROM_URI");
        // 0 means no timestamp, which disables the timestamp check in onStartCommand.
        timestamp = intent.getLongExtra("com.mivorio.dev712412.app997895.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev712412.app997895.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev712412.app997895.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes priority over a result: a file returned after a cancel is not
            // reported as DOWNLOADED.
            if (cancelled) {
                if (!cancelReported) {
                    sendCancelled(fromUri, intent);
                }
            } else if (file != null) {
                String fromUri = this.fromUri;
                String absolutePath = file.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev712412.app997895.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }

                downloadedIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.mivorio.dev712412.app997895.extra.TO_PATH", absolutePath);

                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before super queues the intent, so a cancel takes effect
            // while the worker thread is still inside download.
            if (action != null && action.equals("com.mivorio.dev712412.app997895.FileDownloader.action.CANCEL")) {
                String toCancelUri = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev712412.app997895.extra.TIMESTAMP", 0L);
                boolean timestampOK = true;
                // A cancel older than the current request is ignored. With a current timestamp of
                // 1000, a cancel ts of 900 gives false and 1200 gives true. If either value is 0,
                // the check passes.
                if (ts != 0 && timestamp != 0) {
                    timestampOK = ts >= timestamp;
                }
                // A cancel with no URI stops whatever is running; otherwise the URI must be
                // non-empty and equal the current request's URI.
                if (toCancelUri == null || (toCancelUri.length() > 0 && toCancelUri.equals(fromUri) && timestampOK)) {
                    cancelReported = true;
                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives callbacks from Downloader.download on the worker thread and turns them into
     * PROGRESS broadcasts that carry the request's extras.
     */
    private final class ProgressTracker implements Downloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * For a 100 MiB total the step is 5 MiB. For 10 MiB, 5% is 0.5 MiB, so 2097152 bytes is
         * used instead, as it also is while totalBytes is still 0.
         */
        @Override
        public final int getProgressStep() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // After a cancel, no further PROGRESS broadcasts are sent; the cancel flag is returned
            // to the downloader on every report either way.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev712412.app997895.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }

                intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
