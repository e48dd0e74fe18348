/*
 * Runs tag reading off the main thread. doInBackground points a MediaMetadataRetriever at the
 * asset's byte range and reads through MediaMetadataTask.readDetails. onPostExecute then hands the
 * result to the callback on the main thread; the result is null on any failure.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an uncompressed asset with MediaMetadataRetriever and hands them to the
 * callback. The descriptor is closed when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final InfoCallback callback;

    public AssetMetadataTask(final InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(final AssetFileDescriptor... fds) {
        // Only the first descriptor is used; any others are ignored.
        final AssetFileDescriptor fd = fds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can cover the whole
            // package file, not just this asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return MediaMetadataTask.readDetails(retriever);
        } catch (final RuntimeException e) {
            // The callback receives null as "no details".
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (final IOException | RuntimeException e) {
                // Nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackDetails details) {
        this.callback.onTrackDetails(details);
    }
}
