/*
 * An IntentService that writes one AudioCacheMap, received as a Parcelable extra, to a private app
 * file. It reports SAVED or ERROR by broadcast and echoes the file name back. Writing goes through
 * AudioCacheMap.write, so AudioCacheLoader can read the file back with AudioCacheMap.read.
 */
package com.garsafen.mp3.chanson;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache records (AUDIO_CACHE) to the app's private file FILENAME, then broadcasts
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.garsafen.mp3.chanson.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing map or an empty or null name skips writing and reports ERROR.
        if (cache != null && filename != null && filename.length() > 0) {
            // MODE_PRIVATE truncates an existing file, so the previous records are replaced rather
            // than appended to.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action name is built from the result, so receivers listen for the two suffixes SAVED
        // and ERROR.
        Intent broadcast = new Intent("com.garsafen.mp3.chanson.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garsafen.mp3.chanson.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
