/*
 * Drives the playlist manager service through the launched screen and through direct intents. Each
 * test checks the outcome in three places: the broadcasts collected by ScreenFixture.record, the
 * STATUS string stored in the manager's shared preferences, and the tracks the audio service ends
 * up holding. State such as a saved file, preferences or a current playlist is prepared before
 * start() or startService. host.settle then lets the queued service work finish before the
 * assertions run. At launch, a fresh saved file is loaded, while a missing, stale or unreadable
 * one is expanded from the bundled track arrays and saved again.
 */
package com.garsafen.mp3.chanson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class PlaylistManagerTest extends ScreenFixture {
    /**
     * MANAGER prefixes both the broadcast and the action names, while extras use the separate
     * EXTRA prefix, so the two must not be swapped.
     */
    private static final String MANAGER = "com.garsafen.mp3.chanson.Audio210314.PlaylistManager.";
    private static final String EXTRA = "com.garsafen.mp3.chanson.PlaylistManager.extra.";

    /**
     * Must be called before start() or startService, since only broadcasts sent after registration
     * are recorded.
     */
    private void recordManager() {
        record(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
    }

    /**
     * "UNKNOWN" comes back only when the manager has stored no status yet.
     */
    private String status() {
        return app.getSharedPreferences("com.garsafen.mp3.chanson.Audio210314.PlaylistManager", 0).getString("STATUS", "UNKNOWN");
    }

    /**
     * Every intent names the same file the screen uses; a test overrides it with a second putExtra
     * on FILENAME, which replaces the first value.
     */
    private Intent manager(String action) {
        return new Intent(MANAGER + "action." + action, null, app, Audio210314_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio210314_playlist.json");
    }

    /**
     * Copies the titles of the audio service's current playlist in order, so a whole list is
     * compared in one assertion.
     */
    private List<String> titles() {
        Playlist playlist = player().getPlaylist();
        String[] titles = new String[playlist.getTrackCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlist.getItem(i).title;
        }
        return Arrays.asList(titles);
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThePlaylist() throws Exception {
        recordManager();
        start();
        // With no file, the launch reports not loaded, then expanded, then saved, in that order,
        // and the first intent gives the reason NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("NOT_FOUND", intents.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("SAVED", status());
        assertEquals(Arrays.asList("Sous le ciel", "La valse", "Les feuilles", "Le vent", "Le port"), titles());
        assertTrue(app.getFileStreamPath("Audio210314_playlist.json").exists());
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedWithTheStoredModes() throws Exception {
        // The file is one minute old and holds two tracks, so a load yields exactly these two
        // titles rather than the five bundled ones.
        savePlaylist(60000, "Le port", "La valse");
        // The repeat mode lives in the screen's own preferences, not in the file, and the loaded
        // playlist must still pick it up.
        app.getSharedPreferences("com.garsafen.mp3.chanson.AudioActivity", 0).edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        recordManager();
        start();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(Arrays.asList("Le port", "La valse"), titles());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
    }

    @Test
    public void aStaleOrMalformedSavedPlaylistIsExpandedAnew() throws Exception {
        // The file is 25 hours old, 90,000,000 ms, which the launch treats as stale and replaces
        // with the five bundled tracks.
        savePlaylist(25 * 3600 * 1000L, "Le port");
        recordManager();
        start();
        assertEquals("STALE", intents.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(5, titles().size());
        // Tears the screen down and settles so that the second start() launches afresh.
        controller.pause().stop().destroy();
        host.settle();
        try (FileOutputStream out = app.openFileOutput("Audio210314_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        // Both lists are cleared together so that index 0 again refers to the second launch.
        broadcasts.clear();
        intents.clear();
        start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("ERROR_LOADING", intents.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theAgeRuleJudgesFreshStaleFutureAndNoLimit() throws Exception {
        // Each case is {age of the file, MAX_AGE_MILLISECS, expected status}. One minute against a
        // one-day limit is fresh and 25 hours is stale. A timestamp one minute in the future is
        // stale too, and a limit of 0 accepts even 25 hours.
        Object[][] cases = {{60000L, 86400000L, "FRESH"}, {90000000L, 86400000L, "STALE"},
            {-60000L, 86400000L, "STALE"}, {90000000L, 0L, "FRESH"}};
        for (Object[] c : cases) {
            savePlaylist((Long) c[0], "Le port");
            app.startService(manager("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", (Long) c[1]));
            host.settle();
            assertEquals(Arrays.toString(c), c[2], status());
        }
    }

    @Test
    public void refreshShowsASpinnerWhileExpanding() throws Exception {
        start();
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The item must be shown as an action button, because its action view is what becomes the
        // spinner.
        assertTrue(((MenuItemImpl) refresh).requestsActionButton());
        // A nonzero list position is stored first so the test can see refresh reset it to 0.
        screen.getPreferences(0).edit().putInt("listIndex", 3).commit();
        screen.onOptionsItemSelected(refresh);
        assertEquals(0, screen.getPreferences(0).getInt("listIndex", -1));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // While expansion runs the item shows a ProgressBar; once settled, the view is removed and
        // the new playlist is saved.
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals("SAVED", status());
        assertEquals(5, titles().size());

        screen.onOptionsItemSelected(refresh);
        // Clearing the current playlist before the queued expansion runs makes it fail, and the
        // spinner must still be removed.
        Audio210314_PlaylistManager.setCurrentPlaylist(null);
        host.settle();
        assertEquals("ERROR_EXPANDING", status());
        assertNull(refresh.getActionView());
    }

    @Test
    public void saveByIntentNeedsAPlaylistAndAName() throws Exception {
        recordManager();
        // Three saves in turn: with no current playlist, with an empty file name, then with both
        // present. Only the last succeeds, and each failure sends its own ERROR broadcast.
        Audio210314_PlaylistManager.setCurrentPlaylist(null);
        app.startService(manager("SAVE"));
        host.settle();
        assertEquals("ERROR_SAVING", status());
        Audio210314_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        app.startService(manager("SAVE").putExtra(EXTRA + "FILENAME", ""));
        host.settle();
        assertEquals("ERROR_SAVING", status());
        app.startService(manager("SAVE"));
        host.settle();
        assertEquals("SAVED", status());
        assertEquals(Arrays.asList("ERROR", "ERROR", "PLAYLIST_SAVED"), broadcasts);
    }

    @Test
    public void cancelStopsAQueuedLoadOrExpansion() throws Exception {
        Audio210314_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        String[][] runs = {{"LOAD", "CANCELLED_LOADING"}, {"EXPAND", "CANCELLED_EXPANDING"}};
        for (String[] run : runs) {
            ServiceController<Audio210314_PlaylistManager> service = Robolectric.buildService(Audio210314_PlaylistManager.class).create();
            // The worker looper is read by its field name and paused. That queues LOAD or EXPAND
            // (start id 1) and CANCEL (start id 2) before either runs, and the cancel must still
            // stop the earlier request.
            Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
            shadowOf(worker).pause();
            service.withIntent(manager(run[0])).startCommand(0, 1);
            service.withIntent(manager("CANCEL")).startCommand(0, 2);
            shadowOf(worker).unPause();
            shadowOf(worker).idle();
            assertEquals(run[1], status());
        }
    }

    @Test
    public void busyAnswersFromTheStoredStatusAndTheScreenWaits() throws Exception {
        android.content.SharedPreferences prefs = app.getSharedPreferences("com.garsafen.mp3.chanson.Audio210314.PlaylistManager", 0);
        // Each case is {stored status, expected answers}, with S, L, E and B standing for
        // isSaving, isLoading, isExpanding and isBusy; EXPANDING answers true to all four, SAVED
        // to none.
        String[][] cases = {{"SAVING", "S B"}, {"LOADING", "L B"}, {"EXPANDING", "S L E B"}, {"SAVED", ""}};
        for (String[] c : cases) {
            prefs.edit().putString("STATUS", c[0]).commit();
            String answers = ((Audio210314_PlaylistManager.isSaving((android.content.ContextWrapper) app) ? "S " : "")
                    + (Audio210314_PlaylistManager.isLoading((android.content.ContextWrapper) app) ? "L " : "")
                    + (Audio210314_PlaylistManager.isExpanding((android.content.ContextWrapper) app) ? "E " : "")
                    + (Audio210314_PlaylistManager.isBusy((android.content.ContextWrapper) app) ? "B" : "")).trim();
            assertEquals(c[0], c[1], answers);
        }
        // With LOADING stored, the launch must send no manager broadcast and give the list no
        // adapter, so the screen waits.
        prefs.edit().putString("STATUS", "LOADING").commit();
        recordManager();
        start();
        assertTrue(broadcasts.isEmpty());
        assertNull(((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
    }

    @Test
    public void expansionReadsBundledAndServedListsAndSkipsUnreadableOnes() throws Exception {
        // The served list holds a live entry with duration -1 and a 200-second entry whose
        // relative path must resolve against the list's URL.
        String list = serve("/radio/list.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Radio Paris\nhttp://127.0.0.1:1/live\n#EXTINF:200,Chanson\nsong.mp3\n".getBytes(StandardCharsets.UTF_8));
        Playlist.isExpandable(screenContext());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio210314/playlist_687168_584538_210314", "Audio210314");
        // There are four sources: a bundled list, the served list, an unreadable list and one
        // track. The unreadable list adds nothing, so 5 tracks result: two bundled, two served,
        // then Le port.
        Playlist playlist = builder.addTracks(new String[]{"more_chansons.m3u", list, "missing.m3u", "le_port.mp3"},
                new String[]{"More", "Radio", "Missing", "Le port"}, null,
                new String[]{"playlist", "playlist", "playlist", "audio"}).build();
        assertEquals(Playlist.PlaylistBuilder.BuilderMode.DONE, builder.mode);
        assertEquals(5, playlist.getTrackCount());
        assertEquals("Les feuilles", playlist.getItem(0).title);
        assertEquals("les_feuilles.mp3", playlist.getItem(0).fileUrl);
        assertEquals("Radio Paris", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).type.isLiveStream());
        // The relative song.mp3 resolves beside list.m3u on the same server.
        assertEquals(list.replace("list.m3u", "song.mp3"), playlist.getItem(3).fileUrl);
        assertFalse(playlist.getItem(3).type.isLiveStream());
        assertEquals("Le port", playlist.getItem(4).title);
        // After cancel, further addTracks calls report cancelled, while the playlist already built
        // keeps its tracks.
        builder.cancel();
        assertTrue(builder.addTracks(new String[]{"more_chansons.m3u"}, null, null, new String[]{"playlist"}).isCancelled());
        assertNotNull(playlist.getItem(4));
    }

    /**
     * Launches the screen and returns it as the Context that the expansion test passes on.
     */
    private Context screenContext() throws Exception {
        return start();
    }
}
