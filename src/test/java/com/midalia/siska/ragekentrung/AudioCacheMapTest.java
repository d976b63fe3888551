/*
 * Exercises AudioCacheMap on its own: eviction of the least recently accessed entry once capacity
 * is passed, with the evicted file deleted and reported through the listener, merging in which the
 * receiving map keeps its own values, write and read round trips, and file names derived from
 * URIs.
 */
package com.midalia.siska.ragekentrung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void evictsByAccessOrderMergesRoundTripsAndNamesFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Broadcasts seen = new Broadcasts(app, "deleted");
        // Capacity 2. The listener turns each deletion into a local broadcast whose extra joins
        // the uri with the success flag, so "btrue" means b's file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent("deleted").addCategory(Intent.CATEGORY_DEFAULT).putExtra("u", uri + ok)));
        // getFilePath points into this folder, which must exist before the files can be created.
        new File(map.getDirectory()).mkdirs();
        for (String uri : new String[] {"a", "b"}) {
            map.setHasFile(uri, true);
            map.setFileName(uri, uri);
            assertTrue(new File(map.getFilePath(uri)).createNewFile());
        }
        File b = new File(map.getFilePath("b"));
        // Reading a moves it ahead of b in access order, so c, as the third entry, evicts b rather
        // than a.
        map.get("a");
        map.setSize("c", 1);
        assertEquals("btrue", seen.await("deleted").getStringExtra("u"));
        assertFalse(b.exists() || map.contains("b"));
        // Touching a again leaves c the least recent, so d pushes out c.
        map.setSize("a", 1);
        map.setSize("d", 1);
        assertTrue(map.contains("a") && !map.contains("c"));

        var other = new AudioCacheMap(9, null);
        other.setFileName("a", "theirs");
        other.setStatusAt("e", 5, CacheItem.ItemState.DOWNLOADED);
        other.setSize("e", 42);
        other.setHasFile("e", true);
        other.setFileName("e", "e.mp3");
        map = new AudioCacheMap(9, null);
        map.setFileName("a", "mine");
        // The map keeps its own file name for a and takes e, which it lacked, whole from other.
        map.merge(other);
        assertEquals("mine", map.getFileName("a"));
        map.get("a");
        var out = new ByteArrayOutputStream();
        var again = new ByteArrayOutputStream();
        // Writing, reading back and writing again must give the same text; then every field of e
        // is checked after the trip.
        map.write(out);
        var read = new AudioCacheMap(9, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        read.write(again);
        assertEquals(out.toString(), again.toString());
        CacheItem e = read.get("e");
        assertEquals("e.mp3 true DOWNLOADED 42 5", e.fileName + " " + e.hasFile + " " + e.status + " " + e.size + " " + e.statusAt);

        // The name keeps the .mp3 extension, is the same each time for one URI, and differs for
        // another URI.
        String name = map.createFileName("http://h/t.mp3");
        assertTrue(name.endsWith(".mp3"));
        assertEquals(name, map.createFileName("http://h/t.mp3"));
        assertNotEquals(name, map.createFileName("http://h/u.mp3"));
    }
}
