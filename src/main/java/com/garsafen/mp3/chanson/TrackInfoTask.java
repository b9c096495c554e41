/*
 * Base for background loads of a ShoutcastInfo. Subclasses supply doInBackground, and this class
 * forwards the AsyncTask callbacks, which run on the main thread, to a single listener.
 */
package com.garsafen.mp3.chanson;

import android.os.AsyncTask;

/**
 * Gets a track's information off the main thread and hands it to the listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    public interface Listener {
        void onPreExecute();

        void onPostExecute(ShoutcastInfo shoutcast);

        void onCancelled();
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcast) {
        listener.onPostExecute(shoutcast);
    }

    /**
     * AsyncTask calls this in place of onPostExecute once the task is cancelled, so the listener
     * receives one of the two, never both.
     */
    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
