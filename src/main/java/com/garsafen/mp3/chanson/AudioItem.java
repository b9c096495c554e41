package com.garsafen.mp3.chanson;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track: a bundled asset (a file name in the playlist's asset folder), a local path or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the track type arrays: a file, a live stream, or a playlist that
     * expansion replaces by the tracks it lists.
     */
    public enum Type {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Case-insensitive match; an unknown, empty or null name falls back to AUDIO, so "stream"
         * gives STREAM and "" gives AUDIO.
         */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public String fileUrl;
    /**
     * A bare item built with the no-argument constructor is therefore AUDIO, never typeless.
     */
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String title, String description, String fileUrl, Type type) {
        this.title = title;
        this.description = description;
        this.fileUrl = fileUrl;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        // A null fileUrl counts as not remote.
        String url = fileUrl != null ? fileUrl.toLowerCase() : "";
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * A bundled track: neither a URL nor a path on the device.
     */
    public boolean isAsset() {
        return fileUrl != null && fileUrl.length() > 0 && !isRemote() && !fileUrl.startsWith("/") && !fileUrl.contains("://");
    }

    public boolean isCacheable() {
        // Example: an https URL of type STREAM is not cacheable, while the same URL of type AUDIO
        // is.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Lower-cases the scheme and host and drops a trailing slash, so two spellings of one address
     * compare equal.
     */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        int scheme = result.indexOf("://");
        if (scheme >= 0) {
            int hostEnd = result.indexOf('/', scheme + 3);
            result = hostEnd > 0 ? result.substring(0, hostEnd).toLowerCase() + result.substring(hostEnd) : result.toLowerCase();
        }
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * Both null, or equal.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return NullSafeEquals.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return NullSafeEquals.equal(fileUrl, other.fileUrl) && NullSafeEquals.equal(title, other.title)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only fileUrl is hashed, so items that are equal always share a hash; items that differ
        // only in title or type share it too but stay unequal.
        return fileUrl != null ? fileUrl.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value leaves the key out, so null fields come back as null
        // through fromJson's null fallbacks.
        return new JSONObject().put("title", title).put("album", album).put("artist", artist).put("year", year)
                .put("description", description).put("fileUrl", fileUrl).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) {
        // A missing "type" gives an empty string from optString, which fromName turns into AUDIO.
        AudioItem item = new AudioItem(json.optString("title", null), json.optString("description", null),
                json.optString("fileUrl", null), Type.fromName(json.optString("type")));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order must match createFromParcel exactly.
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(fileUrl);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.fileUrl = in.readString();
            // valueOf is exact and throws on an unknown name, unlike fromName, so the type string
            // must come from writeToParcel.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
