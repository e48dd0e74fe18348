package com.PrilaTo.TheBestOf.NFRealMusic;

import android.widget.Toast;

/**
 * Handles a failed track-info lookup. pendingItem and infoTask are left as they are.
 */
final class Audio569805_UnableToastRunnable implements Runnable {
    final Audio569805 owner;

    Audio569805_UnableToastRunnable(final Audio569805 owner){

        this.owner = owner;
    }

    @Override
    public void run() {
        // we're here because we didn't get returned track info
        owner.removeDialog(3);
        // Dialog 3 is removed before the message, so no dialog stays open.
        Toast.makeText(owner, com.PrilaTo.TheBestOf.NFRealMusic.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
