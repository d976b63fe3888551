package com.midalia.siska.ragekentrung;

/**
 * Stand-in for the audio player's service, which is not part of this code: it keeps only the
 * playlist that playback follows, as the playlist manager hands it on. No media playback.
 */
final class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Given the playlist that playback follows, whose track list was expanded in place.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
