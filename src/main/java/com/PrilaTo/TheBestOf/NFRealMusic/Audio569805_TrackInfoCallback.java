package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Handles the tags read for one item and opens the track-info dialog. It removes dialog 3, clears
 * the owner's pending item and info task, and copies the artist, album and year from the details
 * and the title and description from the item. It then refreshes the player view and shows dialog
 * 2.
 */
final class Audio569805_TrackInfoCallback implements InfoCallback {
    final Audio569805 owner;

    final AudioItem item;

    Audio569805_TrackInfoCallback(final Audio569805 owner, final AudioItem item){

        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackDetails(TrackDetails info) {
        // A null info still opens the dialog. Artist, album and year are blanked, and title and
        // description come from the item.
        owner.removeDialog(3);
        owner.pendingItem = null; owner.infoTask = null;
        if (info != null){
            owner.infoTitle = item.title;
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The shoutcast field is always blank on this path.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        // Runs after the fields are set and the pending item is cleared, so the view reflects the
        // finished request.
        owner.updatePlayerView();
        owner.showDialog(2);
    }
}
