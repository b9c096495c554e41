/*
 * Holds the counts and name that parse reads from a stream server's status page, or that
 * StreamMetadataTask fills in from response headers. Only the name is fixed at construction; the
 * counts are public, mutable fields.
 */
package com.garsafen.mp3.chanson;

/**
 * What a Shoutcast server's /7.html tells of a live stream: status, listeners, bitrate and what
 * the station plays.
 */
public class ShoutcastInfo {
    /**
     * Has an empty name and all counts at zero. Every empty() caller gets this same object, so a
     * write to its public fields is seen by all of them.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String stationName;

    public ShoutcastInfo(String stationName) {
        this.stationName = stationName;
    }

    /**
     * The one instance that stands for "no information".
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStationName() {
        return stationName;
    }

    /**
     * Parses the body of /7.html, "current,status,peak,max,unique,bitrate,song" inside HTML tags.
     * Null when it is not of that form.
     */
    static ShoutcastInfo parse(String html) {
        // Tags are stripped and the text is split into at most 7 fields, so commas in the song
        // survive: a page body of 5,1,12,100,9,128,Artist - Song, live gives current 5, status 1,
        // peak 12, max 100, unique 9, bitrate 128 and song "Artist - Song, live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The seventh field, the song text, is stored as the station name.
            ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            // Any of the first six fields that is not an integer makes the whole page count as
            // unreadable.
            return null;
        }
    }
}
