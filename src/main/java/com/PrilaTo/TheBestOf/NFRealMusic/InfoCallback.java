/*
 * Single-method callback through which a metadata task delivers its result.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Receives the tags a metadata task read, on the main thread; null when none could be read.
 */
public interface InfoCallback {
    void onTrackDetails(TrackDetails details);
}
