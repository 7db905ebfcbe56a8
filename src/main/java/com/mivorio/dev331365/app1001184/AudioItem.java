package com.mivorio.dev331365.app1001184;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset path under the playlist's folder, or an http
 * URL), what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the pages' AudioNNNNNN_track_types arrays.
     */
    public enum TrackType {
        /** a tone bundled under the playlist's asset folder */
        ASSET,
        /** an audio file on a server, which may be cached */
        REMOTE,
        /** a live stream */
        STREAM,
        /** a podcast feed, which the expander replaces by its episodes */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * @return a placeholder that matches no track
     */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.REMOTE);
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /**
     * @return true when other is the same track (same location)
     */
    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * @return true for a remote file that the cache may download
     */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * @return true when the location is a web address that may be shared
     */
    public boolean isUrlShareable() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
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
