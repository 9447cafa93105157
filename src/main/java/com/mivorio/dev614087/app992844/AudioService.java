package com.mivorio.dev614087.app992844;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/** Plays a playlist in the background. */
public class AudioService extends Service {

    /**
     * The playlists the playlist managers have loaded, by id, so that a play request naming one
     * plays it without loading it again.
     */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

    /** A playlist manager has loaded a fresh playlist from its file. */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylists.put(playlist.id, playlist);
    }

    /**
     * A playlist manager has expanded the playlist with this one's id: the copy held under that id
     * is out of date, and the next play request loads the expanded one from its file.
     */
    static synchronized void onPlaylistExpanded(Playlist original) {
        loadedPlaylists.remove(original.id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
