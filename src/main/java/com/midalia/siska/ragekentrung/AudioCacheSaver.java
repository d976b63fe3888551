package com.midalia.siska.ragekentrung;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCache}) to that file in
 * the app's files folder. Broadcasts SAVED, ERROR, or CANCELLED when stopped while it works; every
 * result carries the extras it was started with. It is started with startForegroundService from
 * API 26, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean stopped;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            // The "audio_cache" channel is created by AudioCacheService, which starts this service.
            startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.ragekentrung.extra.FILENAME");
        broadcast(save(filename, AudioCacheService.getCache(filename))
                ? "com.example.ragekentrung.AudioCacheSaver.broadcast.SAVED"
                : "com.example.ragekentrung.AudioCacheSaver.broadcast.ERROR",
            "com.example.ragekentrung.AudioCacheSaver.broadcast.CANCELLED", intent);
    }

    /**
     * Writes map to filename; false when there is no map or the write fails.
     */
    final boolean save(String filename, AudioCacheMap map) {
        if (map == null) {
            return false;
        }
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    final void broadcast(String action, String cancelledAction, Intent intent) {
        Intent broadcastIntent = new Intent(stopped ? cancelledAction : action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
