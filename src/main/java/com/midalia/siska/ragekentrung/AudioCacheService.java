/*
 * Keeps an in-memory map of audio cache entries for the currently selected cache file, starts
 * downloads, saves and loads through separate services, and reports outcomes as local broadcasts.
 * Commands arrive through onStartCommand or the bound AudioCacheApi methods; FileDownloader
 * fetches files, AudioCacheSaver and AudioCacheLoader persist the map, and AudioCacheUpdater
 * records downloads that finish for a cache file that is no longer current. Four inner receivers
 * take those services' result broadcasts and update the map, the pending-download set and the
 * foreground state. Shared state is the static caches map keyed by cache filename plus
 * currentFilename, loadingFilename, savingFilename and queuedFilename, which hold a load back
 * until a running save finishes. The service stays in the foreground while activeDownloads is
 * above zero, and saves any changed cache when that count drops back to zero.
 */
package com.midalia.siska.ragekentrung;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// An audio cache mirroring a local disk cache in memory, together with information about the
// download status of each file.
//
// This is intended to be a local service that maintains the cached state, regardless of which
// activity or fragment is running. The per-file cache maps are kept in a static map so that they
// can be shared.
public class AudioCacheService extends Service implements AudioCacheApi {
    // The cache map for the currently loaded file.
    AudioCacheMap cacheMap;
    // Per-file cache maps
    private static Map<String, AudioCacheMap> caches;
    // Filenames for the currently loaded and currently queued data file.
    // currentFilename will be "" if no load, save, or success notification has been received yet.
    String currentFilename = "";
    /**
     * A load requested while a save was running waits here. The saver receiver starts it through
     * loadCache once that save reports saved, cancelled or error. Only one load can wait: a second
     * request made during the same save overwrites the first.
     */
    private String queuedFilename = "";
    // We need to be able to load and/or save the cache asynchronously (so it can happen in a
    // foreground service). These members keep track of the initiated but not yet completed
    // load/save operations.
    private String savingFilename;
    /**
     * Holds "" when nothing is in flight (reset in onCreate and onDestroy). loadCache refuses to
     * start a second load of the name held here, and load results naming any other file are
     * dropped. startSaving likewise skips a save of the name already in savingFilename.
     */
    private String loadingFilename;
    // The service could crash while saving an audio cache. This keeps track of when the audio cache
    // has changed, and when it was last saved, so any unsaved changes can be saved on exit.
    private long lastChangeTime;
    /**
     * hasUnsavedChanges is just lastChangeTime > lastSaveTime. For example, a change at 1000 ms
     * after a save at 900 ms counts as unsaved, and a SAVED result at 1200 ms clears it. Both
     * start at 0, so a fresh service reports no changes until a status change or a load stamps
     * lastChangeTime.
     */
    private long lastSaveTime;
    // An external status listener (for a class that's using this service as a cache source).
    private AudioCacheApi.StatusListener externalListener;
    // An internal status listener which passes on certain status updates by LocalBroadcast.
    private AudioCacheApi.StatusListener internalListener = new AudioCacheApi.StatusListener () {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemState status) {
            // This stamp is what makes saveIfChanged save after downloads end or when the service
            // is destroyed.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast the status change.
            broadcastStatusChange(key, status);
            // Update the external listener too, if there is one.
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Turns the map's delete outcome into broadcasts: a DELETED broadcast with URI and path on
     * success, otherwise an ERROR broadcast whose message is the localized string naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // We'll set up a local broadcast receiver for completed downloader events.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // We keep track of any downloads in progress than have not yet completed or errored.
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started through download(), each of which called
     * showForegroundNotification. Each terminal result for the current cache decrements it and
     * clamps it at 0. Reaching 0 saves the map if it changed and leaves the foreground.
     */
    private int activeDownloads;
    LocalBroadcastManager localBroadcaster;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The receiver used for handling FileDownloader broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.ragekentrung.extra.AUDIO_CACHE_FILENAME");
            // A result belongs to the current cache when its tagged cache filename equals
            // currentFilename. Results tagged for another file are still applied to the map below
            // when their URI is also present in the current map.
            boolean currentFile = filename != null && filename.equals(currentFilename);
            if ("com.example.ragekentrung.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Broadcast from FileDownloader that the download has started (or resumed).
                // What file is being downloaded?
                final String uri = intent.getStringExtra("com.example.ragekentrung.extra.FROM_URI");
                // Resumed downloads are accepted as well. Putting the URI in the pending set here
                // lets the later DOWNLOADED, CANCELLED or ERROR broadcast find it, and adding it
                // twice does no harm because the set ignores duplicates.
                if (uri != null && uri.length() > 0 && (currentFile || cacheMap.contains(uri))) {
                    final String fileName = intent.getStringExtra("com.example.ragekentrung.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.ItemState.DOWNLOADING);
                    // Keep track of any downloads in progress.
                    trackDownload(uri);
                    // Notify listeners.
                    broadcastDownloading(uri, fileName);
                }
            }
            if ("com.example.ragekentrung.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Broadcast from FileDownloader that the download has completed successfully.
                // We'll need the file Uri, to update the cache map.
                final String uri = intent.getStringExtra("com.example.ragekentrung.extra.FROM_URI");
                // A valid URI can take both branches below. The map is updated when it is relevant
                // to the current cache, and the result is forwarded to AudioCacheUpdater when the
                // tag names another cache file.
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cacheMap.contains(uri)) {
                        final String fileName = intent.getStringExtra("com.example.ragekentrung.extra.TO_PATH");
                        // The file is marked present before the status changes to DOWNLOADED, so
                        // anything that reacts to the status finds the file path already recorded.
                        cacheMap.setHasFile(uri, true);
                        cacheMap.setStatus(uri, CacheItem.ItemState.DOWNLOADED);
                        // The caller's autoplay PendingIntent runs only after the map records the
                        // file. A receiver that has gone away makes send() throw
                        // CanceledException, which is ignored.
                        if (intent.getBooleanExtra("com.example.ragekentrung.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.ragekentrung.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to do, we were told to autoplay but the receiver has disappeared.
                                }
                            }
                        }
                        // This has to be worked out before the URI leaves pendingDownloads,
                        // because isDownloading reads that set. Worked out afterwards, it would be
                        // false for every download tagged for another cache file.
                        boolean usedInCurrent =
                            currentFile || isDownloading(uri);
                        // Removing the URI and nulling the emptied set keeps pendingDownloads
                        // either null or non-empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Notify external listeners that the download is complete.
                        broadcastDownloaded(uri, fileName);
                        // With two downloads running, the first completion takes activeDownloads
                        // from 2 to 1 and the service stays in the foreground. The second takes it
                        // to 0, saves the map if it changed, and stopForeground(true) removes the
                        // progress notification.
                        if (usedInCurrent) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Example: a download started while "a" was current, then "b" became current
                    // before it finished. The result arrives tagged "a" and is passed to
                    // AudioCacheUpdater, which records it in the "a" cache file.
                    if (!currentFile) {
                        // This download wasn't meant for the current cache, so have the
                        // AudioCacheUpdater service mark it as downloaded in the cache file it
                        // belongs to.
                        final String fileName = intent.getStringExtra("com.example.ragekentrung.extra.TO_PATH");
                        // The updater needs a cache filename, a key and a path, so if any of them
                        // is missing or empty nothing is forwarded.
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && fileName != null && !fileName.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.ragekentrung.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied first, including the
                                // autoplay ones. The filename, key and path are then set
                                // explicitly under the updater's own extra names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.ragekentrung.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.ragekentrung.extra.KEY", uri);
                            updaterIntent.putExtra("com.example.ragekentrung.extra.PATH", fileName);
                            // From Android O on, a background app must start a service with
                            // startForegroundService, and that service has to call startForeground
                            // soon after it starts.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(updaterIntent);
                            } else {
                                startService(updaterIntent);
                            }
                        }
                    }
                }
            }
            if ("com.example.ragekentrung.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Broadcast from FileDownloader with the download progress.
                // Update the notification.
                final String uri = intent.getStringExtra("com.example.ragekentrung.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentFile || cacheMap.contains(uri))) {
                    // Missing byte counts default to 0. The casts to int below cut off values
                    // above Integer.MAX_VALUE, about 2 GiB.
                    final long bytesDone = intent.getLongExtra("com.example.ragekentrung.extra.PROGRESS_BYTES", 0);
                    final long bytesTotal = intent.getLongExtra("com.example.ragekentrung.extra.TOTAL_BYTES", 0);
                    final String fileName = intent.getStringExtra("com.example.ragekentrung.extra.TO_PATH");
                    String justFilename;
                    if (fileName != null) {
                        // Keeps only the last path component, so "/cache/audio/a.mp3" becomes
                        // "a.mp3". A backslash is looked for only when there is no forward slash,
                        // and a name with neither is shown whole.
                        int lastSlash = fileName.lastIndexOf('/');
                        if (lastSlash < 0) lastSlash = fileName.lastIndexOf('\\');
                        if (lastSlash >= 0) {
                            justFilename = fileName.substring(lastSlash + 1);
                        } else {
                            justFilename = fileName;
                        }
                    }
                    else {
                        justFilename = "";
                    }
                    // The shared builder is changed in place, so the text and progress set here
                    // carry over into later notifications built from it.
                    final Notification downloadProgressNotification =
                        getNotificationBuilder()
                            .setContentText(justFilename)
                            .setProgress((int) bytesTotal, (int) bytesDone, false)
                            .build();
                    // This uses the same id as startForeground in showForegroundNotification, so
                    // it replaces the foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, downloadProgressNotification);
                }

            }
            // A cancel sends no cancel broadcast of its own. The CANCELLED status set below is the
            // only record of it, and it then gets the same counting-down as a completed download.
            if ("com.example.ragekentrung.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Broadcast from FileDownloader that the download was cancelled.
                // We'll need the file Uri, to update the cache map.
                final String uri = intent.getStringExtra("com.example.ragekentrung.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentFile || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.ItemState.CANCELLED);
                    boolean usedInCurrent =
                        currentFile || isDownloading(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (usedInCurrent) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // When the downloader supplies a message, listeners receive it tied to the URI.
            // Otherwise they get the generic ERROR broadcast with an empty FILE extra.
            if ("com.example.ragekentrung.FileDownloader.broadcast.ERROR".equals(action)) {
                // Broadcast from FileDownloader that the download failed.
                // We'll need the file Uri, to update the cache map.
                final String uri = intent.getStringExtra("com.example.ragekentrung.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentFile || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.ItemState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.example.ragekentrung.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(uri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean usedInCurrent = currentFile || isDownloading(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (usedInCurrent) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The receiver used for handling AudioCacheSaver broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.ragekentrung.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Broadcast from AudioCacheSaver that the save has completed successfully.
                String savedFilename = intent.getStringExtra("com.example.ragekentrung.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast out to 'normal' listeners.
                    broadcastSaved(savedFilename);
                    // savingFilename has to be cleared before the queued load starts. Otherwise
                    // loadCache would see a save still in flight and queue the same load again.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.example.ragekentrung.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Broadcast from AudioCacheSaver that the operation was cancelled.
                String cancelledFilename = intent.getStringExtra("com.example.ragekentrung.extra.FILENAME");
                if (cancelledFilename != null && cancelledFilename.equals(savingFilename)) {
                    // Broadcast out to 'normal' listeners.
                    broadcastCancelled(cancelledFilename);
                    // A cancelled save also releases the queued load, but leaves lastSaveTime
                    // unchanged.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.example.ragekentrung.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Broadcast from AudioCacheSaver that there was an error during the operation.
                String erredFilename = intent.getStringExtra("com.example.ragekentrung.extra.FILENAME");
                if (erredFilename != null && erredFilename.equals(savingFilename)) {
                    // Broadcast out to 'normal' listeners.
                    broadcastError();
                    // A failed save releases the queued load as well; listeners get only the
                    // generic ERROR broadcast.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The receiver used for handling AudioCacheLoader broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.ragekentrung.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Broadcast from AudioCacheLoader that the load has completed successfully.
                final String loadedFilename = intent.getStringExtra("com.example.ragekentrung.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    // A merge load folds the loaded file's map into the current cache. Example:
                    // "old" loads while "new" is current. The map registered under "old" gets this
                    // service's listeners and the current map's entries, becomes current, and is
                    // registered under "new". The "old" file is deleted, marked not found, and
                    // dropped from caches. If no map is registered under "old", nothing happens
                    // and nothing is broadcast.
                    if (intent.getBooleanExtra("com.example.ragekentrung.extra.MERGE_AND_DELETE", false)) {
                        if (loadedFilename != null && loadedFilename.length() > 0 && !loadedFilename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(loadedFilename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = internalListener;
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                // The merged data is stored under the current name, not the loaded
                                // one. If currentFilename is "", registerCache returns without
                                // storing anything.
                                registerCache(currentFilename, cacheMap);
                                // The merged cache file is no longer needed.
                                File file = getFileStreamPath(loadedFilename);
                                if (file.exists()) {
                                    // The deletion runs in the background, and its result is
                                    // ignored.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {}
                                    });
                                    deleteTask.execute(file.getAbsolutePath());
                                }
                                // Records a true "notfound_" flag for the merged file in this
                                // service's shared preferences.
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (loadedFilename != null && loadedFilename.length() > 0 && caches != null) {
                                    caches.remove(loadedFilename);
                                }
                                // Marks the merge as a change, so the next saveIfChanged writes
                                // the merged map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                // Broadcast out to 'normal' listeners.
                                broadcastLoaded(loadedFilename);
                                return;
                            }
                        }
                    } else {
                        // A normal load result applies only to the load in flight, and its file
                        // becomes the current one. Results for any other name are dropped.
                        if (loadedFilename.equals(loadingFilename)) {
                            // merge=true carries the current entries into the map registered under
                            // the loaded name. If no map is registered there, openCache makes an
                            // empty one and calls loadCache again. That call returns at once
                            // because loadingFilename still holds this name, so clearing
                            // loadingFilename only afterwards stops a second load of the same
                            // file.
                            openCache(loadedFilename, true);
                            if (loadedFilename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast out to 'normal' listeners.
                            broadcastLoaded(loadedFilename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.example.ragekentrung.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Broadcast from AudioCacheLoader that the operation was cancelled.

                String cancelledFilename = intent.getStringExtra("com.example.ragekentrung.extra.FILENAME");
                // A cancelled load does not touch queuedFilename. Only save results release a
                // queued load.
                if (cancelledFilename != null && cancelledFilename.equals(loadingFilename)) {
                    // Broadcast out to 'normal' listeners.
                    broadcastCancelled(cancelledFilename);
                    loadingFilename = "";
                }
            }
            // For a merge load, a missing file is only recorded in preferences. For a normal load,
            // it ends the load in flight with a generic ERROR broadcast.
            if ("com.example.ragekentrung.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String missingFilename = intent.getStringExtra("com.example.ragekentrung.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.ragekentrung.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, missingFilename);
                } else {
                    if (missingFilename != null && missingFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.example.ragekentrung.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Broadcast from AudioCacheLoader that there was an error during the operation.

                String erredFilename = intent.getStringExtra("com.example.ragekentrung.extra.FILENAME");
                // Errors from merge loads are ignored entirely, and no broadcast is sent.
                if (!intent.getBooleanExtra("com.example.ragekentrung.extra.MERGE_AND_DELETE", false)) {
                    if (erredFilename != null && erredFilename.equals(loadingFilename)) {
                        // Broadcast out to 'normal' listeners.
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The receiver used for handling AudioCacheUpdater broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // AudioCacheUpdater has recorded a finished download in a cache file other than the
            // current one. Autoplay runs here, and listeners always get DOWNLOADED. The download
            // counters change only when the key is still pending, for example when the current
            // cache switched and the new map lacks the URI, so the downloader receiver left the
            // key tracked.
            if ("com.example.ragekentrung.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Broadcast from AudioCacheUpdater that the save has completed successfully.
                final String key = intent.getStringExtra("com.example.ragekentrung.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.ragekentrung.extra.PATH");
                    if (intent.getBooleanExtra("com.example.ragekentrung.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.example.ragekentrung.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                                // The receiver of the autoplay intent has gone away; nothing to do.
                            }
                        }
                    }
                    // The bookkeeping here matches the downloader receiver's terminal handling:
                    // drop the key, count down, and at zero save and leave the foreground.
                    if (isDownloading(key)) {
                        // Notify external listeners that the download is complete.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // We will still report the file was saved.
                        broadcastDownloaded(key, path);
                    }
                }
                // Each action branch returns, so at most one of them runs for an intent.
                return;
            }
            if ("com.example.ragekentrung.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Broadcast from AudioCacheUpdater that the operation was cancelled.
                final String key = intent.getStringExtra("com.example.ragekentrung.extra.KEY");
                // Cancels and errors from the updater are counted down only for keys still
                // pending. There is no broadcast for them.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.example.ragekentrung.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Broadcast from AudioCacheUpdater that there was an error during the operation.
                final String key = intent.getStringExtra("com.example.ragekentrung.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Sets up the local broadcaster, the notification channel on Android O and later, the current
     * map's listeners, and the four result receivers. Each receiver is registered only while its
     * field is null, so a repeated onCreate does not register it twice. Registering the saver and
     * loader receivers also resets savingFilename and loadingFilename to "".
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id used by getNotificationBuilder, or
            // the download notification has no channel on Android O and later.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hide the notification from prying eyes when the screen is locked.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            // Turn off lights and vibration for this channel.
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The constructor has already built a map, so this replaces it only when it is null or is
        // the EMPTY constant.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The map built in the constructor got only the delete listener, so the status listener is
        // attached here.
        cacheMap.statusListener = internalListener;
        if (downloaderReceiver == null) {
            // Register the local receiver for completed downloads.
            IntentFilter filter = new IntentFilter("com.example.ragekentrung.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.ragekentrung.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.ragekentrung.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.ragekentrung.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.ragekentrung.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Register the local receiver for completed cache saves.
            IntentFilter filter = new IntentFilter("com.example.ragekentrung.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.ragekentrung.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.ragekentrung.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Register the local receiver for completed cache loads.
            IntentFilter filter = new IntentFilter("com.example.ragekentrung.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.ragekentrung.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.ragekentrung.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.ragekentrung.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Register the local receiver for completed saves by the AudioCacheUpdater.
            IntentFilter filter = new IntentFilter("com.example.ragekentrung.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.ragekentrung.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.ragekentrung.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered first, so no result broadcast reaches a service that is being
     * torn down. savingFilename is reset before saveIfChanged, so startSaving cannot skip the
     * final save as a duplicate, but its result is no longer received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The listeners are detached because the map may stay reachable through the static caches
        // map and would otherwise keep calling into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because the action is compared with equals
        // directly.
        final String action = intent.getAction();
        if (action.equals("com.example.ragekentrung.AudioCache.action.START")) {
            // The initial request to spin up the service.
        } else if (action.equals("com.example.ragekentrung.AudioCache.action.SAVE_CACHE")) {
            // For SAVE_CACHE, the user has requested an immediate cache save. This uses
            // the AudioCacheSaver service.
            String savefile = intent.getStringExtra("com.example.ragekentrung.extra.FILENAME");
            // An empty or missing filename falls back to the current cache file. If both are
            // empty, startSaving returns without saving.
            if ((savefile == null || savefile.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                savefile = currentFilename;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always starts a save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.ragekentrung.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(savefile);
            }
        } else if (action.equals("com.example.ragekentrung.AudioCache.action.LOAD_CACHE")) {
            // For LOAD_CACHE, the user has requested an immediate cache load. This uses
            // the AudioCacheLoader service.
            String loadfile = intent.getStringExtra("com.example.ragekentrung.extra.FILENAME");
            if ((loadfile == null || loadfile.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                loadfile = currentFilename;
            }
            // If a save is in flight, loadCache only queues this file and does not load it yet.
            loadCache(loadfile);
        } else if (action.equals("com.example.ragekentrung.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.ragekentrung.AudioCache.action.DOWNLOAD")) {
                download(
                    intent.getStringExtra("com.example.ragekentrung.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.ragekentrung.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.ragekentrung.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.ragekentrung.extra.AUTOPLAY_INTENT")
                );
        } else if (action.equals("com.example.ragekentrung.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.example.ragekentrung.extra.FROM_URI"));


        }
        // START_NOT_STICKY means that if the system kills the service, it is recreated only by a
        // later start command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /** Interface for clients which bind to AudioCacheService **/
    @Override
    public IBinder onBind(Intent i) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public final void setItemStatus(String key, CacheItem.ItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemStatusAt(String key, int at, CacheItem.ItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(key, at, status);
        }
    }

    /**
     * Pinning is stored as the map's has-file flag for the URI.
     */
    @Override
    public final void setItemPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setHasFile(uri, pinned);
        }
    }

    @Override
    public final void setItemSize(String uri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(uri, size);
        }
    }

    /**
     * Returns true when the URI is already pending, when its file already exists on disk, or when
     * a download was started. It returns false when the map is null, the URI is empty, or storage
     * is unavailable.
     */
    @Override
    public final boolean download(String uri, boolean force, boolean play, PendingIntent playIntent) {
        boolean result = false;
        // A URI already downloading returns at once. This stops a second FileDownloader run and a
        // second activeDownloads increment for the same URI.
        if (isDownloading(uri)) {
            return true;
        }
        Notification blankNotification =
            getNotificationBuilder()
                .setContentText("")
                .build();
        // The storage branch below is nested inside this check, so a null map or an empty URI
        // falls through and returns false.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!force && cacheMap.hasFile(uri)) {
                String filename = cacheMap.getFilePath(uri);
                // The has-file flag alone is not enough: the file must also exist on disk. If it
                // is missing, the URI is downloaded again.
                if ((new File(filename)).exists()) {
                    // We have the file (and we're not forcing an overwrite). Just update the
                    // cache and report back to any listener that it's already downloaded.
                    cacheMap.setStatus(uri, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(uri, filename);
                    return true;
                }
            }
        // Download the file into the current cache directory.
        if (Storage.isAvailable()) {
            cacheMap.setStatus(uri, CacheItem.ItemState.QUEUED);

            File parent = new File(cacheMap.getDirectory());
            // The return value of mkdirs is not checked; an existing directory is fine.
            parent.mkdirs();
            String filename = cacheMap.createFileName(uri);
            cacheMap.setFileName(uri, filename);
            // Kick off the file downloader service.
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.ragekentrung.extra.FROM_URI", uri);
            intent.putExtra("com.example.ragekentrung.extra.TO_PATH", cacheMap.getFilePath(uri));
            intent.putExtra("com.example.ragekentrung.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.ragekentrung.extra.AUTOPLAY", play);
            // Tagging the request with the cache filename current at start lets the receivers
            // tell, on completion, whether the result belongs to the cache that is current then.
            intent.putExtra("com.example.ragekentrung.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.example.ragekentrung.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null) {
                intent.putExtra("com.example.ragekentrung.extra.AUTOPLAY_INTENT", playIntent);
            }
            intent.putExtra("com.example.ragekentrung.extra.OVERWRITE", false);
            // Passes text/html to FileDownloader as an unacceptable response type for this
            // download.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.ragekentrung.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // The foreground notification is shown only for a download that starts, as only
            // its completion, cancel or error counts it down.
            showForegroundNotification(blankNotification);
            // The URI is tracked after activeDownloads is incremented, so every tracked download
            // started here also holds one count on the foreground state.
            trackDownload(uri);

            result = true;
        } else {
            result = false;
        }
        }
        return result;
    }

    @Override
    public final boolean queueDownload(String uri) {
        // Queues a download with no overwrite and no autoplay; the result is the same as
        // download()'s.
        return download(uri, false, false, null);
    }

    @Override
    public final boolean deleteCache(final String uri) {
        // Returns true whenever the current map has a file entry for the URI, even though a real
        // deletion finishes later. That result arrives as a DELETED or ERROR broadcast.
        if (cacheMap != null && uri != null && uri.length() > 0 && Storage.isAvailable() && cacheMap.hasFile(uri)) {
            final String filename = cacheMap.getFilePath(uri);
            // The callback may run after onDestroy has set cacheMap to null.
            final AudioCacheMap map = cacheMap;
            if (filename != null && filename.length() > 0) {
                File file = new File(filename);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                map.setHasFile(uri, false);
                                map.setStatus(uri, CacheItem.ItemState.READY);
                                broadcastDeleted(uri, filename);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    });
                    deleteTask.execute(filename);
                } else {
                    // For some reason we have an entry for this, but no file at that location.
                    // Update the cache to indicate no file will be there.
                    cacheMap.setHasFile(uri, false);
                    cacheMap.setStatus(uri, CacheItem.ItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            // When there is no map, an empty item is returned instead of null.
            return cacheMap.get(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    @Override
    public final boolean hasCachedFile(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(uri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    @Override
    public final String getFileName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    final boolean isDownloading(String uri) {
        // A null URI or a null (empty) set both count as not downloading.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private void trackDownload(String uri) {
        if (pendingDownloads == null) {
            // Created on first use and dropped again when empty. A set ignores duplicate adds of a
            // URI.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The save goes under currentFilename. While that is still "", startSaving returns and nothing
     * is written.
     */
    private void saveIfChanged() {
        // Save the current cache if it has changed since it was last saved.
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Passed as the size argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads, and a terminal result must later take it off again.
     * startForeground with the same id updates the one notification shown.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

        /**
         * Returns null for an empty name, before any map has been registered, or when no map is
         * registered under the name.
         */
        public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * The map is static, so registrations are shared by every instance of the service in the
     * process. Passing a null map removes the entry, and an empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (map != null) {
            caches.put(filename, map);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * The flag is stored as "notfound_" plus the filename in the "AudioCacheService" preferences.
     * apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The status is sent as its enum constant name, so receivers can turn it back with valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.ItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.STATUS", status.name());
        intent.putExtra("com.example.ragekentrung.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.FROM_URI", key);
        intent.putExtra("com.example.ragekentrung.extra.TO_PATH", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE
     * extra, so listeners can tell a generic failure from a per-URI one.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.FILE", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the URI in FILE and the readable text in ERROR_MESSAGE, under the same ERROR action.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.ragekentrung.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name. startSaving also registers the map under that
     * name in the static caches map.
     */
    final void saveCache(String filename) {
        // Save this cache.
        // Triggers the audio cache saver service. When it's finished, it'll send out a local
        // broadcast which can be followed by all listeners interested in audio cache changes.
        // We keep a reference to this cache in a static map.
        startSaving(filename, cacheMap);
    }


    // Open a cache: either one that is already registered, or a new (empty) cache registered under
    // the specified filename, whose file is then loaded asynchronously.
    // The cache's listeners are set to this service's listeners.
    final void openCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = internalListener;
            registerCache(filename, cacheMap);
            // Queue up the disk file asynchronously.
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = internalListener;
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Example: while "a" is being saved, loadCache("b") only queues "b", and the SAVED result for
     * "a" starts it. An empty name, or the name already loading, is ignored.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        // A load asked for while a save is in flight waits for that save's result.
        if (savingFilename != null && savingFilename.length() > 0) {
            queuedFilename = filename;
            return;
        }
        // Loads use plain startService, while saves go through startForegroundService on Android O
        // and later.
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.example.ragekentrung.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Skips an empty name, a null map, or a second save of the name already in flight. Starting a
     * save under a different name while one runs replaces savingFilename, so the earlier save's
     * result is then ignored by the saver receiver.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        saveIntent.putExtra("com.example.ragekentrung.extra.FILENAME", filename);
        savingFilename = filename;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(saveIntent);
        } else {
            startService(saveIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.FROM_URI", key);
        intent.putExtra("com.example.ragekentrung.extra.TO_PATH", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.FROM_URI", key);
        intent.putExtra("com.example.ragekentrung.extra.TO_PATH", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ragekentrung.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ragekentrung.extra.FROM_URI", key);
        intent.putExtra("com.example.ragekentrung.extra.TO_PATH", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The builder is built once and shared. Callers change its text and progress in place, so
     * download() resets only the text, and any earlier progress bar stays on the builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Field initializers run before this body, so deleteListener already exists when the first map
     * is built. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        currentFilename = "";
        cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

}
