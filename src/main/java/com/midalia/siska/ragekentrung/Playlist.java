/*
 * Holds a playlist's tracks and playback position in final fields, built either from a
 * PlaylistLoader, which reads or writes it as JSON in the app's files folder, or from a
 * PlaylistExpander, which adds tracks not yet present. Each helper records its progress in a
 * volatile state that may be set to CANCELLED from another thread, and the loops in load and
 * addTracks check it between steps. A built Playlist keeps the helper's track list itself, so
 * tracks added later show up in it.
 */
package com.midalia.siska.ragekentrung;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, the current track, the position in it and the playback mode.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final List<Track> tracks;
    public final int currentTrack;
    public final long position;
    public final int playbackMode;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String title, List<Track> tracks, int currentTrack, long position, int playbackMode) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
        this.currentTrack = currentTrack;
        this.position = position;
        this.playbackMode = playbackMode;
    }

    /**
     * Takes the loader's fields as they stand, whatever its state, so after a failed load they may
     * be only partly filled.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.title, loader.tracks, loader.currentTrack, loader.position, loader.playbackMode);
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's files folder (JSON).
     * timestampMillis is when the playlist was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Because it is public and volatile, another thread can set CANCELLED, and load then stops
         * reading and never replaces CANCELLED with FAILED or FINISHED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * load reads this from the file's timestamp, but save writes the current time instead of
         * this field.
         */
        public long timestampMillis;
        private String id = "";
        private String title = "";
        private List<Track> tracks = new ArrayList<>();
        private int currentTrack;
        private long position;
        private int playbackMode;

        public PlaylistLoader() {
        }

        /**
         * Shares the playlist's track list, so a later load on this loader appends to that same
         * list.
         */
        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            tracks = playlist.tracks;
            currentTrack = playlist.currentTrack;
            position = playlist.position;
            playbackMode = playlist.playbackMode;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing; a file that is not a playlist
         * leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns at once, leaving its fields and state as
            // they were.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            StringBuilder json = new StringBuilder();
            // openFileInput throws FileNotFoundException for a missing file, which leaves the
            // state RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                // Cancelling mid-read ends the loop, and the partial text is still parsed, but the
                // state stays CANCELLED whatever the outcome.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    json.append(line);
                }
            }
            try {
                JSONObject object = new JSONObject(json.toString());
                // Every key is required. A missing one throws JSONException, and fields set before
                // it keep their new values.
                timestampMillis = object.getLong("timestamp");
                id = object.getString("id");
                title = object.getString("title");
                currentTrack = object.getInt("currentTrack");
                position = object.getLong("position");
                playbackMode = object.getInt("playbackMode");
                JSONArray array = object.getJSONArray("tracks");
                // Tracks are appended to the current list rather than replacing it, so a second
                // load on the same loader repeats them.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                        track.getString("description"), track.getString("trackType")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
                return;
            }
            if (!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load, save does not check for cancellation. An IOException leaves the state
            // RUNNING, since FINISHED is set only after the stream closes without error.
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("trackType", track.trackType));
                }
                JSONObject object = new JSONObject()
                    .put("timestamp", System.currentTimeMillis())
                    .put("id", id)
                    .put("title", title)
                    .put("currentTrack", currentTrack)
                    .put("position", position)
                    .put("playbackMode", playbackMode)
                    .put("tracks", array);
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = LoadState.FINISHED;
        }
    }

    /**
     * Builds a playlist from the tracks it is given and those added to them.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public List<Track> tracks = new ArrayList<>();
        public int currentTrack;
        public long position;
        public int playbackMode;
        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds each track whose file the list lacks yet.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander stays CANCELLED, and the loop below adds nothing.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // All four arrays are indexed by i up to files.length, so none of them may be shorter
            // than files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                boolean present = false;
                for (Track track : tracks) {
                    // Checks every track, including those this call has already added, so
                    // duplicates within files are skipped too. For example, tracks [a, b] with
                    // files [b, c, c] become [a, b, c].
                    present |= track.file.equals(files[i]);
                }
                if (!present) {
                    tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            return this;
        }

        public Playlist build() {
            // Only RUNNING becomes FINISHED. An expander never given tracks stays PENDING and a
            // cancelled one stays CANCELLED, yet either still yields a Playlist.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.FINISHED;
            }
            // The tracks list is passed as is, so a later addTracks also changes the returned
            // playlist's tracks.
            return new Playlist(id, title, tracks, currentTrack, position, playbackMode);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
