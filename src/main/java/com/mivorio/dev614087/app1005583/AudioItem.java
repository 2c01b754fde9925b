package com.mivorio.dev614087.app1005583;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Where uri points depends on stream: a URL for LIVE and REMOTE, a path
 * relative to the playlist's asset folder for ASSET, an absolute file path for FILE.
 */
public class AudioItem implements Parcelable {

    public enum StreamType {
        LIVE, REMOTE, ASSET, FILE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final StreamType stream;
    // Tags of the track; null when unknown (the share text adds them when present).
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, StreamType stream) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /**
     * Maps a track-type string of the resource arrays ("live", "remote", "asset", "file") to its
     * stream type. Anything else, such as an unexpanded "podcast" feed, is a URL and so REMOTE.
     */
    public static StreamType typeOf(String trackType) {
        if ("live".equals(trackType)) {
            return StreamType.LIVE;
        } else if ("asset".equals(trackType)) {
            return StreamType.ASSET;
        } else if ("file".equals(trackType)) {
            return StreamType.FILE;
        }
        return StreamType.REMOTE;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", StreamType.FILE);
    }

    /**
     * A remote file, which the cache may download.
     */
    public boolean isDownloadable() {
        return stream == StreamType.REMOTE;
    }

    /**
     * Has a URL worth sharing.
     */
    public boolean isRemote() {
        return stream == StreamType.REMOTE || stream == StreamType.LIVE;
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && stream == other.stream && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        dest.writeString(stream.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
