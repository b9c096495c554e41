/*
 * An IntentService that handles one download per queued intent. It opens FROM_URI, rejects HTTP
 * error codes and listed MIME types, streams the body into TO_PATH plus ".part", and renames that
 * file onto TO_PATH. Every result broadcast echoes FROM_URI, TO_PATH and AUTOPLAY. Cancelling
 * crosses threads through the volatile cancelUri: onStartCommand sets it on the main thread, and
 * the worker checks it before every read.
 */
package com.garsafen.mp3.chanson;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, broadcasting DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. The file is written beside its target and moved there only
 * when complete, so a cancelled or failed download leaves no partial file. A CANCEL action stops
 * the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.garsafen.mp3.chanson.";
    private static final String CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * Holds one URL at a time, so a second CANCEL overwrites the first. A CANCEL for a URL that is
     * only queued stays set and stops that download at its first check.
     */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled at once on the main thread, so it reaches the download that is running.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        }
        // super still queues the CANCEL intent, and onHandleIntent then discards it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents reach the queue like downloads and are dropped here, since onStartCommand
        // has already acted on them.
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        result.putExtra(PREFIX + "extra.TO_PATH", toPath);
        result.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        File target = new File(toPath);
        // The ".part" file sits beside the target, so the final rename stays within one directory.
        File part = new File(toPath + ".part");
        try {
            // An existing target is kept unless OVERWRITE is set; in that case no request is made
            // and DOWNLOADED goes out at once.
            if (!target.exists() || intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // 15-second limits for connecting and for each read; a timeout surfaces as an
                // IOException and so as ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any 4xx or 5xx status fails before the body is read, with a message carrying the
                // URL and the code.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException(getString(R.string.download_failed, fromUri, connection.getResponseCode()));
                }
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", which is then compared
                // exactly against the unacceptable list; a missing header gives an empty type.
                String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) {
                    connection.disconnect();
                    throw new IOException(getString(R.string.download_unacceptable_type, fromUri, type));
                }
                sendBroadcast(new Intent(result).setAction(PREFIX + "FileDownloader.broadcast.DOWNLOADING"));
                // Creates the target directory on demand. If that fails, opening the .part file
                // throws and the download ends as ERROR.
                target.getParentFile().mkdirs();
                boolean cancelled = false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel mark is checked before every read, so a cancel takes effect
                    // within one buffer or one read timeout; the loop ends when read returns -1 at
                    // end of stream.
                    while (!(cancelled = fromUri.equals(cancelUri)) && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                if (cancelled) {
                    // Clearing the mark lets a later request for the same URL download normally.
                    cancelUri = null;
                    part.delete();
                    sendBroadcast(result.setAction(PREFIX + "FileDownloader.broadcast.CANCELLED"));
                    return;
                }
                // If the plain rename fails, for example because an old target exists when
                // overwriting, the target is deleted and the rename tried again; if both fail, the
                // error carries code 0.
                if (!part.renameTo(target) && !(target.delete() && part.renameTo(target))) {
                    throw new IOException(getString(R.string.download_failed, fromUri, 0));
                }
            }
            // Reached both after a fresh download and when the target already existed and was
            // kept.
            sendBroadcast(result.setAction(PREFIX + "FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // Removes any partial .part file, so a failed download leaves only the earlier target,
            // if there was one.
            part.delete();
            result.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(result.setAction(PREFIX + "FileDownloader.broadcast.ERROR"));
        }
    }
}
