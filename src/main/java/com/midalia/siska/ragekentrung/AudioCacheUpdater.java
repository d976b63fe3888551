package com.midalia.siska.ragekentrung;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * On SET_DOWNLOADED, marks KEY as downloaded (its file there, status DOWNLOADED, its file name from
 * PATH) in the cache of AUDIO_CACHE_FILENAME, the map registered under that name or else the one
 * read from its file, and writes that file. Broadcasts SAVED, ERROR, or CANCELLED when stopped
 * while it works; every result carries the extras it was started with.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.ragekentrung.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.ragekentrung.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.ragekentrung.extra.KEY");
        String path = intent.getStringExtra("com.example.ragekentrung.extra.PATH");
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            map.setFileName(key, new File(path).getName());
            map.setHasFile(key, true);
            map.setStatus(key, CacheItem.ItemState.DOWNLOADED);
            saved = save(filename, map);
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast(saved ? "com.example.ragekentrung.AudioCacheUpdater.broadcast.SAVED"
                : "com.example.ragekentrung.AudioCacheUpdater.broadcast.ERROR",
            "com.example.ragekentrung.AudioCacheUpdater.broadcast.CANCELLED", intent);
    }
}
