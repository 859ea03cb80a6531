/*
 * Holds one track of a playlist. Its URL, title, description and type are fixed at construction,
 * with nulls replaced by "" and WEB_FILE, while album, artist and year may be filled in later.
 * TrackType maps the type names used in resources to constants and tells which types are streams
 * or expandable lists. Two items count as the same track by URL alone. The fields are written to a
 * Parcel in a fixed order that the Parcel constructor reads back.
 */
package com.ixlerel.dev14664.app730453;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in saved instance state and in intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as named in the track_types resource arrays ("asset", "file", "stream",
     * "playlist", "podcast").
     */
    public enum TrackType {
        ASSET("asset"),
        WEB_FILE("file"),
        LIVE_STREAM("stream"),
        PLAYLIST("playlist"),
        PODCAST("podcast");

        /**
         * The name used in resources, which parse matches without regard to case.
         */
        public final String tag;

        TrackType(String tag) {
            this.tag = tag;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * A playlist file (M3U/PLS) or a podcast feed is itself a list whose entries take its place.
         */
        public boolean isExpandable() {
            return this == PLAYLIST || this == PODCAST;
        }

        /**
         * @return the type named by tag (or by constant name), ASSET for an empty value, WEB_FILE for
         * an unknown one.
         */
        public static TrackType parse(String value) {
            if (value == null || value.trim().length() == 0) {
                return ASSET;
            }
            String v = value.trim();
            for (TrackType t : values()) {
                // For example, "Stream" matches LIVE_STREAM by its tag, "live_stream" matches it
                // by constant name, and "video" matches nothing and falls through to WEB_FILE.
                if (t.tag.equalsIgnoreCase(v) || t.name().equalsIgnoreCase(v)) {
                    return t;
                }
            }
            return WEB_FILE;
        }
    }

    /**
     * EMPTY has an empty URL, so isSameTrack never matches it with any item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.WEB_FILE);

    public final String url;
    public final String title;
    public final String description;
    public final TrackType type;
    /**
     * These are mutable and may stay null; writeString and readString carry nulls through a Parcel
     * unchanged.
     */
    public String album;
    public String artist;
    public String year;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url != null ? url : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.WEB_FILE;
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        // The type is read by constant name, matching the name() that writeToParcel writes rather
        // than the tag. Every read must follow the write order exactly.
        type = TrackType.valueOf(in.readString());
        album = in.readString();
        artist = in.readString();
        year = in.readString();
    }

    /**
     * @return the shared item with no URL, which is the same track as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebUrl() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only web files can be downloaded to the cache; assets are already local and streams never end.
     */
    public boolean isCacheable() {
        return type == TrackType.WEB_FILE && isWebUrl();
    }

    /**
     * Two items are the same track when they play the same URL.
     */
    public boolean isSameTrack(AudioItem other) {
        // An empty URL never matches, so two items without URLs are not the same track.
        return other != null && url.length() > 0 && url.equals(other.url);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null first item gives false, and isSameTrack handles a null second item.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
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
