package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Receives the tags read for one item and opens the track-info dialog. It closes the
 * GETTING_TRACK_INFO_DIALOG, clears the owner's pending task, copies the title and description
 * from the item and the artist, album and year from the details, then clears the pending track and
 * shows TRACK_INFO_DIALOG.
 */
final class Audio569794_TrackInfoCallback implements InfoCallback {
    final Audio569794 owner;
    final AudioItem item;

    Audio569794_TrackInfoCallback(Audio569794 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
    	this.owner.removeDialog(Audio569794.GETTING_TRACK_INFO_DIALOG);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // Null details leave artist, album and year empty. Title and description always come from
        // the captured item.
        if (trackDetails != null) {
        	this.owner.trackInfoArtist = trackDetails.artist;
        	this.owner.trackInfoAlbum = trackDetails.album;
        	this.owner.trackInfoYear = trackDetails.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path, even when details were found.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Resets the scroll so the new text starts at the top.
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog, so the dialog sees it.
        this.owner.showingTrackInfo = true;
        // Cleared only after the fields are filled, just before the dialog opens.
        this.owner.pendingTrack = null;
        this.owner.showDialog(Audio569794.TRACK_INFO_DIALOG);
    }
}
