/*
 * Checks the long-press menu of a track row and what each of its actions does. The actions set a
 * ringtone, notification or alarm sound through SetRingtoneService, share a track, or open the
 * track info dialog, whose details for a live stream come from its server. select simulates a menu
 * choice: the item's group names the action and its id the track index, as the menu titles in the
 * first test show. The ringtone tests follow the order the screen requires: the write-settings
 * grant, then the storage permission, then a RINGTONE_SET broadcast. They also check that refusals
 * only toast and that a dropped request stays dropped.
 */
package com.garsafen.mp3.chanson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TrackMenuTest extends ScreenFixture {
    /**
     * Prefix of the ringtone service's broadcast actions and extras.
     */
    private static final String RINGTONE = "com.garsafen.mp3.chanson.SetRingtoneService.";

    @Before
    public void mountStorage() {
        // Storage is mounted by default, so only the test that removes it gets the missing-storage
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The group ids are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info; the item id
     * is the track index.
     */
    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for a refused grant of the write-settings app op for this app's uid
        // and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void phone(int type) {
        // PHONE_TYPE_NONE models a device without a phone, which drops the ringtone action.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> menu(int track) {
        // Builds the menu the row would show on a long press, then lists the header followed by
        // "title group" for each item.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(track).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        titles.add(String.valueOf(menu.getHeaderTitle()));
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle() + " " + menu.getItem(i).getGroupId());
        }
        return titles;
    }

    @Test
    public void aLongPressOffersTheTracksActions() throws Exception {
        start();
        phone(TelephonyManager.PHONE_TYPE_GSM);
        // Row 1 is La valse; track info comes first with group 6, and the sound and share actions
        // keep groups 1 to 4.
        assertEquals(List.of("La valse", "Track info 6", "Set as ringtone 1", "Set as notification sound 2",
                "Set as alarm sound 3", "Share 4"), menu(1));
        phone(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(menu(1).contains("Set as ringtone 1"));
    }

    @Test
    public void aRingtoneWaitsForTheSettingsGrantThenTheStoragePermission() throws Exception {
        record(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        start();
        phone(TelephonyManager.PHONE_TYPE_GSM);
        allowWriteSettings(false);
        // Without the write-settings grant, choosing ringtone for track 4 first shows a dialog;
        // its positive button opens the system settings screen for a result.
        select(1, 4);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // The grant alone is not enough: with the settings result back, the screen still waits for
        // the storage permission, so nothing is broadcast yet.
        shadowOf(screen).receiveResult(settings, 0, null);
        host.settle();
        assertTrue(broadcasts.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1, the ringtone group, delivers the storage grant that completes the
        // request.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        assertEquals(intents.get(0).getStringExtra(RINGTONE + "URI"),
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
        Uri sound = Uri.parse(intents.get(0).getStringExtra(RINGTONE + "URI"));
        java.io.InputStream copy = app.getContentResolver().openInputStream(sound);
        int length = 0;
        // Reads the new sound back byte by byte; its length must equal the bundled asset's, so the
        // whole track was copied.
        while (copy.read() >= 0) {
            length++;
        }
        assertEquals(app.getAssets().openFd("Audio210314/playlist_687168_584538_210314/le_port.mp3").getLength(), length);
    }

    @Test
    public void soundsByUrlAreSetAndRefusalsToast() throws Exception {
        String song = serve("/song.mp3", "audio/mpeg", new byte[]{1, 2, 3});
        // The first track is a served file and the second an unreachable URL that is then marked
        // as a stream.
        savePlaylist(0, song, "http://127.0.0.1:1/live");
        record(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        start();
        player().getPlaylist().getItem(1).type = AudioItem.Type.STREAM;
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both grants in place, the alarm sound for track 0 is set at once, without dialogs.
        select(3, 0);
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        assertEquals(intents.get(0).getStringExtra(RINGTONE + "URI"),
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
        // Each refusal below only shows a toast: a stream as notification sound, a ringtone on a
        // phoneless device, and any sound without external storage. The broadcast count stays at
        // one.
        select(2, 1);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        phone(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals("No external storage: cannot set the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void everyPermissionResultAndDeclinedDialogDropsThePendingRequest() throws Exception {
        record(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        start();
        allowWriteSettings(false);
        // Declining the dialog drops the request, so neither a later settings result with code 50
        // nor an empty permission result may complete it.
        select(2, 0);
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        allowWriteSettings(true);
        screen.onActivityResult(50, 0, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[0], new int[0]);
        host.settle();
        assertTrue(broadcasts.isEmpty());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Denying the storage permission also drops the request, even when the permission and
        // settings are granted afterwards.
        select(2, 0);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, 0, null);
        host.settle();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void shareDescribesTheTrack() throws Exception {
        String song = serve("/song.mp3", "audio/mpeg", new byte[]{1});
        // The four tracks cover a served file with album and year, a track with only an artist,
        // one with an empty title and one with only a year.
        savePlaylist(0, song, "le_port.mp3", "untitled.mp3", "year.mp3");
        start();
        Playlist playlist = player().getPlaylist();
        AudioItem remote = playlist.getItem(0);
        remote.title = "Song";
        remote.album = "A";
        remote.year = "1999";
        playlist.getItem(1).artist = "Artiste";
        playlist.getItem(2).title = "";
        playlist.getItem(3).year = "1960";
        // An empty title falls back to the file name. Album and year, artist, or year alone go in
        // parentheses, and a served file's URL is appended.
        String[] expected = {"Listening to Song (A, 1999) " + song, "Listening to le_port.mp3 (Artiste)",
            "Listening to untitled.mp3", "Listening to year.mp3 (1960)"};
        for (int i = 0; i < expected.length; i++) {
            select(4, i);
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(expected[i], send.getStringExtra(Intent.EXTRA_TEXT));
        }
        // Before any track is current, sharing from the options menu names the playlist.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Chansons", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Next makes track 0 current, so sharing then describes it.
        click(R.id.next);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(expected[0], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Playing row 1 and letting its 100 ms preparation pass makes it current; this share text
        // carries no artist.
        row(1).performClick();
        advance(100);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to le_port.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTrackAndSurvivesARecreation() throws Exception {
        start();
        // Info for track 4, a bundled track, so the shoutcast heading stays hidden.
        select(6, 4);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Le port", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A song of the harbour.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        // After the activity is recreated, the dialog must show again with the same track.
        controller.recreate();
        screen = controller.get();
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Le port", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aLiveStreamsInfoComesFromItsServerAndBackCancelsTheFetch() throws Exception {
        String live = serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Edith - La vie en rose</body></html>".getBytes(StandardCharsets.UTF_8));
        // The stream URL is the served path with /7.html replaced by /stream, so the info fetch
        // reaches the served page on the same server.
        savePlaylist(0, live.replace("/7.html", "/stream"));
        start();
        player().getPlaylist().getItem(0).type = AudioItem.Type.STREAM;
        select(6, 0);
        // The fetch goes over real HTTP, so the test waits until an AlertDialog follows the
        // progress dialog, with a limit of 10000.
        host.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.endsWith("Edith - La vie en rose"));
        // The fields read as 12 listeners, status 1 shown as Online, 40 peak, 100 maximum, 9
        // unique and 128 kbps; the rest is the title.
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());

        info.dismiss();
        server.removeContext("/7.html");
        // The page now answers after 3 seconds, so the next fetch is still running while its
        // progress dialog shows.
        server.createContext("/7.html", exchange -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        // Cancelling must clear pendingTrackInfoItem, and no later dialog may appear after
        // settling.
        progress.cancel();
        host.settle();
        assertNull(screen.pendingTrackInfoItem);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theServersPageIsParsedOrRefused() {
        // Everything after the sixth comma is the title, so the commas in "A, B, C" stay in the
        // station name; the second field is the status.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>1,0,2,3,4,64,A, B, C</body></html>");
        assertEquals("A, B, C", info.getStationName());
        assertEquals(0, info.status);
        assertEquals(64, info.bitrate);
        // Both refused pages lack a body element, and each is answered with null even though the
        // second one has seven fields.
        assertNull(ShoutcastInfo.parse("<html>Server busy</html>"));
        assertNull(ShoutcastInfo.parse("x,1,2,3,4,5,song"));
    }
}
