/*
 * Describes one playable track and carries it between components as a Parcelable, for example
 * inside AudioService's broadcasts. Identity rests only on the URI: same and isSameAs compare uri
 * strings, so two items with different titles but one URI match. Type says where the audio comes
 * from, and AudioService uses it to choose a data source and to decide whether seeking and stored
 * positions apply. parse turns resource tokens into a Type.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Two items are the same track when their URIs are equal; the other
 * fields only describe it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The lower-case names are the tokens of the *_track_types resource
     * arrays.
     */
    public enum Type {
        /** A file in the APK's assets, relative to the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** A remote audio file that can be streamed or downloaded. */
        REMOTE,
        /** A live stream: it has no end and cannot be downloaded. */
        STREAM,
        /** A podcast feed that the playlist manager expands into its episodes. */
        FEED;

        /**
         * Only STREAM counts as live; AudioService skips seeking and stored positions for such
         * items.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses a track-type token ("asset", "local", "remote", "stream" or "feed"), ignoring case
         * and surrounding blanks. Returns null for anything else.
         */
        public static Type parse(String token) {
            if (token != null) {
                // Locale.US keeps the upper-casing independent of the device language. Example: "
                // Remote " trims and upper-cases to "REMOTE" and so matches that constant.
                String name = token.trim().toUpperCase(Locale.US);
                // A linear search over the constants is used instead of valueOf, so an unknown
                // token returns null instead of throwing.
                for (Type type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    /**
     * date, artist and album stay "" unless a caller sets them. The constructor overwrites title,
     * uri and description with whatever it is given.
     */
    public String title = "";
    public String uri = "";
    public String description = "";
    /** Publication date as the source gave it, e.g. an RSS pubDate; "" when unknown. */
    public String date = "";
    public String artist = "";
    public String album = "";
    /** Length in seconds; 0 when unknown. */
    public int duration;
    public Type type = Type.REMOTE;

    /** A null type (an unknown track-type token) makes a REMOTE item. */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.REMOTE;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. If one side changes without the
     * other, every item read back is corrupted.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        date = in.readString();
        artist = in.readString();
        album = in.readString();
        duration = in.readInt();
        // valueOf throws for a name that is not a constant, so the parcel has to come from
        // writeToParcel.
        type = Type.valueOf(in.readString());
    }

    /**
     * An item that stands for "no track": empty URI and texts. It is the same as no real track.
     */
    public static AudioItem empty() {
        // Typed LOCAL, so isRemote and isAsset are both false for it.
        return new AudioItem("", "", "", Type.LOCAL);
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // Here a is non-null, and isSameAs returns false when b is null.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Needs a non-null uri on this item; the other item's uri may be null, which simply does
        // not match.
        return other != null && uri.equals(other.uri);
    }

    /** True for tracks that are fetched over the network: remote files and live streams. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocal() {
        return type == Type.LOCAL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcel order: title, uri, description, date, artist, album, duration, type name. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeInt(duration);
        // The type is written by name so the reading constructor can rebuild it with valueOf.
        dest.writeString(type.name());
    }

    /**
     * Used by Parcel and Intent extras, such as EXTRA_CURRENT_ITEM, to rebuild items.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
