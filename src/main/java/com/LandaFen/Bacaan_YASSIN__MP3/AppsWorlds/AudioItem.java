/*
 * Holds one track's title, url, description, optional artist, album and year, plus its TrackType.
 * writeToParcel and CREATOR carry an item through intents and binders, and toJson and fromJson
 * turn it into a JSONObject and back. isSameItem and areSame decide whether two items name the
 * same track, and the is... methods judge only by type.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Asset tracks keep their path under assets in url; every other type
 * keeps an http URL there.
 */
public class AudioItem implements Parcelable {
    /**
     * The words of the _types arrays, upper-cased: asset, remote, stream and playlist.
     */
    public enum TrackType {
        ASSET,
        REMOTE,
        STREAM,
        PLAYLIST;

        /**
         * Only STREAM counts as live; AudioService passes this flag to the player when it plays a
         * url directly.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared by every call to empty(): an ASSET with empty title, url and description, and null
     * artist, album and year.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String url, String description, TrackType type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls or one reference are the same; a null against a non-null item is not, because
     * isSameItem rejects null.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameItem(second));
    }

    public boolean isSameItem(AudioItem other) {
        // Only type, url and title are compared, so items that differ just in description, artist,
        // album or year count as the same track.
        return other != null && type == other.type && equal(url, other.url) && equal(title, other.title);
    }

    /**
     * Only http URLs mean anything to someone else; an asset's file name does not.
     */
    public boolean isUrlShareable() {
        return type != TrackType.ASSET;
    }

    /**
     * Remote files can be downloaded into the cache; assets are local and a live stream never ends.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * put with a null value leaves the key out, so a null title or description comes back from
     * fromJson as an empty string; putOpt skips null optional fields, which fromJson restores as
     * null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("url", url);
        json.put("description", description);
        json.put("type", type.name());
        json.putOpt("artist", artist);
        json.putOpt("album", album);
        json.putOpt("year", year);
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // A missing url or type throws JSONException; an unknown type name throws
        // IllegalArgumentException from valueOf instead.
        AudioItem item = new AudioItem(json.optString("title"), json.getString("url"),
                json.optString("description"), TrackType.valueOf(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // type is written last, so the constructor gets null and the field is set only after
            // the three optional strings have been read.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.type = TrackType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
