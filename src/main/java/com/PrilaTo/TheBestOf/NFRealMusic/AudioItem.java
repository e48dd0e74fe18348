/*
 * Describes one playlist track; its type decides how it is handled: as an asset, a file, a
 * downloadable URL or a live stream. Items travel between components as Parcelables. Two items
 * count as the same when their type, uri and title match, and the descriptive tags are ignored.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is a file name under the playlist's asset folder;
 * for a file it is a path; otherwise it is an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, as written in a screen's track-types array ("asset", "file", "url",
     * "stream").
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Unknown or missing names count as a downloadable URL. */
        static TrackType fromName(String name) {
            // The name is trimmed and compared without case, so " asset " gives ASSET.
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return URL;
        }
    }

    /**
     * One shared instance is handed out by empty(), so callers must not change its public fields.
     * Its empty uri is not a web link, so as built it is not downloadable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A URL track that is not a live stream can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.URL && isWebLink();
    }

    /** The uri is a web address, worth sharing along with the title. */
    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year play no part, so two items with the same type, uri
        // and title match even when their tags differ. A null uri or title matches only another
        // null.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same. A null and a non-null never are, whichever side holds the null.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Fields are read in exactly the order writeToParcel writes them. The type comes back from
        // its ordinal, so TrackType's constant order is part of the parcel format.
        type = TrackType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeInt(type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
