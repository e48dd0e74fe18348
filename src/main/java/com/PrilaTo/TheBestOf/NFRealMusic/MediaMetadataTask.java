/*
 * Loads artist, album and year tags in the background and passes them, or null, to an InfoCallback
 * when the task finishes. doInBackground opens a MediaMetadataRetriever on the one given source
 * and readDetails pulls the three tags. onPostExecute then hands the result over.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or http URL with MediaMetadataRetriever and hands them to the callback.
 */
public class MediaMetadataTask extends TrackInfoTask<String, TrackDetails> {
    private final InfoCallback callback;

    public MediaMetadataTask(final InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read; any further ones are ignored.
            final String url = urls[0];
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // http and https sources go through the overload that takes a header map, here an
                // empty one. Anything else is treated as a local path.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readDetails(retriever);
        } catch (final RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (final Exception e) {
                // Nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackDetails details) {
        this.callback.onTrackDetails(details);
    }

    /**
     * The artist, album and year tags of the retriever's source, or null when it has none.
     */
    static TrackDetails readDetails(final MediaMetadataRetriever retriever) {
        final TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (details.artist == null && details.album == null && details.year == null) {
            return null;
        }
        return details;
    }
}
