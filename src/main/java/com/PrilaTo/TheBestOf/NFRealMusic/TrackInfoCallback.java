package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Fills in the owner's track-info fields before showDialog(2), so the dialog
 * shows the new values.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audio569760 owner;
    final AudioItem item;

    TrackInfoCallback(Audio569760 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Null details leave artist, album and year blank. The shoutcast field is cleared either
        // way.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.refreshControls();
        owner.showDialog(2);
    }
}
