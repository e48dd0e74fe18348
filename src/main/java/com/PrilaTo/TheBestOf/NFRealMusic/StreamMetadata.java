/*
 * fromHtml turns one status page into an instance. empty() returns the shared instance used for
 * anything that fails to parse, so callers test the result against it.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * A SHOUTcast server's status as its /7.html page gives it: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title, comma separated in
 * the body.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int totalListeners;
    public int bitrate;
    private String details = "";

    /**
     * The one "no metadata" value; callers compare against it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a status page; empty() when it is not one.
     */
    public static StreamMetadata fromHtml(final String html) {
        // Removes every tag, across line breaks, leaving the comma separated text.
        final String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title: "5,1,20,100,9,128,A, B" gives bitrate
        // 128 and details "A, B".
        final String[] fields = body.split(",", 7);
        // Fewer than six fields, or any of the first six that is not an integer, yields EMPTY;
        // with exactly six fields details stays "".
        if (fields.length < 6) {
            return EMPTY;
        }
        final StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (final NumberFormatException e) {
            return EMPTY;
        }
        if (fields.length == 7) {
            metadata.details = fields[6].trim();
        }
        return metadata;
    }

    /**
     * The song title the server is sending, "" when none.
     */
    public String getDetails() {
        return this.details;
    }
}
