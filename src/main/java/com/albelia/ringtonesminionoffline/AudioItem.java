package com.albelia.ringtonesminionoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Parcelable only: also being Serializable would make
 * Intent.putExtra(String, AudioItem) ambiguous.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a *_track_types entry ("asset", "url", "stream" or "playlist", any case). An unknown
         * or missing entry is URL when the uri has a scheme, else ASSET.
         */
        public static TrackType parse(String type, String uri) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(type != null ? type.trim() : null)) {
                    return t;
                }
            }
            return uri != null && uri.contains("://") ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    // an asset file name (relative to Playlist.folder) or a URL
    public String uri;
    // never null
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared blank item that matches nothing. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote track (URL or STREAM). */
    public boolean isUrl() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /** A remote file that can be cached. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** The same track: equal uris. */
    public boolean matches(AudioItem o) {
        return o != null && uri != null && uri.equals(o.uri);
    }

    /** Both null is true, one null is false. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            String uri = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
