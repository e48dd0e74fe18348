/*
 * Receives fetched TrackDetails for a track and shows them, one class for Audio569760 and the
 * nested one for Audio569815. Each clears its activity's pending lookup references, fills the
 * track-info fields from the item and the details, marks track info as showing, refreshes the
 * activity's controls and then shows dialog 2. When details is null, the artist, album and year
 * are set to empty strings rather than null.
 */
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
        // Clears the pending lookup first, so the owner no longer sees this request as pending
        // once the dialog appears.
        owner.pendingTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Null details give empty strings, so the dialog never shows null text.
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
        // Resets scrolling so the new info is shown from the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Controls are refreshed after showingTrackInfo is set, so the refresh sees the dialog
        // state.
        owner.refreshControls();
        owner.showDialog(2);
    }

    /**
     * Fills the track-info fields from the details and swaps dialog 3 for dialog 2, for Audio569815.
     */
    static final class Audio569815Callback implements InfoCallback {
        final Audio569815 activity;
        final AudioItem item;

        Audio569815Callback(Audio569815 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            this.activity.removeDialog(3);
            // Clears this activity's lookup task and pending track before filling in the fields.
            this.activity.infoTask = null; this.activity.pendingTrack = null;
            this.activity.trackInfoTitle = this.item.title;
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
            // Refreshes playback controls after the fields are set and before dialog 2 is shown.
            this.activity.refreshPlaybackUi();
            this.activity.showDialog(2);
        }
    }
}
