/*
 * Deletes every given path on a background thread. The listener, when there is one, gets true on
 * the main thread only if every delete succeeded.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread.
 */
public class AsyncFileTask extends AsyncTask<String, Void, Boolean> {

    /** Receives the result of the task. */
    public interface FileTaskListener {
        void onResult(boolean result);
    }

    private final FileTaskListener listener;

    public AsyncFileTask(final FileTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // With no paths the result stays true.
        boolean result = true;
        for (final String path : paths) {
            // The non-short-circuit &= still tries each later file after a failure. For example,
            // with a missing file followed by an existing one, the second file is still deleted
            // and the result is false.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
