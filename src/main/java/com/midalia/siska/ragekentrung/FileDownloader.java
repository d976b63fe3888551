/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts that repeat the request's extras. onHandleIntent reads the
 * request, then downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer
 * to DownloadManager with a ProgressNotifier; a DOWNLOADED, ERROR or CANCELLED broadcast follows.
 * A CANCEL action is handled in onStartCommand on the main thread. It sets the shared volatile
 * stopped flag and the notifier's cancelled flag, and onProgress returns that flag to
 * DownloadManager. downloadUrl and timestamp record the running request so that a cancel can be
 * matched against it.
 */
package com.midalia.siska.ragekentrung;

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
     * URL and timestamp of the request being handled, written on the worker thread and compared by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    /**
     * Notifier of the current download, replaced for each download and reached from onStartCommand
     * and onDestroy to flag cancellation.
     */
    volatile ProgressNotifier progressNotifier;
    LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, by a matching cancel or by onDestroy, and checked after each download
     * to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written or, when overwrite is false, an existing file left untouched.
     * Returns null if either argument is null or the transfer throws IOException, broadcasting
     * ERROR in the latter case. A directory toPath gets a file name guessed from the URL, e.g. a
     * URL ending in /files/report.pdf into directory d yields d/report.pdf.
     */
    private File downloadFile(final String fromUri, String toPath, String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, Intent intent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {

            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio active while the transfer runs.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {

                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // fully.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ignored) {
                        ignored.printStackTrace();
                    }
                }

                final String downloadingFileName = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.ragekentrung.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.example.ragekentrung.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.example.ragekentrung.extra.TO_PATH", downloadingFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The notifier gets its own copy of the request intent for its progress
                // broadcasts. It is stored in the field before the transfer starts, so a cancel
                // arriving mid-download can flag it.
                progressNotifier = new ProgressNotifier(fromUri, new Intent(intent));
                DownloadManager.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressNotifier);
                return toFile;

            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // The lock is released only if held, because acquire may have failed above.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.ragekentrung.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.example.ragekentrung.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.ragekentrung.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.example.ragekentrung.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.ragekentrung.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running when the service is destroyed will see cancellation through the
        // notifier and be reported as cancelled.
        stopped = true;
        if (progressNotifier != null) {
            progressNotifier.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Called by Service to handle intent. Runs on a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        downloadUrl = intent.getStringExtra("com.example.ragekentrung.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.ragekentrung.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.ragekentrung.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.ragekentrung.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.ragekentrung.extra.UNACCEPTABLE_MIME_TYPES");
        // An absent OVERWRITE extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.example.ragekentrung.extra.OVERWRITE", true);

        // Without a URL or target path nothing is downloaded; the ERROR broadcast may carry a null
        // URL.
        if (downloadUrl == null || toPath == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // stopped takes precedence, so even a finished file is reported as cancelled. A null file
        // here means ERROR was already broadcast inside downloadFile.
        if (stopped) {
            broadcastCancelled(downloadUrl, intent);
        } else if ( toFile != null ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.ragekentrung.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.example.ragekentrung.extra.FROM_URI", downloadUrl);
            broadcastIntent.putExtra("com.example.ragekentrung.extra.TO_PATH", toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.ragekentrung.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.ragekentrung.extra.FROM_URI");

                long cancelTimestamp = intent.getLongExtra("com.example.ragekentrung.extra.TIMESTAMP", 0);
                // A zero timestamp on either side matches anything; otherwise the cancel must not
                // be older than the running request, e.g. cancel 1500 against request 1200
                // matches, while 1000 does not.
                boolean timestampMatches = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // A cancel without FROM_URI stops whatever is running, but an empty FROM_URI never
                // matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUrl) && timestampMatches)) {
                    stopped = true;

                    if (progressNotifier != null) {
                        progressNotifier.cancelled = true;
                    }

                    broadcastCancelled(downloadUrl, intent);
                    stopSelf();

                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadManager callbacks into PROGRESS broadcasts; cancelled is written from the main
     * thread and read on the download thread.
     */
    final class ProgressNotifier implements DownloadManager.DownloadListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressNotifier(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total but never under 2 MiB. A 100,000,000-byte file gives
            // 5,000,000-byte chunks, while 10,000,000 bytes gives 500,000, so 2,097,152 is used.
            // An unknown total of 0 also gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts go out, and true is returned so
            // DownloadManager learns of the cancel.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.ragekentrung.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.example.ragekentrung.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.example.ragekentrung.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.example.ragekentrung.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

    }

}
