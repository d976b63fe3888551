/*
 * Drives AudioCacheService through a download with Robolectric and the local HTTP server from
 * FileDownloaderTest: a DOWNLOAD intent with autoplay, a repeat request the cache answers itself,
 * and a queued download the server fails. Started services do not run here on their own, so each
 * FileDownloader the cache starts is taken from the shadow application and run on the test thread.
 */
package com.midalia.siska.ragekentrung;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * B is the prefix of the cache's broadcast actions, and X is the extra-name prefix shared with
     * FileDownloaderTest.
     */
    static final String B = "com.example.ragekentrung.AudioCache.broadcast.", X = FileDownloaderTest.X;
    final Application app = RuntimeEnvironment.getApplication();
    FileDownloaderTest.Server server;
    ServiceController<AudioCacheService> c;

    @After
    public void stop() {
        c.destroy();
        server.http.stop(0);
    }

    /** Runs the started FileDownloader as the host would. */
    void runDownloader() {
        // Fails unless the next service the cache started is the downloader, then handles its
        // intent synchronously.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(FileDownloader.class, started).create().handleIntent();
    }

    @Test
    public void downloadsAutoplaysFindsItCachedAndReportsServerError() throws Exception {
        server = new FileDownloaderTest.Server();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Broadcasts b = new Broadcasts(app, B + "DOWNLOADING", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "ERROR");
        String uri = server.url("/track.mp3");
        c = Robolectric.buildService(AudioCacheService.class, new Intent("com.example.ragekentrung.AudioCache.action.DOWNLOAD")
            .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE)));
        AudioCacheApi api = AudioCacheServiceTest.startAndBind(c);
        runDownloader();
        b.await(B + "DOWNLOADED");
        // DOWNLOADING must be the first broadcast received, ahead of DOWNLOADED.
        assertEquals(B + "DOWNLOADING", b.received.get(0).getAction());
        File file = new File(api.getFilePath(uri));
        assertEquals(api.getCacheDirectory(), file.getParent());
        assertArrayEquals(FileDownloaderTest.DATA, Files.readAllBytes(file.toPath()));
        CacheItem item = api.getItem(uri);
        assertTrue(item.hasFile);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.status);
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        // The autoplay PendingIntent fires as the first broadcast intent once the file is in
        // place.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Without force, a cached URI is answered with ALREADY_IN_CACHE and no downloader is
        // started.
        assertTrue(api.download(uri, false, false, null));
        b.await(B + "ALREADY_IN_CACHE");
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());

        server.code = 500;
        // A key not yet cached, so a download starts, and the server's 500 ends it with ERROR as
        // the item's status.
        assertTrue(api.queueDownload(uri + "5"));
        runDownloader();
        b.await(B + "ERROR");
        assertEquals(CacheItem.ItemState.ERROR, api.getItem(uri + "5").status);
    }
}
