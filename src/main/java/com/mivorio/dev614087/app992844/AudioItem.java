/*
 * Holds one playlist track and travels between components as a Parcelable. Two items are taken to
 * be the same track when their uri strings are equal, whatever their titles or types. The cache
 * and the player decide from trackType and from the uri's scheme how the track is fetched.
 */
package com.mivorio.dev614087.app992844;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset file, a remote file or a live stream, with the texts the list
 * shows for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the {@code _track_types} arrays, written there in lower case ("asset",
     * "file", "stream", "playlist"). A playlist entry is a remote .m3u file that the playlist
     * expander replaces with the tracks it names.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String type) {
            // The text is trimmed and upper-cased with Locale.US, so " Stream " parses as STREAM
            // on any device locale. A name outside the four values throws
            // IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    /** Asset path for an asset track, the URL otherwise. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item that is the same as no track of any playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public static boolean same(AudioItem item1, AudioItem item2) {
        // Two nulls count as the same through the == test. A null first item against a non-null
        // second one does not.
        return item1 == item2 || (item1 != null && item1.sameAs(item2));
    }

    public boolean sameAs(AudioItem other) {
        // Only uri is compared, and TextUtils.equals treats two null uris as equal.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A remote file can be downloaded to the cache; an asset is in the app and a stream has no end. */
    public boolean isCacheable() {
        // Only FILE counts, so a remote uri typed as STREAM or PLAYLIST is never cached.
        return trackType == TrackType.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor gets null for the type, which is set from the parcel after the three
            // strings that follow.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
