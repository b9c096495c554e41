/*
 * Holds a list of AudioItems with a current index, repeat and shuffle modes and an optional
 * shuffle permutation, and steps through it with moveToPrevious and moveToNext. PlaylistBuilder
 * turns a screen's track arrays into a Playlist and expands .m3u entries read from the assets, a
 * file path or a URL. PlaylistFile saves a playlist as JSON with a timestamp and loads it back,
 * and the Playlist(PlaylistFile, Context) constructor turns a loaded file into a playlist. The
 * static application context is set by that constructor, by isExpandable and by
 * PlaylistBuilder(Context), and asset reads in the builder depend on one of these having run
 * first.
 */
package com.garsafen.mp3.chanson;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, shuffle order and modes. A playlist's id is
 * its source: copies that are loaded, expanded or handed to the service keep it, so they match.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL for the user's previous / next, COMPLETION when a track ends by itself.
     */
    public enum PlaybackTrigger { MANUAL, COMPLETION }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * The application, kept for reading bundled playlists while expanding.
     */
    private static Context appContext;
    /**
     * Created lazily by initialize and shared by the shuffles of all playlists.
     */
    private static Random random;

    /**
     * matches compares this field. A null id matches nothing, not even the same playlist.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    public String artist;
    public String genre;
    public String path;
    public PlaylistSource sourceType;
    public String ownerClass;
    public String assetFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String sortOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackTrigger trigger = PlaybackTrigger.MANUAL;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of 0..count-1 in which each play position holds an item index. It is null
     * until shuffle runs, and order() rebuilds it whenever its size differs from the track count.
     */
    public List<Integer> shuffleOrder;
    /**
     * toJson does not write this field, so a playlist loaded from a file starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track. setCurrentIndex stores any value unchecked, and getItem
     * turns an out-of-range index into null.
     */
    private int currentIndex = -1;

    /**
     * Used by the builder and by PlaylistFile.read, which parses into a throwaway instance only to
     * check the file.
     */
    Playlist() {
    }

    /**
     * file.json must already be set, either by read or by the PlaylistFile(Playlist) constructor.
     * The new playlist has no current track (-1) and no shuffle order until one is needed.
     */
    public Playlist(PlaylistFile file, Context context) {
        remember(context);
        try {
            fromJson(file.json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void remember(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Calling this more than once is harmless, and shuffle calls it itself.
     */
    public static void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the screen's track types (array "SCREEN_track_types") hold a playlist entry, which
     * the playlist manager expands.
     */
    public static boolean isExpandable(Context context) {
        remember(context);
        Resources res = context.getResources();
        // The array name comes from the context's class: a screen class MainScreen looks up
        // MainScreen_track_types. A missing array gives 0, so the result is false.
        int id = res.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
        if (id != 0) {
            for (String type : res.getStringArray(id)) {
                if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A bundled file's path in the assets: "folder/file", or the file alone without a folder.
     */
    static String assetPath(String folder, String file) {
        // For example, ("music", "a.mp3") gives "music/a.mp3", while a null or empty folder gives
        // just "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + file : file;
    }

    public int getTrackCount() {
        return items != null ? items.size() : 0;
    }

    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getTrackCount();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public String getFileUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.fileUrl : null;
    }

    /**
     * The play order: the shuffle order while shuffling (made anew when it does not fit the
     * items), else null for the list's own order.
     */
    private List<Integer> order() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null || shuffleOrder.size() != getTrackCount()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int position(List<Integer> order) {
        // With no current track, or a current index missing from the order, indexOf gives -1. Next
        // then lands on position 0, and previous wraps to the last position.
        return order == null ? currentIndex : order.indexOf(currentIndex);
    }

    private void moveTo(List<Integer> order, int position) {
        // Maps a play position back to an item index: with order [2, 0, 1], position 1 sets
        // currentIndex to 0.
        currentIndex = order == null ? position : order.get(position);
    }

    /**
     * Wraps from the first track to the last. False for an empty playlist.
     */
    public boolean moveToPrevious() {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }
        // A previous move always counts as manual, so repeat modes never stop it.
        trigger = PlaybackTrigger.MANUAL;
        List<Integer> order = order();
        int position = position(order) - 1;
        // With 3 tracks at position 0, the position becomes -1 and wraps to 2.
        moveTo(order, position < 0 ? count - 1 : position);
        return true;
    }

    /**
     * A completed track is played again with repeat one; past the last track a completion wraps
     * only with repeat all and otherwise ends the playlist (false). A manual move always wraps.
     */
    public boolean moveToNext(PlaybackTrigger trigger) {
        // The trigger is stored even when an empty playlist then returns false.
        this.trigger = trigger;
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }
        boolean completed = trigger != PlaybackTrigger.MANUAL;
        // Repeat one leaves currentIndex as it is. Without a valid current track, the move goes on
        // to a normal advance.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        int position = position(order) + 1;
        // With 3 tracks at position 2, the position becomes 3. A completion with repeat OFF or
        // ONE_TRACK returns false and leaves currentIndex unchanged, while ALL_TRACKS or a manual
        // move goes to position 0.
        if (position >= count) {
            if (completed && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        moveTo(order, position);
        return true;
    }

    /**
     * A new random order of all the tracks.
     */
    public void shuffle() {
        initialize();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < getTrackCount(); i++) {
            order.add(i);
        }
        // An empty playlist gets an empty order.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Writes identity, text fields, modes and items, but not currentIndex, shuffleOrder, trigger
     * or playerState. JSONObject.put with a null value leaves the key out, and fromJson reads a
     * missing key back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("name", name).put("title", title).put("description", description)
                .put("artist", artist).put("genre", genre).put("path", path).put("ownerClass", ownerClass)
                .put("assetFolder", assetFolder).put("sortOrder", sortOrder)
                .put("sourceType", sourceType != null ? sourceType.name() : null)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name()).put("items", array);
    }

    /**
     * Throws JSONException, or IllegalArgumentException for an unknown mode, on a malformed file.
     */
    private void fromJson(JSONObject json) throws JSONException {
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        artist = json.optString("artist", null);
        genre = json.optString("genre", null);
        path = json.optString("path", null);
        ownerClass = json.optString("ownerClass", null);
        assetFolder = json.optString("assetFolder", null);
        sortOrder = json.optString("sortOrder", null);
        // The key is only present when sourceType was set, so null round-trips; an unknown name
        // makes valueOf throw.
        sourceType = json.has("sourceType") ? PlaylistSource.valueOf(json.getString("sourceType")) : null;
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // A file without items throws here, which PlaylistFile.read turns into FAILED.
        JSONArray array = json.getJSONArray("items");
        items = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
            items.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). Bundled
     * files live in the asset folder named by path; addTracks replaces each playlist entry by the
     * tracks it lists.
     */
    public static class PlaylistBuilder {
        public enum Origin { RESOURCES }

        public enum BuilderMode { PENDING, RUNNING, DONE, CANCELLED }

        public String path;
        public PlaylistSource sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public Origin origin;
        public String title;
        public String description;
        public String artist;
        public String genre;
        /**
         * Volatile so that a cancel from another thread is seen by the loops that poll
         * isCancelled.
         */
        public volatile BuilderMode mode = BuilderMode.PENDING;
        /**
         * Null for a screen's own playlist; build then takes path as the id.
         */
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * A screen's own playlist: its id is the path set afterwards.
         */
        public PlaylistBuilder(Context context) {
            remember(context);
            id = null;
            // The same class-name prefix that isExpandable uses.
            name = context.getClass().getSimpleName();
        }

        /**
         * A copy of the playlist with this id, whose path it is.
         */
        public PlaylistBuilder(String id, String name) {
            // This constructor stores no context, so reading from the assets relies on appContext
            // having been set earlier.
            this.id = id;
            this.name = name;
            path = id;
        }

        private static String at(String[] values, int index) {
            // A missing or shorter array yields null for that slot, and files alone decides the
            // number of tracks.
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * Replaces any earlier tracks and does no expansion: playlist entries stay as single
         * PLAYLIST items, and mode is not touched.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], AudioItem.Type.fromName(at(types, i))));
            }
        }

        /**
         * Adds the tracks, each playlist entry replaced by the tracks it lists; an entry that
         * cannot be read is skipped. Stops between entries once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Appends to the tracks already held. A builder cancelled before this call stays
            // CANCELLED and adds nothing.
            if (!isCancelled()) {
                mode = BuilderMode.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(at(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        // readPlaylist builds its own list and adds it only on success, so an
                        // entry that fails halfway contributes none of its tracks. One stopped by
                        // a cancel contributes the tracks read so far.
                        items.addAll(readPlaylist(files[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                }
            }
            if (!isCancelled()) {
                mode = BuilderMode.DONE;
            }
            return this;
        }

        private InputStream open(String file) throws IOException {
            // Text containing "://" is read by URL with 15-second timeouts, a leading "/" means an
            // absolute file, and anything else is an asset under the builder's path folder: path
            // "music" and "list.m3u" open "music/list.m3u".
            if (file.contains("://")) {
                URLConnection connection = new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                return connection.getInputStream();
            }
            if (file.startsWith("/")) {
                return new FileInputStream(file);
            }
            return appContext.getAssets().open(assetPath(path, file));
        }

        /**
         * Reads an .m3u list: "#EXTINF:seconds,title" names the next entry, and a length of -1
         * marks a live stream. Entries of a list served by URL are resolved against it.
         */
        List<AudioItem> readPlaylist(String file) throws IOException {
            List<AudioItem> result = new ArrayList<AudioItem>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(open(file), StandardCharsets.UTF_8));
            try {
                String title = null;
                AudioItem.Type type = AudioItem.Type.AUDIO;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives seconds "-1", so type STREAM and title "Radio";
                        // "#EXTINF:215,Song" gives AUDIO and "Song". "#EXTINF:120" has no comma,
                        // so the title is null and the entry is titled by its own line.
                        String seconds = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        type = seconds.startsWith("-") ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO;
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // For a list served by URL, a relative line b.mp3 in a list inside a lists
                        // folder becomes lists/b.mp3 on the same server. Lines of local lists are
                        // kept exactly as written.
                        String url = file.contains("://") ? new URL(new URL(file), line).toString() : line;
                        result.add(new AudioItem(title != null ? title : line, null, url, type));
                        title = null;
                        // Reset, so that an entry without its own #EXTINF is AUDIO and titled by
                        // its line.
                        type = AudioItem.Type.AUDIO;
                    }
                }
            } finally {
                reader.close();
            }
            return result;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The screen constructor leaves id null, so the playlist's id becomes its path.
            playlist.id = id != null ? id : path;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.path = path;
            playlist.assetFolder = path;
            playlist.sourceType = sourceType;
            playlist.ownerClass = ownerClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy of the list, so later addTracks calls do not change a playlist already built;
            // the AudioItems themselves are shared.
            playlist.items = new ArrayList<AudioItem>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled after the items are set, so the permutation covers all of them;
                // currentIndex stays -1.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // A cancel sticks, because addTracks moves to RUNNING or DONE only while the builder
            // is not cancelled.
            mode = BuilderMode.CANCELLED;
        }

        public boolean isCancelled() {
            return mode == BuilderMode.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON text in the app's private files, with the time it was written.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that read, polling it between chunks, sees a cancel set from another thread.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch, set by write and read back from the file by read.
         */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a read succeeds; the Playlist constructor
         * needs it.
         */
        JSONObject json;

        public PlaylistFile() {
        }

        /**
         * Captures the playlist as it is now, so later changes to it are not written.
         */
        public PlaylistFile(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a malformed file is FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // When opening or reading throws, the exception goes to the caller and state stays
            // RUNNING.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled read stops without parsing, so json keeps its earlier value and state
            // stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp counts as malformed.
                timestamp = json.getLong("timestamp");
                // The throwaway parse finds missing items or unknown modes now, as FAILED, rather
                // than later in the Playlist constructor.
                new Playlist().fromJson(json);
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            // Stamps the held json in place, so this object carries the new timestamp afterwards.
            // json must be set, so an instance made by the no-argument constructor has to be read
            // first.
            timestamp = System.currentTimeMillis();
            try {
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Raw UTF-8 with no length prefix, matching read, which parses the whole file as one
            // JSON text. The caller owns the stream and closes it.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
