package com.midalia.siska.ragekentrung;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME (in the app's files folder) into a new
 * {@link AudioCacheMap} and registers it under that name with {@link AudioCacheService}.
 * Broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when stopped while it works; every
 * result carries the extras it was started with.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(in);
            return map;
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
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "com.example.ragekentrung.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.example.ragekentrung.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.example.ragekentrung.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(stopped ? "com.example.ragekentrung.AudioCacheLoader.broadcast.CANCELLED" : result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
