/*
 * An AsyncTask that deletes the given paths on a background thread and reports the combined result
 * on the main thread through onPostExecute.
 */
package com.garsafen.mp3.chanson;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener whether all of them went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Every path is tried even after a failure. A single missing or undeletable file makes
            // the result false, and no paths at all gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Called unconditionally, so the listener passed in must not be null.
        listener.onDeleted(deleted);
    }
}
