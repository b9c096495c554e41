/*
 * Keeps one CacheItem per source URL in insertion order. Every setter creates the record on first
 * use, and only state changes (not progress, path or completeness) are reported to the single
 * listener. Lookups never create records: an unknown URL reads as a fresh empty CacheItem. One
 * binary layout, produced by write and consumed by read, serves both the private file that
 * AudioCacheSaver and AudioCacheLoader use and the Parcel form, which wraps that layout in one
 * byte array.
 */
package com.garsafen.mp3.chanson;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records, URL to CacheItem, with their files in a directory on external storage. A
 * status change is reported to the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * One shared instance; any setter called on it adds records that every holder of EMPTY then
     * sees.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write emits records in the order they were first
     * touched and read rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private String cacheDirectory;
    private CacheListener listener;

    public AudioCacheMap() {
        // The default directory is an audio cache folder under the external storage root. It is
        // only recorded as a path here and is never created.
        this(new File(Environment.getExternalStorageDirectory(), "Android/data/com.garsafen.mp3.chanson/cache/audio").getPath());
    }

    AudioCacheMap(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Get-or-create, used by every setter and by read. If a URL appears twice in a stream, both
     * passes reach the same record, so the later values win.
     */
    private CacheItem record(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URL yields a new empty item (not cached, state NONE, empty path) rather than
        // null, and nothing is stored.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public CacheItem.CacheState getItemStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getItemUrl(String toUri) {
        // Linear search over stored paths by exact match. It returns the first URL in insertion
        // order whose path matches, or an empty string when none does.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(toUri)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * A file in the cache directory named after the URL's last segment, prefixed by the URL's
     * hash so that two URLs never share a file.
     */
    @Override
    public String generateItemPath(String fromUri) {
        String name = fromUri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDirectory, Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public void setItemProgress(String fromUri, int percent) {
        record(fromUri).progress = percent;
    }

    @Override
    public void setItemStatus(String fromUri, int percent, CacheItem.CacheState status) {
        // Progress is stored first and without a callback; only the state step can notify the
        // listener.
        setItemProgress(fromUri, percent);
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = record(fromUri);
        // Setting the state it already has changes nothing and does not notify, so the listener
        // sees each transition once.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setItemPath(String fromUri, String toPath) {
        record(fromUri).path = toPath;
    }

    @Override
    public void setItemComplete(String fromUri, boolean complete) {
        record(fromUri).cached = complete;
    }

    /**
     * The records as AudioCacheSaver stores them and AudioCacheLoader reads them back (and as
     * they travel in a Parcel).
     */
    void write(DataOutputStream out) throws IOException {
        // Layout: the directory, the record count, then for each record its URL, path, cached
        // flag, state name, progress and position. read must take the fields in exactly this
        // order, and writeUTF throws for a string longer than 65535 encoded bytes.
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // The directory comes from the stream rather than the default constructor, so a loaded map
        // keeps the directory it was saved with.
        AudioCacheMap map = new AudioCacheMap(in.readUTF());
        // A count of zero or less gives a map with no records.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.record(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            // An unknown name throws IllegalArgumentException, which AudioCacheLoader catches.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Serializes into memory first. An IOException is rethrown unchecked because writeToParcel
        // cannot declare it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Rebuilds the map from the byte array written by writeToParcel. The listener is
                // not carried across, so it is null in the copy.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
