package com.PrilaTo.TheBestOf.NFRealMusic;

import android.widget.Toast;

final class Audio569794$19 implements Runnable {
    final Audio569794 this$0;

    Audio569794$19(Audio569794 audio569794) {
        this.this$0 = audio569794;
    }

    @Override
    public final void run() {
    	this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
