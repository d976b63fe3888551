/*
 * Tests the playlist manager intent service: loading, saving and expanding playlists, the status
 * it broadcasts and keeps persisted, and cancelling a running load. Requests are built with the
 * statically imported helpers such as createLoadIntent or with action. Each is handled by a newly
 * built service, and its outcome broadcast is awaited. The loaded playlist is static state shared
 * through setLoadedPlaylist, so tests clear it before a step that must run without one.
 */
package com.midalia.siska.ragekentrung;

import static com.midalia.siska.ragekentrung.Audioplayer_1615279627_1a07d90791_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use the service's own prefix, while extras use the fixed prefix X.
     */
    static final String P = getPrefix();
    static final String X = "com.example.ragekentrung.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();

    Intent action(String name, String filename) {
        // An explicit intent to the service carrying the named action and the FILENAME extra.
        return new Intent(P + "action." + name, null, app, Audioplayer_1615279627_1a07d90791_PlaylistManager.class)
            .putExtra(X + "FILENAME", filename);
    }

    /** Handles the intent in a new service; gives the first broadcast of that name after it. */
    Intent run(Intent intent, String broadcast) throws InterruptedException {
        // Registered before handling, so a broadcast sent while the intent is handled is caught.
        Broadcasts broadcasts = new Broadcasts(app, P + "broadcast." + broadcast);
        Robolectric.buildIntentService(Audioplayer_1615279627_1a07d90791_PlaylistManager.class, intent).create().handleIntent();
        return broadcasts.await(P + "broadcast." + broadcast);
    }

    static String status(Intent broadcast) {
        return broadcast.getStringExtra(X + "STATUS");
    }

    /** Playlist "pl" of these two files, at 42 ms into the second. */
    static Playlist playlist(String... files) {
        // Passing files for all four arrays makes each track's title equal to its file name, which
        // assertTracks expects.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl", "").addTracks(files, files, files, files);
        expander.currentTrack = 1;
        expander.position = 42;
        return expander.build();
    }

    static void assertTracks(String tracks, Playlist playlist) {
        // Each track appears as "file title;", and the place set by playlist, track 1 at 42 ms,
        // must have survived.
        StringBuilder actual = new StringBuilder();
        for (Playlist.Track track : playlist.tracks) {
            actual.append(track.file).append(' ').append(track.title).append(';');
        }
        assertEquals(tracks, actual.toString());
        assertEquals(1, playlist.currentTrack);
        assertEquals(42, playlist.position);
    }

    @Test
    public void loadTellsStaleMissingAndNamelessFilesApart() throws Exception {
        try (FileOutputStream out = app.openFileOutput("old.json", 0)) {
            out.write(("{\"timestamp\":1,\"id\":\"old\",\"title\":\"\",\"currentTrack\":0,\"position\":0,"
                + "\"playbackMode\":0,\"tracks\":[]}").getBytes());
        }
        // Timestamp 1 is far older than the minute allowed by MAX_AGE_MILLISECS, so the load
        // reports STALE.
        Intent stale = action("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L);
        assertEquals("STALE", status(run(stale, "PLAYLIST_NOT_LOADED")));
        assertEquals("NOT_FOUND", status(run(createLoadIntent(app, "none.json"), "PLAYLIST_NOT_LOADED")));
        // A missing file gives NOT_FOUND on PLAYLIST_NOT_LOADED, but an empty name gives
        // ERROR_LOADING on the ERROR broadcast.
        assertEquals("ERROR_LOADING", status(run(createLoadIntent(app, ""), "ERROR")));
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("[]".getBytes());
        }
        // A JSON array where an object is expected gives ERROR_LOADING, and readStatus still
        // returns that status afterwards.
        assertEquals("ERROR_LOADING", status(run(createLoadIntent(app, "bad.json"), "PLAYLIST_NOT_LOADED")));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
    }

    @Test
    public void saveWritesAFileThatLoadReadsBack() throws Exception {
        setLoadedPlaylist(playlist("a.mp3", "b.mp3"));
        assertEquals("s.json", run(action("SAVE", "s.json"), "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        // Cleared so the tracks checked next can only come from the loaded file.
        setLoadedPlaylist(null);
        Intent loaded = run(createLoadIntent(app, "s.json"), "PLAYLIST_LOADED");
        assertEquals("pl", loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertTracks("a.mp3 a.mp3;b.mp3 b.mp3;", getLoadedPlaylist());
        setLoadedPlaylist(null);
        // With no loaded playlist, a save fails as ERROR_SAVING.
        assertEquals("ERROR_SAVING", status(run(action("SAVE", "n.json"), "ERROR")));
    }

    @Test
    public void expandAddsTheArrayTracksOnceKeepsThePlaceAndSavesOnRequest() throws Exception {
        // track_2.mp3 is already present, so expanding from the resource arrays adds only
        // track_1.mp3 at the end, titled "Track 1" from the title array, and keeps the current
        // track and position.
        setLoadedPlaylist(playlist("x.mp3", "track_2.mp3"));
        Intent expand = action("EXPAND", "e.json").putExtra(X + "FILES_RES_ID", R.array.audio_player_files)
            .putExtra(X + "TITLES_RES_ID", R.array.audio_player_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.audio_player_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.audio_player_track_types);
        assertEquals("pl", run(expand, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        // Without SAVE_AFTER_EXPANDING no file is written.
        assertFalse(new File(app.getFilesDir(), "e.json").exists());
        // Expanding the same playlist again adds nothing more, and this time the result is saved
        // to e.json.
        run(expand.putExtra(X + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");
        // The file is read outside the service, so the saved tracks are checked on their own.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, "e.json");
        String tracks = "x.mp3 x.mp3;track_2.mp3 track_2.mp3;track_1.mp3 Track 1;";
        assertTracks(tracks, getLoadedPlaylist());
        assertTracks(tracks, new Playlist(saved, app));
        setLoadedPlaylist(null);
        // Expanding with no loaded playlist fails as ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(run(expand, "ERROR")));
    }

    @Test
    public void cancelEndsARunningLoadAndThePersistedStatusSaysSo() throws Exception {
        File pipe = new File(app.getFilesDir(), "f.json");
        // A named pipe keeps the load running while CANCEL arrives. This needs a mkfifo command on
        // the machine running the tests.
        assertTrue(new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor(10, TimeUnit.SECONDS) && pipe.exists());
        Broadcasts broadcasts = new Broadcasts(app, P + "broadcast.ERROR");
        Audioplayer_1615279627_1a07d90791_PlaylistManager service =
            Robolectric.buildIntentService(Audioplayer_1615279627_1a07d90791_PlaylistManager.class).create().get();
        // The load runs as on the worker thread and waits in opening the pipe until a writer opens it.
        start(() -> service.onHandleIntent(createLoadIntent(app, "f.json")));
        // Polls for up to ten seconds until the persisted state shows a load is running.
        for (int i = 0; i < 2000 && !isLoadingOrExpanding(app); i++) {
            Thread.sleep(5);
        }
        assertTrue(isLoadingOrExpanding(app));
        // CANCEL is passed by calling onStartCommand directly on the test thread while the load's
        // thread is still blocked.
        service.onStartCommand(action("CANCEL", null), 0, 2);
        // Opening and closing the pipe for writing unblocks the reader. A FutureTask is a
        // Runnable, so it can run on its own thread.
        start(new FutureTask<>(() -> {
            new FileOutputStream(pipe).close();
            return null;
        }));
        assertEquals("CANCELLED_LOADING", status(broadcasts.await(P + "broadcast.ERROR")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertFalse(isLoadingOrExpanding(app));
        // An expand reaching the cancelled service ends there, with one error.
        setLoadedPlaylist(playlist("a.mp3"));
        // Called directly, so the expand finishes before the count below; the two errors are the
        // cancelled load's and this expand's.
        service.onHandleIntent(action("EXPAND", ""));
        assertEquals(2, broadcasts.count(P + "broadcast.ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    static void start(Runnable runnable) {
        // A daemon thread, so a thread left blocked on the pipe cannot keep the JVM from exiting.
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }
}
