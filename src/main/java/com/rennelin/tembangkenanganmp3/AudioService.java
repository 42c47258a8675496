/*
 * Holds the latest playlist passed in by either callback, and the last call wins. The field is
 * volatile, so any thread reading it sees the newest assignment.
 */
package com.rennelin.tembangkenanganmp3;

// Stand-in for the player side: it only holds the playlist to play.
public class AudioService {

    // The playlist to play
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
