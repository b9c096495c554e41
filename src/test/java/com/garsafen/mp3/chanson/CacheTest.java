/*
 * Checks the audio cache through the screen's track context menu and through direct calls on
 * AudioCacheService. Each test serves a short audio file and an HTML page from the fixture's local
 * server, saves them as a playlist and starts the screen. It then compares the recorded cache
 * broadcasts, the item states and the files on disk. Downloads run in the background, so tests
 * wait with settleUntil for a state instead of a fixed time.
 */
package com.garsafen.mp3.chanson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class CacheTest extends ScreenFixture {
    /**
     * Prefix of the cache service's broadcast actions; the assertions compare only the part after
     * it, such as DOWNLOADED.
     */
    private static final String CACHE = "com.garsafen.mp3.chanson.AudioCache.";
    /**
     * 20000 bytes, filled with 7 before each start, so the downloaded copy can be compared byte
     * for byte.
     */
    private static final byte[] AUDIO = new byte[20000];
    private String song;
    private String page;

    /**
     * Starts the screen on a saved playlist of a served song and a served HTML page.
     */
    private AudioCacheService startOnServedTracks() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        song = serve("/music/song.mp3", "audio/mpeg", AUDIO);
        page = serve("/music/page.mp3", "text/html", "<html></html>".getBytes());
        // The two URLs become tracks 0 and 1, which select() then addresses by position.
        savePlaylist(0, song, page);
        record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.STATUS_CHANGE",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
        start();
        // Clearing after the start leaves only what each test itself causes.
        broadcasts.clear();
        intents.clear();
        return host.service(AudioCacheService.class);
    }

    /**
     * The menu item's id carries the track position and its group id the cache action. The tests
     * use 11 to play and cache, 12 to cache only, 13 to cancel, 18 to restart and 19 to delete.
     */
    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type removes the active network; any other type becomes a connected network
        // of that type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void cacheOnlyDownloadsTheTrackIntoTheCache() throws Exception {
        AudioCacheService cache = startOnServedTracks();
        select(12, 0);
        // The state is QUEUED right after the menu action, before any background work has run.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItemStatus(song));
        host.settleUntil(() -> cache.isCached(song), 10000);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), broadcasts);
        // The fourth broadcast, index 3, is the status change whose status extra reads DOWNLOADED.
        assertEquals("DOWNLOADED", intents.get(3).getStringExtra("com.garsafen.mp3.chanson.extra.STATUS"));
        assertEquals(cache.generateItemPath(song), cache.getItemPath(song));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getItemPath(song)).toPath()));
        // Caching alone leaves the player Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void aPageInsteadOfAudioIsAnErrorAndNoNetworkQueuesNothing() throws Exception {
        AudioCacheService cache = startOnServedTracks();
        select(12, 1);
        host.settleUntil(() -> cache.getItemStatus(page) == CacheItem.CacheState.ERROR, 10000);
        Intent error = intents.get(intents.size() - 1);
        assertEquals(CACHE + "broadcast.ERROR", error.getAction());
        // The error names the URL and the content type that was served, and no file is kept for
        // it.
        assertEquals(page + " is not audio but text/html", error.getStringExtra("com.garsafen.mp3.chanson.extra.FILE"));
        assertFalse(new File(cache.generateItemPath(page)).exists());
        // With no active network, the cache-only action on track 0 records nothing at all.
        network(-1);
        select(12, 0);
        host.settle();
        assertFalse(cache.hasItem(song));
    }

    @Test
    public void playAndCachePlaysTheCachedFileWhenItArrivesOrIsThere() throws Exception {
        AudioCacheService cache = startOnServedTracks();
        select(11, 0);
        // Play-and-cache starts preparing only once the download has finished, so DOWNLOADED is
        // already recorded by then.
        host.settleUntil(() -> player().getState() == AudioService.PlaybackState.Preparing, 10000);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        advance(100);
        assertTrue(player().isPlaying());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        broadcasts.clear();
        select(11, 0);
        host.settle();
        // On the second request the file is already present: ALREADY_IN_CACHE follows one earlier
        // broadcast, and playback starts preparing at once.
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(1));
        assertEquals(CacheItem.CacheState.READY, cache.getItemStatus(song));
        assertEquals(AudioService.PlaybackState.Preparing, player().getState());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoPartialFile() throws Exception {
        AudioCacheService cache = startOnServedTracks();
        String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/slow.mp3";
        // Streams 100 chunks of 1000 bytes, 50 ms apart, so a download takes about five seconds
        // and is still running when it is cancelled. A response length of 0 sends the body
        // chunked, with no fixed length.
        server.createContext("/music/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try {
                for (int i = 0; i < 100; i++) {
                    exchange.getResponseBody().write(AUDIO, 0, 1000);
                    exchange.getResponseBody().flush();
                    Thread.sleep(50);
                }
            } catch (Exception stopped) {
                // the client went away
            }
            exchange.close();
        });
        cache.download(slow, false, false);
        assertTrue(host.settleUntil(() -> cache.getItemStatus(slow) == CacheItem.CacheState.DOWNLOADING, 10000));
        screen.getClass();
        Playlist playlist = player().getPlaylist();
        // Pointing track 1 at the slow URL makes the cancel action on that row act on the download
        // already running.
        playlist.items.get(1).fileUrl = slow;
        select(13, 1);
        assertTrue(host.settleUntil(() -> cache.getItemStatus(slow) == CacheItem.CacheState.CANCELLED, 10000));
        host.settle();
        File target = new File(cache.getItemPath(slow));
        assertFalse(target.exists());
        // Neither the target file nor its .part companion may remain after cancelling.
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void restartResetsTheStoredPositionAndSeeksTheCurrentTrack() throws Exception {
        AudioCacheService cache = startOnServedTracks();
        cache.setItemStatus(song, CacheItem.CacheState.READY);
        cache.setItemStatus(page, CacheItem.CacheState.READY);
        // Stored resume positions for both tracks, to see which of them the restart action clears.
        cache.getItem(song).position = 5000;
        cache.getItem(page).position = 7000;
        row(0).performClick();
        advance(100);
        player().seekTo(2000);
        select(18, 0);
        // Restart on the playing track seeks it back near the start, from 2000 ms to under 1000.
        assertTrue(player().getPosition() < 1000);
        assertEquals(0, cache.getItem(song).position);
        // On a track that is not playing, restart only clears the stored position, and playback
        // goes on.
        select(18, 1);
        assertEquals(0, cache.getItem(page).position);
        assertTrue(player().isPlaying());
    }

    @Test
    public void deleteRemovesTheCachedCopyOrReportsWhyNot() throws Exception {
        AudioCacheService cache = startOnServedTracks();
        select(12, 0);
        host.settleUntil(() -> cache.isCached(song), 10000);
        File file = new File(cache.getItemPath(song));
        select(19, 0);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));
        // Deleting removes the file but keeps the record, now READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItemStatus(song));
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));

        File busy = new File(cache.getCacheDirectory(), "busy");
        // A directory with a file inside cannot be deleted as a plain file, so the delete action
        // fails and reports that path.
        new File(busy, "inside").mkdirs();
        cache.setItemPath(page, busy.getPath());
        cache.setItemComplete(page, true);
        select(19, 1);
        host.settle();
        Intent error = intents.get(intents.size() - 1);
        assertEquals("Unable to delete " + busy.getPath(), error.getStringExtra("com.garsafen.mp3.chanson.extra.ERROR_MESSAGE"));
        assertTrue(cache.isCached(page));
    }

    @Test
    public void theRecordsAreSavedAndLoadedBackAndALoadWaitsForTheSave() throws Exception {
        AudioCacheService cache = startOnServedTracks();
        assertEquals("Audio210314_cache.dat", cache.cacheFileName);
        cache.setItemPath(song, "/cache/song.mp3");
        cache.setItemStatus(song, 40, CacheItem.CacheState.PAUSED);
        cache.setItemComplete(song, true);
        // A load requested for the file being saved waits until the save is done, so SAVED comes
        // before LOADED.
        cache.pendingLoadFileName = "copy.dat";
        cache.saveCache("copy.dat");
        host.settle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED", "LOADED"), broadcasts);
        assertEquals("copy.dat", cache.cacheFileName);
        assertTrue(cache.isCached(song));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItemStatus(song));
        assertEquals(40, cache.getItem(song).progress);
        assertEquals(song, cache.getItemUrl("/cache/song.mp3"));
        // Round-trips the map through a Parcel to show that the cached record survives it.
        Parcel parcel = Parcel.obtain();
        ((AudioCacheMap) cache.cache).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(AudioCacheMap.CREATOR.createFromParcel(parcel).isCached(song));
        broadcasts.clear();
        cache.saveCache("copy.dat");
        cache.loadCache("copy.dat");
        // Only one started intent is pending here, because the load waits for the save.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        host.settle();
        assertEquals(Arrays.asList("SAVED", "LOADED"), broadcasts);
        cache.onDestroy();
        app.getFileStreamPath("copy.dat").delete();
        host.settle();
        // The save requested by onDestroy is carried out only when settle runs, after the delete,
        // so the file comes back.
        assertTrue(app.getFileStreamPath("copy.dat").exists());
    }

    @Test
    public void theSyncPassFixesRecordsAndFollowsPlayback() throws Exception {
        AudioCacheService cache = startOnServedTracks();
        // A record marked complete whose file does not exist, for the sync pass to correct.
        cache.setItemPath(page, new File(cache.getCacheDirectory(), "gone.mp3").getPath());
        cache.setItemComplete(page, true);
        cache.setItemStatus(song, CacheItem.CacheState.QUEUED);
        row(0).performClick();
        advance(100);
        network(ConnectivityManager.TYPE_WIFI);
        // Stopping and restarting the activity triggers the sync pass that the assertions below
        // check.
        controller.pause().stop();
        controller.restart().resume();
        host.settleUntil(() -> cache.isCached(song), 10000);
        // Its missing file makes the page uncached, while the queued song downloads over the WiFi
        // network.
        assertFalse(cache.isCached(page));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemStatus(song));
        click(R.id.pause);
        controller.pause().stop();
        controller.restart().resume();
        host.settle();
        // With the player paused, the song's record follows as PAUSED, and after play as
        // STREAMING.
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItemStatus(song));
        click(R.id.play);
        controller.pause().stop();
        controller.restart().resume();
        host.settle();
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItemStatus(song));
    }

    @Test
    public void itemPathsAreDistinctFilesInTheCacheDirectory() {
        AudioCacheMap map = new AudioCacheMap("/cache");
        String a = map.generateItemPath("http://a.example/x/song.mp3?session=1");
        String b = map.generateItemPath("http://b.example/y/song.mp3");
        // The name ends with the URL's last path segment, its query dropped, behind a prefix that
        // keeps apart two URLs with the same file name.
        assertTrue(a.startsWith("/cache/") && a.endsWith("_song.mp3"));
        assertNotEquals(a, b);
    }

    @Test
    public void downloadSkipsACachedFileUnlessOverwritingAndTheDownloaderKeepsAnExistingFile() throws Exception {
        AudioCacheService cache = startOnServedTracks();
        select(12, 0);
        host.settleUntil(() -> cache.isCached(song), 10000);
        File file = new File(cache.getItemPath(song));
        // Overwrites the cached file with one byte, to see whether later downloads replace it.
        Files.write(file.toPath(), new byte[]{1});
        broadcasts.clear();
        assertTrue(cache.download(song, false, false));
        host.settle();
        // Without overwrite, the existing file is reported as ALREADY_IN_CACHE.
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), broadcasts);
        broadcasts.clear();
        assertTrue(cache.download(song, true, false));
        host.settle();
        assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
        // With the second argument true, the download reports DOWNLOADED without a DOWNLOADING
        // step, and the one-byte file is kept.
        assertFalse(broadcasts.contains("DOWNLOADING"));
        assertEquals(1, file.length());
    }
}
