/*
 * An IntentService that reads the cache records from a private app file, named by the FILENAME
 * extra, on its worker thread and reports the outcome by broadcast. The broadcast starts as ERROR
 * and becomes LOADED only once reading succeeds. A file that does not exist yet gives LOADED with
 * a fresh, empty AudioCacheMap. Every broadcast carries the file name back, so receivers can match
 * it to their request.
 */
package com.garsafen.mp3.chanson;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache records from the app's private file FILENAME and broadcasts LOADED with them in
 * AUDIO_CACHE (no records while the file does not exist yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FILENAME");
        Intent broadcast = new Intent("com.garsafen.mp3.chanson.AudioCacheLoader.broadcast.ERROR");
        // A null or empty name skips reading, and the broadcast goes out as ERROR.
        if (filename != null && filename.length() > 0) {
            AudioCacheMap cache = new AudioCacheMap();
            try {
                if (getFileStreamPath(filename).exists()) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                        // Replaces the fresh map only after a complete read; a read that throws
                        // leaves the action as ERROR.
                        cache = AudioCacheMap.read(in);
                    }
                }
                broadcast.setAction("com.garsafen.mp3.chanson.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("com.garsafen.mp3.chanson.extra.AUDIO_CACHE", cache);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garsafen.mp3.chanson.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
