package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Fills the track-info fields from the details and swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audio569815 activity;
    final AudioItem item;

    TrackInfoCallback(Audio569815 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null; this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        // With no details, artist, album and year are cleared so values from a previous track are
        // not shown.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoYear = details.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.refreshPlaybackUi();
        this.activity.showDialog(2);
    }
}
