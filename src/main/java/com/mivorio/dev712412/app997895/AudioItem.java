package com.mivorio.dev712412.app997895;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name relative to the playlist folder, a path on
 * the device, or a web address.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached. The names, in lower case, are the values of the track types arrays.
     */
    public enum TrackType {
        /** Packaged in the assets, under the playlist folder. */
        ASSET,
        /** A file at a path or a web address; a web file can be downloaded to the cache. */
        FILE,
        /** A live stream: it has no fixed length and can't be downloaded. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named by a track types array entry, for example "asset" or "stream".
         */
        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    /**
     * A placeholder that stands for no track: it has no uri, so it is the same as no real item.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    /**
     * Two items are the same track when both exist and have the same uri. Either may be null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null) {
            return false;
        }
        return a == b || a.uri.equals(b.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for a track at a web address, whose uri is worth sharing.
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only a file at a web address can be downloaded to the cache; live streams can't.
     */
    public boolean isCacheable() {
        return type == TrackType.FILE && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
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
