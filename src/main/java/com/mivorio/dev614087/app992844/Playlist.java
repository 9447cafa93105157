/*
 * Holds an ordered list of tracks, a current index and a shuffled index list. SEQUENTIAL and
 * SHUFFLE differ only in how a play position maps to a track index. PlaylistExpander builds a
 * Playlist from four parallel arrays and splices in the tracks of remote .m3u entries.
 * PlaylistLoader writes a playlist to JSON in internal storage and reads it back. Both helpers
 * keep a LoaderState in which CANCELLED, once set, is never overwritten by their own state
 * changes.
 */
package com.mivorio.dev614087.app992844;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, with the current track, the play order and the repeat mode. A
 * {@link PlaylistExpander} builds it from the screen's four track arrays; a {@link PlaylistLoader}
 * saves it to, and reads it from, a JSON file in the app's internal storage.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String name;
    /** Asset folder that asset track paths are relative to; null when they name the full path. */
    public String folder;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The screen that shows this playlist. */
    public String className;
    /** The audio service's state while it plays this playlist. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the list it is given without copying it.
     */
    private final List<AudioItem> items;
    /** Track indexes in the order SHUFFLE plays them. */
    private final List<Integer> shuffled = new ArrayList<>();
    /**
     * -1 means no current track; getItem and getCurrentItem then return null.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            // shuffled starts as 0..n-1, the same as sequential order, until shuffle() is called.
            // It is filled once here, so it matches items only while the list keeps its size.
            shuffled.add(i);
        }
    }

    /** True when the track arrays hold an entry that expanding replaces with the tracks it names. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // The arrays are matched by index, so files needs at least as many entries as types.
            if (isExpandableEntry(files[i], types[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpandableEntry(String file, String type) {
        // An entry counts only when it is typed PLAYLIST and names an http or https URL. A
        // PLAYLIST entry with any other path stays a single track.
        return AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST
                && (file.startsWith("http://") || file.startsWith("https://"));
    }

    /** Called before a playlist is handed to the audio service; playlists share no state to bring up to date. */
    public static void verify() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Relies on AudioItem's equals; returns -1 when the item is absent.
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The current track's index, -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked. An out-of-range value makes getItem return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves to the next track in play order; after the last only ALL_TRACKS goes round to the first. */
    public void advance(AdvanceReason reason) {
        // With no current track (-1), positionOf gives -1 in either order, so position 0 selects
        // the first track in play order. With three tracks in sequential order at index 2,
        // position 3 is past the end: OFF and ONE_TRACK stay on track 2, and ALL_TRACKS wraps to
        // 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // ONE_TRACK acts like OFF here. The isEmpty check keeps ALL_TRACKS from calling
            // indexAt(0) on an empty list.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS goes round to the last. */
    public void previous() {
        // From no current track the position is -2, so it falls back to the first track, or to the
        // last under ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        // Guards the empty list, where both fallbacks, -1 and 0, are out of range.
        if (isValidIndex(position)) {
            currentIndex = indexAt(position);
        }
    }

    /** Deals a new play order for SHUFFLE. */
    public void shuffle() {
        // Reorders only the index list. currentIndex still names the same track, so playback
        // continues from it in the new order.
        Collections.shuffle(shuffled);
    }

    private int positionOf(int index) {
        // Maps a track index to its play position. With shuffled [2,0,1], index 0 is at position
        // 1; in sequential order the index is the position.
        return (order == PlaylistOrder.SHUFFLE) ? shuffled.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // The inverse of positionOf: with shuffled [2,0,1], position 0 gives index 2.
        return (order == PlaylistOrder.SHUFFLE) ? shuffled.get(position) : position;
    }

    /** True when the other playlist has this id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when the other object is this playlist object. */
    public boolean matches(Object other) {
        // Reference identity, unlike isSamePlaylist, which compares ids.
        return other == this;
    }

    /** True when the other playlist plays the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Compares in play order, so the same tracks shuffled differently do not count as the
            // same order.
            if (!getItem(indexAt(position)).sameAs(other.getItem(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: a screen seeds it with a name and modes (and tracks from its resource
     * arrays when nothing is to be expanded); a playlist manager seeds it with the id and name of
     * the playlist it expands. {@link #build()} fetches each remote .m3u entry and puts its tracks
     * in the entry's place.
     */
    public static class PlaylistExpander {
        /** The playlist's name; a playlist built with no id takes it as its id too. */
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        /**
         * Stays null for an expander made from a Context, and build then uses name as the id.
         */
        private String id;
        /**
         * Empty by default, so building before addTracks gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * volatile so that a cancel() from another thread is seen by the build loop, which checks
         * it before each entry.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Takes the four parallel track arrays: file or URL, title, description and track type. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Titles, descriptions and types need at least as many entries as files, since build
            // reads each of them by the file's index.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Returns the playlist, or null when a fetch failed or the expander was cancelled. */
        public Playlist build() {
            setState(PlaylistLoader.LoaderState.RUNNING);
            List<AudioItem> tracks = new ArrayList<>();
            try {
                // Cancellation is checked between entries, so a cancel during a slow .m3u fetch
                // takes effect only after that fetch ends.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (isExpandableEntry(files[i], types[i])) {
                        // The entry's own title is dropped. Each expanded track takes its title
                        // from the .m3u file and shares the entry's description.
                        readM3u(files[i], descriptions[i], tracks);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
                    }
                }
            } catch (IOException e) {
                // One failed fetch discards every track gathered so far, so the result is null
                // rather than a partial playlist.
                e.printStackTrace();
                setState(PlaylistLoader.LoaderState.FAILED);
                return null;
            }
            // After a cancel, setState keeps CANCELLED in place of FINISHED, so the check below
            // returns null.
            setState(PlaylistLoader.LoaderState.FINISHED);
            if (isCancelled()) {
                return null;
            }
            // An expander made from a Context with name "Jazz" builds a playlist whose id and name
            // are both "Jazz".
            Playlist playlist = new Playlist(id != null ? id : name, name, tracks);
            playlist.expandMode = expandMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            return playlist;
        }

        /** Adds the tracks of an .m3u file: one URL a line, relative to the file, each titled by its #EXTINF line. */
        private static void readM3u(String url, String description, List<AudioItem> tracks) throws IOException {
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                // The body is always decoded as UTF-8, whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:123,Artist - Song"
                        // gives "Artist - Song". With no comma, indexOf gives -1 and the whole
                        // line, tag included, becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        if (title == null) {
                            // Without an #EXTINF line the title falls back to the last path
                            // segment, such as song.mp3.
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        tracks.add(new AudioItem(uri, title, description, AudioItem.TrackType.FILE));
                        // Clearing the title keeps one #EXTINF line from naming the following
                        // track as well.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            // Once CANCELLED is set, later setState calls leave it in place.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's internal storage, with the
     * time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so a caller on another thread may set CANCELLED, and setState then
         * keeps it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a file that is not a playlist fails the loader. */
        public void load(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            // Starts as FAILED, so any exception out of the try, checked or not, leaves the loader
            // failed. Only a run that reaches the last line of the try ends FINISHED.
            LoaderState end = LoaderState.FAILED;
            try {
                // A missing file makes openFileInput throw FileNotFoundException, which leaves
                // load after the finally has set FAILED.
                JSONObject json = new JSONObject(read(context.openFileInput(fileName)));
                // A malformed file, or one without timestamp, tracks, type, expandMode, order or
                // repeatMode, throws JSONException and is only logged. An unknown enum name throws
                // IllegalArgumentException, which propagates to the caller. Either way the loader
                // ends FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                end = LoaderState.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                setState(end);
            }
        }

        public Playlist createPlaylist(Context context) {
            // Returns the playlist from the constructor or from the last successful load, and null
            // before either; a failed load leaves it unchanged.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            LoaderState end = LoaderState.FAILED;
            try {
                timestamp = System.currentTimeMillis();
                // The whole JSON is built in memory before the file is opened, so a JSONException
                // leaves any existing file untouched.
                byte[] bytes = toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                end = LoaderState.FINISHED;
            } catch (JSONException e) {
                // Wrapping means callers handle a single exception type, and the finally still
                // sets FAILED.
                throw new IOException(e);
            } finally {
                setState(end);
            }
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the same encoding save writes.
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // put with a null value removes the key, so null fields are left out, and fromJson
                // reads them back as null through optString defaults. The current index, shuffle
                // order and playerState are not written.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.trackType.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("expandMode", playlist.expandMode.name())
                    .put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("className", playlist.className).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // The constructor rebuilds shuffled as 0..n-1, and currentIndex starts at -1, so a
            // loaded playlist has no current track.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.order = PlaylistOrder.valueOf(json.getString("order"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.className = json.optString("className", null);
            return playlist;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
