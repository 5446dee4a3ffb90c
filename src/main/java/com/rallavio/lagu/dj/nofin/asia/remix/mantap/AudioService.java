package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

/**
 * The playback side: it plays from the playlist that the playlist manager last loaded or
 * expanded.
 */
public class AudioService {
    // The playlist that playback uses
    static volatile Playlist playlist;

    /**
     * Both replace the whole reference; volatile lets other threads see the new playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
