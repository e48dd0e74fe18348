/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable {
    final Audio569760 owner;

    UnableToastRunnable(Audio569760 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
