package com.PrilaTo.TheBestOf.NFRealMusic;

import android.widget.Toast;

/**
 * Closes the GETTING_TRACK_INFO_DIALOG and shows a long toast saying the track info could not be
 * got. Unlike the other paths, it leaves pendingTask and pendingTrack untouched.
 */
final class Audio569794_UnableToastRunnable implements Runnable {
    final Audio569794 owner;

    Audio569794_UnableToastRunnable(Audio569794 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
    	this.owner.removeDialog(Audio569794.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
