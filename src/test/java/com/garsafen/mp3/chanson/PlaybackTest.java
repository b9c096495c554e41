/*
 * Exercises the player screen end to end under Robolectric: rows are tapped, buttons clicked and
 * menu items chosen, and advance() lets time pass so that preparation and playback can complete.
 * Each test then checks both the AudioService state and what the screen shows, so a change on
 * either side shows up here.
 */
package com.garsafen.mp3.chanson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class PlaybackTest extends ScreenFixture {

    @Test
    public void screenOpensWithTheExpandedTrackList() throws Exception {
        start();
        assertEquals("Chansons", screen.getTitle().toString());
        String[] titles = new String[5];
        for (int i = 0; i < 5; i++) {
            titles[i] = ((android.widget.TextView) row(i).findViewById(R.id.track_row_title)).getText().toString();
        }
        // Five tracks after expansion, in list order.
        assertEquals(Arrays.asList("Sous le ciel", "La valse", "Les feuilles", "Le vent", "Le port"), Arrays.asList(titles));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheSeekBarFollows() throws Exception {
        start();
        row(1).performClick();
        host.settle();
        // A tap only starts preparation; advance(100) is what moves the player on to Playing.
        assertEquals(AudioService.PlaybackState.Preparing, player().getState());
        advance(100);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("La valse", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track's DURATION in ms, so its progress compares directly
        // with player positions.
        assertEquals(DURATION, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("▶", marker(1));
        advance(1000);
        assertTrue(seekBar.getProgress() >= 1000);
        // After about 1000 ms the position is at least one second, shown as 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void transportButtonsDriveTheService() throws Exception {
        start();
        row(0).performClick();
        advance(100);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals("❚❚", marker(0));
        View time = screen.findViewById(R.id.time_current);
        advance(500);
        // While paused, the current time is hidden 500 ms later, and play shows it again.
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        advance(100);
        assertEquals("La valse", player().getNowPlayingText());
        click(R.id.prev);
        advance(100);
        assertEquals("Sous le ciel", player().getNowPlayingText());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // After stop there is no current track, so this menu action only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prevAndNextOnlyMoveTheSelectionWhileTheServiceIsOnAnotherPlaylist() throws Exception {
        start();
        // With the service on no playlist, prev and next move only the screen's marker: the marked
        // row shows • and the player stays Stopped.
        player().setPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        assertEquals("•", marker(1));
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        click(R.id.prev);
        assertEquals("•", marker(0));
    }

    @Test
    public void draggingTheSeekBarSeeksAndPositionChangesSetIt() throws Exception {
        start();
        row(0).performClick();
        advance(100);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Passing fromUser as true makes this a drag, which seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertTrue(player().getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        player().seekTo(500);
        host.settle();
        assertEquals(500, seekBar.getProgress());
        // 500 ms shows as 0:00, because the time view truncates to whole seconds.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        start();
        row(4).performClick();
        // 100 ms to prepare plus the track's length: with repeat off, the last track ends in
        // Stopped.
        advance(100 + DURATION);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        // One click turns on repeat of the current song, so the same last track plays again.
        click(R.id.indicator_repeat);
        row(4).performClick();
        advance(100 + DURATION);
        advance(100);
        assertEquals(4, player().getPlaylist().getCurrentIndex());
        assertTrue(player().isPlaying());
        // A second click moves on to repeat all, so after the last track playback wraps to index
        // 0.
        click(R.id.indicator_repeat);
        advance(DURATION);
        advance(100);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertTrue(player().isPlaying());
    }

    @Test
    public void withShuffleOnTheServiceFollowsTheScreensOrder() throws Exception {
        start();
        row(0).performClick();
        advance(100);
        click(R.id.indicator_shuffle);
        // Repeat all keeps playback going in case track 0 is last in the shuffle order.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        Playlist service = player().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.shuffleMode);
        // The expected next track is the one after track 0 in the shuffle order, wrapping over
        // five tracks: with the order 3, 0, 4, 1, 2 it is 4.
        int next = service.shuffleOrder.get((service.shuffleOrder.indexOf(0) + 1) % 5);
        advance(DURATION);
        assertEquals(next, service.getCurrentIndex());
    }

    @Test
    public void modeButtonsToastStoreAndAreReadOnTheNextStart() throws Exception {
        start();
        android.widget.ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        android.graphics.ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        // Repeat cycles from off through the current song and all songs back to off, with a toast
        // at each step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Sets repeat all by menu before a full teardown; the next start must read shuffle and
        // repeat back.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        controller.pause().stop().destroy();
        host.settle();
        start();
        Playlist playlist = player().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithItsMessage() throws Exception {
        start();
        // With no media info for any source, opening the next track fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        row(2).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals("Unable to play Les feuilles", text(R.id.track_title));
        // The failure leaves the player Stopped and not ready, with its message shown in the
        // title.
        assertFalse(player().isReady());
    }
}
