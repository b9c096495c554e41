/*
 * Handles one request per intent on the IntentService worker thread. It reads the item and folder,
 * creates a MediaStore audio entry flagged for the chosen sound type, copies the track's bytes
 * into it, then sets it as the system default for that type. From Android 10 the entry is written
 * through the content resolver under a relative path; before that, a file is written in the public
 * directory and its path is registered. Any IOException or RuntimeException leads to the ERROR
 * broadcast, which remains the action unless a URI was set.
 */
package com.garsafen.mp3.chanson;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (AUDIO_ITEM, bundled in AUDIO_FOLDER or by URL or path) into MediaStore, in the
 * shared folder of its sound type, and makes it the default ringtone, notification or alarm sound
 * (RINGTONE_TYPE). Broadcasts RINGTONE_SET (with the new sound's URI) or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extras and both broadcast actions carry this prefix, for example PREFIX + "URI".
     */
    private static final String PREFIX = "com.garsafen.mp3.chanson.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the request is for the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "ERROR";
        Intent broadcast = new Intent();
        try {
            // Alarm maps to the Alarms folder and notification to Notifications; any other type
            // value, including the ringtone, maps to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // Cuts everything from the first ? or #, so a URL ending in song.mp3?x=1#t gives the
            // name song.mp3. A bare file name has no slash, lastIndexOf gives -1, and the whole
            // string is the name.
            String url = item.fileUrl.replaceAll("[?#].*$", "");
            String name = url.substring(url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is fixed to audio/mpeg whatever the source file is.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the three flags is true for the three known types; any other type
            // value leaves all three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through MediaStore from Android 10 on.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert may return null, in which case no stream is opened, nothing is copied and
                // ERROR is sent.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, the FileOutputStream below throws
                // FileNotFoundException, which is caught as ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                // Here the file is opened before the entry is inserted. If insert returns null,
                // the bytes are still copied into the file, but uri stays null and ERROR is sent.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (out != null) {
                // The source follows AudioItem: remote items are read by URL, bundled ones as
                // assets under the folder extra through Playlist.assetPath, and the rest as file
                // paths.
                InputStream in = item.isRemote() ? new URL(item.fileUrl).openStream()
                        : item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.fileUrl))
                        : new FileInputStream(item.fileUrl);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
            // Only a created entry becomes the default, and its URI goes into the URI extra of the
            // RINGTONE_SET broadcast.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                broadcast.putExtra(PREFIX + "URI", uri.toString());
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Exactly one broadcast is sent per intent, whether the request succeeded or failed.
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
