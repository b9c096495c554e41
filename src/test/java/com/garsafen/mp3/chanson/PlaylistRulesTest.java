/*
 * Checks Playlist's rules directly, without launching the screen. It covers how moveToNext and
 * moveToPrevious choose the next index under each repeat mode, trigger and shuffle order, and how
 * shuffle builds its order. It also covers when two playlists match, how TimeFormatter prints
 * milliseconds and how PlaylistFile writes a playlist and reads it back. The playlist helper names
 * tracks t0.mp3 upward, so expected results are plain indexes.
 */
package com.garsafen.mp3.chanson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * The Robolectric application, used by builders that take a context and for private files.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Passes each file name for the first three track arrays and null for the fourth; the repeat
     * mode is set on the builder before build so the playlist starts with it.
     */
    private static Playlist playlist(int tracks, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "name");
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".mp3";
        }
        builder.setTracks(files, files, files, null);
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void moveToNextFollowsRepeatModeAndTrigger() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // The first move on a new playlist lands on index 0.
        assertTrue(off.moveToNext(Playlist.PlaybackTrigger.COMPLETION));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With repeat OFF, completing the last track stops and returns false, but a manual next
        // still wraps to 0.
        assertFalse(off.moveToNext(Playlist.PlaybackTrigger.COMPLETION));
        assertTrue(off.moveToNext(Playlist.PlaybackTrigger.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps the same index on completion, yet a manual next advances from 1 to 2.
        assertTrue(one.moveToNext(Playlist.PlaybackTrigger.COMPLETION));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.PlaybackTrigger.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.moveToNext(Playlist.PlaybackTrigger.COMPLETION));
        assertEquals(0, all.getCurrentIndex());

        // An empty playlist has nothing to move to, even with ALL_TRACKS.
        assertFalse(playlist(0, Playlist.RepeatMode.ALL_TRACKS).moveToNext(Playlist.PlaybackTrigger.MANUAL));
    }

    @Test
    public void movesFollowTheShuffleOrderAndPreviousWraps() {
        Playlist list = playlist(4, Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order lists track indexes by position: track 0 sits at position 1, so next goes to
        // position 2, which is track 3.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        list.setCurrentIndex(0);
        list.moveToNext(Playlist.PlaybackTrigger.MANUAL);
        assertEquals(3, list.getCurrentIndex());
        // Two steps back reach positions 1 and 0, tracks 0 and 2; one more wraps to the last
        // position, track 1.
        list.moveToPrevious();
        list.moveToPrevious();
        assertEquals(2, list.getCurrentIndex());
        list.moveToPrevious();
        assertEquals(1, list.getCurrentIndex());
        // Track 1 holds the last position in the order, so completion under OFF ends there.
        list.setCurrentIndex(1);
        assertFalse(list.moveToNext(Playlist.PlaybackTrigger.COMPLETION));

        Playlist sequential = playlist(3, Playlist.RepeatMode.OFF);
        sequential.setCurrentIndex(0);
        // Without shuffle, previous from index 0 wraps to the last index, 2.
        sequential.moveToPrevious();
        assertEquals(2, sequential.getCurrentIndex());
    }

    @Test
    public void shuffleIsAPermutationMadeAnewWhenItNoLongerFits() {
        Playlist list = playlist(6, Playlist.RepeatMode.OFF);
        list.shuffle();
        // Sorted, the order must hold 0 to 5 once each, so it is a permutation of the track
        // indexes.
        ArrayList<Integer> sorted = new ArrayList<>(list.shuffleOrder);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // An order of two entries does not fit six tracks, and the next move must replace it with
        // a full six-entry order.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
        list.moveToNext(Playlist.PlaybackTrigger.MANUAL);
        assertEquals(6, list.shuffleOrder.size());
    }

    @Test
    public void playlistsMatchBySource() {
        // Built from the context plus a path: a playlist with the same id and name matches it, one
        // with another id does not, and null does not. Two playlists built from the context alone
        // do not match each other.
        Playlist.PlaylistBuilder own = new Playlist.PlaylistBuilder(app);
        own.path = "Audio210314/list";
        Playlist screen = own.build();
        assertTrue(screen.matches(new Playlist.PlaylistBuilder(screen.id, screen.name).build()));
        assertFalse(screen.matches(new Playlist.PlaylistBuilder("other", screen.name).build()));
        assertFalse(screen.matches(null));
        assertFalse(new Playlist.PlaylistBuilder(app).build().matches(new Playlist.PlaylistBuilder(app).build()));
    }

    @Test
    public void timeFormats() {
        // Negative times print as 0:00, and 59999 ms truncates to 0:59. 605000 ms is 10 min 5 s,
        // and 3601000 ms passes an hour and gains an hours field.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("10:05", TimeFormatter.format(605000));
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }

    @Test
    public void aPlaylistFileReadsBackWhatWasWritten() throws Exception {
        Playlist list = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        // The second track becomes a stream with an artist, so the round trip must keep the type,
        // the set artist and the first track's null artist.
        list.items.get(1).type = AudioItem.Type.STREAM;
        list.items.get(1).artist = "Artiste";
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("list.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(list).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "list.json");
        assertEquals(Playlist.PlaylistFile.State.DONE, file.state);
        // The file is stamped at write time, so the timestamp read back lies within a minute of
        // now.
        assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);
        Playlist read = new Playlist(file, app);
        assertTrue(read.matches(list));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(list.items, read.items);
        assertEquals("Artiste", read.items.get(1).artist);
        assertNull(read.items.get(0).artist);

        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // This is valid JSON whose items field is a number instead of a list, so reading ends
            // in FAILED instead of throwing.
            out.write("{\"timestamp\": 1, \"items\": 3}".getBytes());
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.read(app, "bad.json");
        assertEquals(Playlist.PlaylistFile.State.FAILED, bad.state);
        // A missing file is reported by read throwing FileNotFoundException, not through state.
        try {
            new Playlist.PlaylistFile().read(app, "absent.json");
            throw new AssertionError("read an absent file");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
    }
}
