/*
 * Tests AudioCacheService through its bound API and its start commands: status-change broadcasts,
 * deleting an entry's file, and eviction once the map is full. startAndBind is shared with
 * AudioCacheFilesTest. pin gives an entry a file name in the map's folder so a test can create
 * that file and watch the service remove it. Outcomes are observed as local broadcasts through
 * Broadcasts.
 */
package com.midalia.siska.ragekentrung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String STATUS_CHANGE = "com.example.ragekentrung.AudioCache.broadcast.STATUS_CHANGE";
    final Context app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    static AudioCacheApi startAndBind(ServiceController<AudioCacheService> controller) {
        controller.create().startCommand(0, 1);
        return ((ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class))).getService();
    }

    @Test
    public void startsBindsAnswersAndBroadcastsStatusChanges() throws Exception {
        Broadcasts broadcasts = new Broadcasts(app, STATUS_CHANGE);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
            new Intent("com.example.ragekentrung.AudioCache.action.START"));
        AudioCacheApi api = startAndBind(controller);
        String uri = "http://localhost/a.mp3";
        api.setItemStatusAt(uri, 7, CacheItem.ItemState.QUEUED);
        // STATUS_CHANGE carries the status name under STATUS and the uri under FILE.
        Intent change = broadcasts.await(STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra("com.example.ragekentrung.extra.STATUS"));
        assertEquals(uri, change.getStringExtra("com.example.ragekentrung.extra.FILE"));
        api.setItemPinned(uri, true);
        api.setItemSize(uri, 42);
        // The later setters leave the statusAt of 7 set earlier in place.
        CacheItem item = api.getItem(uri);
        assertEquals(7, item.statusAt);
        assertEquals(42, item.size);
        assertTrue(api.isCached(uri) && api.hasCachedFile(uri));
        controller.destroy();
    }

    static final String AC = "com.example.ragekentrung.AudioCache.", X = "com.example.ragekentrung.extra.";
    static final String DELETED = AC + "broadcast.DELETED", ERROR = AC + "broadcast.ERROR";

    // uri's file, named name in the service map's folder
    static File pin(ServiceController<AudioCacheService> c, String uri, String name) {
        c.get().setItemPinned(uri, true);
        c.get().cacheMap.setFileName(uri, name);
        File file = new File(c.get().getFilePath(uri));
        // Only the parent folder is made. The caller decides whether to create a file, a directory
        // or nothing there.
        file.getParentFile().mkdirs();
        return file;
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Broadcasts seen = new Broadcasts(app, DELETED, ERROR);
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, new Intent(AC + "action.START"));
        AudioCacheApi api = startAndBind(c);
        String uri = "http://h/d.mp3", dirUri = "http://h/dir";
        File file = pin(c, uri, "d.mp3");
        assertTrue(file.createNewFile());
        // A DELETE start command, naming the uri as FROM_URI, removes the file and answers DELETED
        // with the uri and the file's full path.
        c.withIntent(new Intent(AC + "action.DELETE").putExtra(X + "FROM_URI", uri)).startCommand(0, 2);
        Intent deleted = seen.await(DELETED);
        assertEquals(uri, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists() || api.hasCachedFile(uri));
        File dir = pin(c, dirUri, "dir");
        // A folder holding a subfolder cannot be deleted, so ERROR reports "Unable to delete" with
        // the path, and the entry keeps its file.
        assertTrue(new File(dir, "x").mkdirs());
        api.deleteCache(dirUri);
        assertEquals("Unable to delete " + dir, seen.await(ERROR).getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(dir.exists() && api.hasCachedFile(dirUri));
        // A delete that ends after the service is gone still reaches the map.
        file = pin(c, uri, "e.mp3");
        assertTrue(file.createNewFile());
        // The map is taken before destroy so it can still be checked once the service is gone.
        AudioCacheMap map = c.get().cacheMap;
        // Cleared so the await below can only match the DELETED of this third delete.
        seen.received.clear();
        api.deleteCache(uri);
        c.destroy();
        seen.await(DELETED);
        assertFalse(file.exists() || map.hasFile(uri));
    }

    @Test
    public void fullCachePushesOutLeastRecentlyUsedEntryAndItsFile() throws Exception {
        Broadcasts seen = new Broadcasts(app, DELETED);
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, new Intent(AC + "action.START"));
        AudioCacheApi api = startAndBind(c);
        String oldest = "http://h/0.mp3";
        File file = pin(c, oldest, "0.mp3");
        assertTrue(file.createNewFile());
        // The pinned oldest entry plus these defaultCacheSize minus one entries fill the map
        // exactly, so the next new entry overflows it.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            api.setItemSize("http://h/" + i, i);
        }
        assertTrue(api.isCached(oldest));
        api.setItemSize("http://h/new", 1);
        // Pinning did not keep the oldest entry in: it and its file are the ones pushed out.
        Intent deleted = seen.await(DELETED);
        assertEquals(oldest, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists() || api.isCached(oldest));
        assertTrue(api.isCached("http://h/1"));
        c.destroy();
    }
}
