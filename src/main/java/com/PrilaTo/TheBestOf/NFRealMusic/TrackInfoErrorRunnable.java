/*
 * A Runnable that dismisses dialog 3 and shows a long toast saying that the track information
 * could not be fetched.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio569815 activity;

    TrackInfoErrorRunnable(Audio569815 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
