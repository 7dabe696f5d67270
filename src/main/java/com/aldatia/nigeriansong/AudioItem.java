package com.aldatia.nigeriansong;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are used as they are in the track type arrays.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's audio folder. */
        EMBEDDED,
        /** An audio file on a server. */
        REMOTE_FILE,
        /** A live stream. */
        LIVE_STREAM,
        /** A podcast feed; expanding the playlist replaces it by the feed's episodes. */
        PODCAST_FEED;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        String uri;
        String title;
        String description;
        TrackType trackType = TrackType.EMBEDDED;

        public AudioItem build() {
            return new AudioItem(uri, title, description, trackType, null, null, null);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.EMBEDDED, null, null, null);

    final String uri;
    final String title;
    final String description;
    final TrackType trackType;
    final String album;
    final String albumArtist;
    final String artist;

    AudioItem(String uri, String title, String description, TrackType trackType,
              String album, String albumArtist, String artist) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.album = album;
        this.albumArtist = albumArtist;
        this.artist = artist;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isEmbedded() {
        return trackType == TrackType.EMBEDDED;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /**
     * Only tracks outside the app have an address that means something to others.
     */
    public boolean hasShareableUri() {
        return trackType != TrackType.EMBEDDED && null != uri && uri.length() > 0;
    }

    /**
     * The URI trimmed, with its scheme in lower case and without a trailing slash; "" for null.
     */
    public static String normalizeUri(String uri) {
        if (null == uri)
            return "";
        String result = Uri.parse(uri.trim()).normalizeScheme().toString();
        if (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * Two items are the same track when their URIs match after normalizing, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == b)
            return true;
        return null != a && null != b
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && trackType == other.trackType
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(albumArtist, other.albumArtist)
                && ObjectUtils.equal(artist, other.artist);
    }

    @Override
    public int hashCode() {
        return (null != uri) ? uri.hashCode() : 0;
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
        dest.writeString(trackType.name());
        dest.writeString(album);
        dest.writeString(albumArtist);
        dest.writeString(artist);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
