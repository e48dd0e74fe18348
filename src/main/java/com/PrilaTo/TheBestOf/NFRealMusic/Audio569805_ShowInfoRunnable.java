package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Opens the owner's track-info dialog for an item when no tags were read. It removes dialog 3,
 * clears the pending item and info task, refreshes the player view, fills the info fields from the
 * item and shows dialog 2.
 */
final class Audio569805_ShowInfoRunnable implements Runnable {
    final Audio569805 owner;

    final AudioItem item;

    Audio569805_ShowInfoRunnable(final Audio569805 owner, final AudioItem item){

        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // Shows the item's own title and description with blank artist, album, year and shoutcast
        // fields.
        owner.removeDialog(3);
        owner.pendingItem = null; owner.infoTask = null;
        // The player view is refreshed after the pending item is cleared, so the refresh no longer
        // sees an item pending.
        owner.updatePlayerView();
        // we'll show what we can
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // Resets the scroll so the new text starts at the top.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
