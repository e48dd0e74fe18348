package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Listens for the stream metadata load of one item. On success it calls the owner's showTrackInfo.
 * On some errors it stores the received HTML on the owner's lastHtml.
 */
final class Audio569794_StreamMetadataListener implements StreamMetadataTask.LoadListener {
    final Audio569794 owner;
    final AudioItem item;

    Audio569794_StreamMetadataListener(Audio569794 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // Passes the item captured when the listener was created, not whatever is current when
        // loading ends.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -1 and -3 keep the html on lastHtml. All other codes are ignored.
        switch(errorCode) {
        default:
            break;
        case -1:
        case -3:
        	// A later matching error overwrites the earlier text; nothing here clears it.
        	this.owner.lastHtml = html;
            break;
        }
    }
}
