/*
 * A Runnable that closes dialog 3, clears the activity's pending track-info request, refreshes the
 * playback UI, sets the track-info fields from the item's title and description with the other
 * fields blank, and opens dialog 2.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

final class ShowTrackInfoTask implements Runnable {
    final Audio569815 activity;
    final AudioItem item;

    ShowTrackInfoTask(Audio569815 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null; this.activity.pendingTrack = null;
        this.activity.refreshPlaybackUi();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
