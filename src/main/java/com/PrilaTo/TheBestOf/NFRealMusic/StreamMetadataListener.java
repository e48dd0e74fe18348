/*
 * Bridges a StreamMetadataTask to an Audio569760 screen: loaded metadata goes to the owner's
 * showTrackInfo together with the item given at construction, and a failed fetch can leave its URL
 * in the owner's lastBadHtml.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Forwards a live stream's metadata to the owner.
 */
final class StreamMetadataListener implements StreamMetadataTask.LoadListener {
    final Audio569760 owner;
    final AudioItem item;

    StreamMetadataListener(Audio569760 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int verboseStatus) {
        // Only codes -3 and -1 record the URL in lastBadHtml. Any other error code is ignored.
        if (verboseStatus == -3 || verboseStatus == -1) {
            owner.lastBadHtml = url;
        }
    }
}
