/*
 * Asks the stream URL itself for its icy response headers without reading the audio body, and
 * turns a station name into an online ShoutcastInfo.
 */
package com.garsafen.mp3.chanson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * For a track by URL: a server that names its station in an "icy-name" header (with its bitrate
 * in "icy-br") is online with that name; any other answer is ShoutcastInfo.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Must be set before getHeaderField, because that call connects and sends the request.
            connection.setRequestProperty("Icy-MetaData", "1");
            String name = connection.getHeaderField("icy-name");
            String bitrate = connection.getHeaderField("icy-br");
            // Disconnects once the two headers are read, so the stream's audio body is not
            // downloaded.
            connection.disconnect();
            if (name == null) {
                return ShoutcastInfo.empty();
            }
            ShoutcastInfo info = new ShoutcastInfo(name);
            // Status 1 marks the stream online; the listener counts stay 0.
            info.status = 1;
            // " 128 " trims to 128, while an empty value or one like "128,64" gives 0.
            info.bitrate = bitrate != null && bitrate.trim().matches("\\d+") ? Integer.parseInt(bitrate.trim()) : 0;
            return info;
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }
}
