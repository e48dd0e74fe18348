package com.PrilaTo.TheBestOf.NFRealMusic;

final class Audio569794$17 implements InfoCallback {
    final Audio569794 this$0;
    final AudioItem val$currentItem;

    Audio569794$17(Audio569794 audio569794, AudioItem audioitem) {
        this.this$0 = audio569794;
        this.val$currentItem = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
    	// Dialog 3 is removed before dialog 2 is shown.
    	this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$currentItem.title;
        // Null details leave artist, album and year empty. Title and description always come from
        // the captured item.
        if (trackDetails != null) {
        	this.this$0.trackInfoArtist = trackDetails.artist;
        	this.this$0.trackInfoAlbum = trackDetails.album;
        	this.this$0.trackInfoYear = trackDetails.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentItem.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the dialog sees it.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrack = null;
        this.this$0.showDialog(2);
    }
}
