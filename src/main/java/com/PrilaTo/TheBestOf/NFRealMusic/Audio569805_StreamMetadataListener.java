/*
 * Listens for the stream metadata load of one item, and each item gets its own listener. A failed
 * load never opens the dialog.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * One listener per item. A successful metadata load opens that item's track info with the received
 * metadata.
 */
final class Audio569805_StreamMetadataListener implements StreamMetadataTask.LoadListener {
    final Audio569805 owner;

    final AudioItem item;

    Audio569805_StreamMetadataListener(final Audio569805 owner, final AudioItem item){

        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(StreamMetadata metadata) {
        // The item passed at construction is the one shown, whatever is current by now.
        owner.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public void onError(final String html, final int errorType) {
        // only these error types keep the received text
        if (errorType == -3
                || errorType == -1) {
            // Each matching error replaces the earlier text; nothing here clears it.
            owner.lastBadHtml = html;
        }
    }
}
