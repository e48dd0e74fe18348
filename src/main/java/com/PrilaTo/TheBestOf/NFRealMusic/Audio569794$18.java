package com.PrilaTo.TheBestOf.NFRealMusic;

final class Audio569794$18 implements Runnable {
    final Audio569794 this$0;
    final AudioItem val$currentItem;

    Audio569794$18(Audio569794 audio569794, AudioItem audioitem) {
        this.this$0 = audio569794;
        this.val$currentItem = audioitem;
    }

    @Override
    public final void run() {
    	// Same as the details callback but without details. Here pendingTrack is cleared before the
    	// fields are filled, not after.
    	this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$currentItem.title;
        // Artist, album and year are always blank on this path.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
