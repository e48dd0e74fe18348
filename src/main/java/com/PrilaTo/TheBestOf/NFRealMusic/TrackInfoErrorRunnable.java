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
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
