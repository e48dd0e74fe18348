package com.PrilaTo.TheBestOf.NFRealMusic;

import android.os.AsyncTask;

/**
 * A background fetch of a track's info for the track info dialog; the screens keep the running
 * one to cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
