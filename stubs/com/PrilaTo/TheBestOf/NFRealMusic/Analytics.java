/*
 * Logs each event and sends nothing anywhere.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.util.Log;

/**
 * STAND-IN for the analytics service the app reports to; that service is not rebuilt here. It
 * only writes each event to the log, so the code that reports events runs.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void track(final String category, final String action, final String label) {
        Log.i("Analytics", category + "/" + action + "/" + label);
    }
}
