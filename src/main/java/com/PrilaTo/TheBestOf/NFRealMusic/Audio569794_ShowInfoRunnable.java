package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Opens the track-info dialog for an item when no tags are available. It closes the
 * GETTING_TRACK_INFO_DIALOG, clears the owner's pending task and track, fills the owner's
 * track-info fields from the item and shows TRACK_INFO_DIALOG.
 */
final class Audio569794_ShowInfoRunnable implements Runnable {
    final Audio569794 owner;
    final AudioItem item;

    Audio569794_ShowInfoRunnable(Audio569794 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
    	// Same as the details callback but without details. Here pendingTrack is cleared before the
    	// fields are filled, not after.
    	this.owner.removeDialog(Audio569794.GETTING_TRACK_INFO_DIALOG);
        this.owner.pendingTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album and year are always blank on this path.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Resets the scroll so the new text starts at the top.
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog so the dialog can read it.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio569794.TRACK_INFO_DIALOG);
    }
}
