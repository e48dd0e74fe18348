package com.PrilaTo.TheBestOf.NFRealMusic;

final class Audio569794$16 implements ArtworkTask.LoadListener {
    final Audio569794 this$0;
    final AudioItem val$currentItem;

    Audio569794$16(Audio569794 audio569794, AudioItem audioitem) {
        this.this$0 = audio569794;
        this.val$currentItem = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // Passes the item captured when the listener was created, not whatever is current when
        // loading ends.
        this.this$0.showTrackInfo(this.val$currentItem, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -1 and -3 keep the html on lastHtml. All other codes are ignored.
        switch(errorCode) {
        default:
            break;
        case -1:
        case -3:
        	this.this$0.lastHtml = html;
            break;
        }
    }
}
