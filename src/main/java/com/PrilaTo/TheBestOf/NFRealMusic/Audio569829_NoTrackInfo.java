package com.PrilaTo.TheBestOf.NFRealMusic;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be got. The activity's
 * metadataTask and pendingTrack are left untouched.
 */
final class Audio569829_NoTrackInfo implements Runnable {
	final Audio569829 audio;
	
	Audio569829_NoTrackInfo(final Audio569829 activity) {
		audio = activity;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
