package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Opens dialog 2 with the item's own text when no tags are available. It first removes dialog 3
 * and clears the activity's metadata task and pending track.
 */
final class Audio569829_AssetInfoFallback implements Runnable {
	final Audio569829 audio;
	final AudioItem item;
	
	Audio569829_AssetInfoFallback(final Audio569829 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrack = null;
		// Only title and description come from the item; every other field is blanked, as when no
		// details were found.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Resets the scroll so the new text starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
