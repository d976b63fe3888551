/*
 * Keeps the audio cache's entries in a LinkedHashMap in access order, so each get or put makes an
 * entry the most recent, while containsKey does not. When adding a new entry takes the size past
 * maxSize, the least recently used entry is dropped, and its file, if present, is deleted on a
 * background task, with the outcome going to deleteListener. write persists the entries as a JSON
 * array and read rebuilds them in the same order, while merge fills in entries from another map.
 */
package com.midalia.siska.ragekentrung;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache in memory: URI -> {@link CacheItem}, in access order, holding at most maxSize
 * entries. An entry pushed out has its file deleted, and the result goes to deleteListener.
 * The saver, loader and updater services use a map on their worker threads, so every method is
 * synchronized.
 */
public class AudioCacheMap {
    /**
     * With maxSize 0, any entry that item() adds is evicted right after the put, so this map stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order, which makes the eldest entry the least
        // recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each new key is put. For example, with maxSize 2, a third URI gives
                // size 3 > 2, so the entry touched longest ago is removed.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Nothing happens for an entry with no file or whose file is gone. The listener is read when
     * the task completes rather than when it starts, so a listener set in the meantime still hears
     * of the result.
     */
    private void deleteFile(final String uri, CacheItem item) {
        final String path = pathOf(item);
        if (item.hasFile && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onComplete(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    // The entry for uri, created when missing.
    private CacheItem item(String uri) {
        // get counts as an access, so an existing entry becomes the most recent, while a new one
        // goes at the end and may push out the eldest.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A missing URI gets a new blank CacheItem that is not stored, so writing to it changes
     * nothing in the map.
     */
    public synchronized CacheItem get(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates the entry when it is missing. The listener is called while the lock is held, on the
     * caller's thread, before this returns.
     */
    public synchronized void setStatus(String uri, CacheItem.ItemState status) {
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * The lock is reentrant, so setStatus takes it again and statusAt is already set when the
     * listener runs.
     */
    public synchronized void setStatusAt(String uri, int at, CacheItem.ItemState status) {
        item(uri).statusAt = at;
        setStatus(uri, status);
    }

    public synchronized void setHasFile(String uri, boolean hasFile) {
        item(uri).hasFile = hasFile;
    }

    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.hasFile;
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    public synchronized String getFileName(String uri) {
        return get(uri).fileName;
    }

    public synchronized String getFilePath(String uri) {
        return pathOf(get(uri));
    }

    /**
     * A file name unique to the URI that keeps its extension, e.g. "1b4f...-9c2e.mp3".
     */
    public String createFileName(String uri) {
        // For a URI with no extension, getFileExtensionFromUrl gives "" and the name is the bare
        // UUID. nameUUIDFromBytes is name-based, so the same URI always maps to the same name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * The folder for downloaded audio, this app's files folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.midalia.siska.ragekentrung/files/audio").getAbsolutePath();
    }

    /**
     * Takes in the entries of other that this map lacks.
     */
    public void merge(AudioCacheMap other) {
        // The entries are copied under other's lock and inserted under this one, so the two locks
        // are never held at once.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Entries already here win. Added entries share their CacheItem objects with
                // other, and once the size passes maxSize, adding them may evict this map's eldest
                // entries and delete their files.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the entries as JSON, the least recently used first.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating the entry set does not reorder an access-ordered map, so the output runs
            // from least to most recently used.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("hasFile", item.hasFile)
                    .put("status", item.status.name())
                    .put("size", item.size)
                    .put("statusAt", item.statusAt));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads entries written by {@link #write(OutputStream)} into this map.
     */
    public synchronized void read(InputStream in) throws IOException {
        StringBuilder json = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            json.append(line);
        }
        try {
            JSONArray array = new JSONArray(json.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Entries are put in file order, so the eldest entry written becomes the eldest
                // again, and an entry already in the map is updated and moved to most recent. If
                // the file holds more than maxSize entries, the first ones are evicted as the rest
                // arrive.
                CacheItem item = item(object.getString("uri"));
                item.fileName = object.getString("fileName");
                item.hasFile = object.getBoolean("hasFile");
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // caught below. Entries read before the bad one stay in the map.
                item.status = CacheItem.ItemState.valueOf(object.getString("status"));
                item.size = object.getInt("size");
                item.statusAt = object.getInt("statusAt");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
