/*
 * Tests how AudioCacheService hands cache-file work to the separate AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater intent services. The field initializers start and bind a
 * fresh service for each test. Each test sends a start command or API call, pops the intent that
 * Robolectric recorded as started, then builds that intent service itself and handles the intent.
 * It waits for the result broadcast through Broadcasts. The order in which intents are popped and
 * handled decides what state the service sees at each step, and each test uses its own file names
 * in the app's private storage.
 */
package com.midalia.siska.ragekentrung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Every action, extra and broadcast name is built from P: X for extras and B for cache
     * broadcasts. Broadcasts are only found if these strings match exactly.
     */
    static final String P = "com.example.ragekentrung.", X = P + "extra.", B = P + "AudioCache.broadcast.";
    static final String FILENAME = X + "FILENAME", URI = "http://localhost/t.mp3", OTHER = "http://localhost/o.mp3";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Registered in a field initializer, before the service starts, so no broadcast of these four
     * actions is missed.
     */
    final Broadcasts broadcasts = new Broadcasts(app, B + "SAVED", B + "LOADED", B + "ERROR", B + "DOWNLOADED");
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
        new Intent(P + "AudioCache.action.START"));
    /**
     * startAndBind creates the service and starts it with start id 1 before binding, so api and
     * service reach the same live instance.
     */
    final AudioCacheApi api = AudioCacheServiceTest.startAndBind(controller);
    final AudioCacheService service = controller.get();

    @After
    public void destroy() {
        // Each test instance has its own service, and destroying it here ends that service before
        // the next test builds another.
        controller.destroy();
    }

    Intent nextStarted(Class<?> type) {
        // Pops the oldest recorded startService intent, so the next call sees the one after it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Delivers the action to the already started service as a further start command with start id
     * 2. A null filename still puts the FILENAME extra, with a null value.
     */
    void start(String action, String filename, boolean onlyIfChanged) {
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(FILENAME, filename)
            .putExtra(X + "ONLY_IF_CHANGED", onlyIfChanged);
        controller.withIntent(intent).startCommand(0, 2);
    }

    /**
     * Builds a map of capacity 8 with no listener and one entry in the given status, then
     * serializes it under name, in the format that AudioCacheLoader.read reads back.
     */
    void write(String name, String uri, CacheItem.ItemState status) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus(uri, status);
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Test
    public void savesOnRequestSkipsUnchangedAndQueuesLoadBehindSave() throws Exception {
        // Opening queues a loader intent for j4.cache, which this test pops and never handles.
        service.openCache("j4.cache", false);
        nextStarted(AudioCacheLoader.class);
        api.setItemStatus(URI, CacheItem.ItemState.QUEUED);
        // A save with no filename targets the open file, j4.cache, as the SAVED broadcast below
        // shows.
        start("SAVE_CACHE", null, false);
        Intent save = nextStarted(AudioCacheSaver.class);
        // A load asked for while the save is still pending starts nothing yet; the service holds
        // it back.
        start("LOAD_CACHE", "j4-next.cache", false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The started saver is only recorded, so the test builds it and handles its intent.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        assertEquals("j4.cache", broadcasts.await(B + "SAVED").getStringExtra(FILENAME));
        assertEquals(CacheItem.ItemState.QUEUED, AudioCacheLoader.read(app, "j4.cache").get(URI).status);
        // Only after SAVED is the held load passed on to the loader, still naming j4-next.cache.
        Intent load = nextStarted(AudioCacheLoader.class);
        assertEquals("j4-next.cache", load.getStringExtra(FILENAME));
        // Nothing has changed since the save, so a save with ONLY_IF_CHANGED true starts no saver.
        start("SAVE_CACHE", null, true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The loaded file, asked for by name, becomes the current cache.
        write("j4-next.cache", OTHER, CacheItem.ItemState.DOWNLOADED);
        // The loader reads the file as it is when the intent is handled, not as it was when the
        // intent was queued.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        assertEquals("j4-next.cache", broadcasts.await(B + "LOADED").getStringExtra(FILENAME));
        assertEquals(CacheItem.ItemState.DOWNLOADED, api.getItem(OTHER).status);
    }

    @Test
    public void opensFileThroughLoaderAndReportsMissingFile() throws Exception {
        write("j5.cache", OTHER, CacheItem.ItemState.DOWNLOADED);
        // Opening does not read the file itself; it queues a loader, and only handling that loader
        // fills the map.
        service.openCache("j5.cache", false);
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        assertEquals("j5.cache", broadcasts.await(B + "LOADED").getStringExtra(FILENAME));
        assertEquals(CacheItem.ItemState.DOWNLOADED, api.getItem(OTHER).status);
        // A missing file still gets a loader queued, and the error appears only once that loader
        // runs: zero ERROR broadcasts before it, one after.
        service.openCache("j5-missing.cache", false);
        load = nextStarted(AudioCacheLoader.class);
        assertEquals(0, broadcasts.count(B + "ERROR"));
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        broadcasts.await(B + "ERROR");
    }

    @Test
    public void mergesOtherFileIntoCurrentAndDeletesIt() throws Exception {
        service.openCache("j6.cache", false);
        api.setItemStatus(URI, CacheItem.ItemState.QUEUED);
        write("j6-other.cache", OTHER, CacheItem.ItemState.DOWNLOADED);
        // Built directly rather than started by the service. MERGE_AND_DELETE makes the loader add
        // the other file's entries to the current map, keeping URI as QUEUED, and then remove the
        // file.
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "j6-other.cache")
            .putExtra(X + "MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        assertEquals("j6-other.cache", broadcasts.await(B + "LOADED").getStringExtra(FILENAME));
        assertEquals(CacheItem.ItemState.DOWNLOADED, api.getItem(OTHER).status);
        assertEquals(CacheItem.ItemState.QUEUED, api.getItem(URI).status);
        File other = app.getFileStreamPath("j6-other.cache");
        // The file may still exist after LOADED, so the loop keeps idling the main looper for up
        // to ten seconds until it is gone.
        for (long end = System.nanoTime() + 10_000_000_000L; other.exists() && System.nanoTime() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(other.exists());
    }

    @Test
    public void downloadForOtherFileIsWrittenThereByUpdater() throws Exception {
        service.openCache("j7.cache", false);
        nextStarted(AudioCacheLoader.class);
        write("j7-other.cache", URI, CacheItem.ItemState.READY);
        // The download belongs to j7-other.cache rather than the open j7.cache, so the open map is
        // not the one to update.
        Intent done = new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(X + "FROM_URI", URI).putExtra(X + "TO_PATH", "/sdcard/audio/t.mp3")
            .putExtra(X + "AUDIO_CACHE_FILENAME", "j7-other.cache");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        // No cache DOWNLOADED broadcast yet: for another file the service only forwards the work
        // to AudioCacheUpdater with SET_DOWNLOADED.
        assertEquals(0, broadcasts.count(B + "DOWNLOADED"));
        Intent update = nextStarted(AudioCacheUpdater.class);
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().handleIntent();
        assertEquals(URI, broadcasts.await(B + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The updater keeps the last path segment of /sdcard/audio/t.mp3, which is t.mp3, as the
        // entry's file name.
        CacheItem item = AudioCacheLoader.read(app, "j7-other.cache").get(URI);
        assertTrue(item.hasFile);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.status);
        assertEquals("t.mp3", item.fileName);
    }
}
