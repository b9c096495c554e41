/*
 * Fetches the stream server's status page for the first URL and turns its body into a
 * ShoutcastInfo through ShoutcastInfo.parse. A failed connection, a failed read or a body that
 * parse rejects all yield the shared empty instance, so the method never returns null.
 */
package com.garsafen.mp3.chanson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast server page /7.html. ShoutcastInfo.empty() when the server
 * cannot be read or answers something else.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            // The absolute path replaces the stream URL's path and keeps its scheme, host and
            // port: a stream on port 8000 under /live is asked for /7.html on that same host and
            // port.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // A cancel stops the copy between chunks and leaves a partial body, which parse
                // may then reject.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    body.write(buffer, 0, n);
                }
            }
            ShoutcastInfo info = ShoutcastInfo.parse(body.toString("UTF-8"));
            // Parse returns null for a body of the wrong form, and that case is mapped to the
            // empty instance as well.
            return info != null ? info : ShoutcastInfo.empty();
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }
}
