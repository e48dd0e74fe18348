/*
 * Closes dialog 3, clears the owner's pending task and item, refreshes its controls and shows
 * dialog 2 with only the item's title and description, leaving artist, album, year and shoutcast
 * blank.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

final class ShowInfoRunnable implements Runnable {
    final Audio569760 owner;
    final AudioItem item;

    ShowInfoRunnable(Audio569760 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
        owner.refreshControls();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
