/*
 * Shared set-up for the screen tests: a fresh ServiceRunner host per test, and a start() that
 * launches and settles before returning the screen. It also holds helpers that act on the screen
 * and then settle, and readers for its texts and list rows. Tests prepare saved files, preferences
 * or served URLs before start(), because the launch reads them. Any HTTP server a test opens is
 * stopped after it.
 */
package com.garsafen.mp3.chanson;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as AppStart does, with MediaPlayer knowing every source (3 s long, ready after
 * 100 ms), and records the broadcasts of the given actions.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenFixture {
    static final int DURATION = 3000;
    final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Short action names of recorded broadcasts in arrival order; intents holds the full intents
     * at the same indexes, so the two lists must be cleared together.
     */
    final List<String> broadcasts = new ArrayList<>();
    final List<Intent> intents = new ArrayList<>();
    ServiceRunner host;
    ActivityController<Audio210314> controller;
    Audio210314 screen;
    /**
     * Opened lazily by serve and stopped after the test; it stays null when a test serves nothing.
     */
    HttpServer server;

    @Before
    public void setUpHost() throws Exception {
        // The provider answers for any source, so every URL or asset a test plays gets the same
        // duration and delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        host = new ServiceRunner();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Stopping with delay 0 closes the server at once, so its port and handlers do not
            // outlive the test.
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    Audio210314 start() throws Exception {
        // Settling after launch lets the services the launch started run before the test inspects
        // them; screen is replaced on each call.
        controller = (ActivityController<Audio210314>) AppStart.launch();
        host.settle();
        return screen = controller.get();
    }

    void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter rejects any intent whose categories it does not list, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so an action ending in
                // broadcast.PLAYLIST_SAVED is recorded as PLAYLIST_SAVED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                intents.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Saves the screen's playlist file with these tracks (titles from the file names), stamped
     * ageMs ago, as the playlist manager would.
     */
    void savePlaylist(long ageMs, String... files) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio210314/playlist_687168_584538_210314", "Audio210314");
        builder.setTracks(files, files, null, null);
        // The timestamp is now minus ageMs, so a negative age stamps the file in the future.
        String json = builder.build().toJson().put("timestamp", System.currentTimeMillis() - ageMs).toString();
        try (java.io.FileOutputStream out = app.openFileOutput("Audio210314_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    /**
     * Settles, lets ms of the main clock pass, then settles again.
     */
    void advance(long ms) {
        host.settle();
        // Idling the main looper for ms moves its clock, so delayed work such as the 100 ms
        // preparation can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Gives null for a position that is not laid out.
        return list.getLayoutManager().findViewByPosition(index);
    }

    /**
     * The row's marker of the current track and its state.
     */
    String marker(int index) {
        return ((TextView) ((ViewGroup) row(index)).getChildAt(0)).getText().toString();
    }

    /**
     * A local HTTP server answering each path with (type, body) as the test gives them.
     */
    String serve(String path, String type, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back when building the URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each call adds a handler for one path on the same server, so a test can serve several
        // paths; each request gets status 200 with the body's length.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
