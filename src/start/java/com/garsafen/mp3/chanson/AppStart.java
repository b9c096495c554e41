/*
 * Runs a full launch of the app under Robolectric as a smoke run: it asserts nothing and only
 * prints. A single ServiceRunner serves both launches, so services it created during the first
 * stay in its map for the second. Each launch and each teardown is followed by settle(), so that
 * started services, loopers and background tasks finish before the screen is read or the next
 * launch begins.
 */
package com.garsafen.mp3.chanson;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does, with Robolectric as the host, twice: prints the playlist
 * manager's broadcasts and what the screen shows, and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServiceRunner host = new ServiceRunner();
        IntentFilter filter = new IntentFilter();
        // Each suffix is appended to one fixed prefix, and the receiver prints only the text after
        // the last dot, e.g. PLAYLIST_LOADED.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast." + action);
        }
        // An intent matches only if the filter holds every category the intent carries, so this
        // lets broadcasts with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.STATUS");
                System.out.println("playlist manager: " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " (" + status + ")" : ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        for (int run = 1; run <= 2; run++) {
            System.out.println("== start " + run);
            ActivityController<? extends Activity> controller = launch();
            host.settle();
            Activity screen = controller.get();
            System.out.println("== start " + run + " shows:");
            print(screen);
            // Only the first launch is drawn, so the picture shows a start with no earlier run
            // behind it.
            if (run == 1) {
                draw(screen, new File("target/screen.png"));
            }
            // A full teardown followed by settle() means the second launch begins with the first
            // activity gone and its pending work done.
            controller.pause().stop().destroy();
            host.settle();
        }
    }

    static ActivityController<? extends Activity> launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The launcher's intent names the main activity, so the class is taken from its component
        // instead of being named here.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its window is attached before it is read.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void print(Activity screen) {
        System.out.println("title: " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so a long list prints just
        // those. The first two children of each row are read as TextViews.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            System.out.println("row " + i + ": " + ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
        }
        System.out.println("track title: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        System.out.println("time: " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        StringBuilder buttons = new StringBuilder("buttons:");
        // Only visible buttons are named, by resource entry, so the line shows whether play or
        // pause is on offer at that moment.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            ImageButton button = screen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                buttons.append(' ').append(screen.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(buttons);
    }

    static void draw(Activity screen, File file) throws Exception {
        View window = screen.getWindow().getDecorView();
        // The decor view must already have a size, because Bitmap.createBitmap rejects a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window drawn to " + file);
    }
}
