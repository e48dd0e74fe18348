package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Takes the tags read for one item and opens the track-info dialog. It removes dialog 3, clears
 * the activity's metadata task, and fills the track-info fields from the item and the details. It
 * then clears the pending track and shows dialog 2.
 */
final class Audio569829_TrackInfoCallback implements InfoCallback {
	final Audio569829 audio;
	final AudioItem item;
	
	Audio569829_TrackInfoCallback(final Audio569829 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		// With no details, artist, album and year are blanked so values from a previous track are
		// not shown.
		if (trackDetails != null) {
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path, even when details exist.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Resets the scroll so the new text starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		// All fields are set before showDialog(2), so the dialog reads this track's values.
		audio.showDialog(2);
	}
}
