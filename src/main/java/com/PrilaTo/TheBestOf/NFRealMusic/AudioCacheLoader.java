/*
 * Handles each intent on the IntentService worker thread, one at a time. The file name extra names
 * a file in app-private storage, which is parsed with AudioCacheMap.read and registered with
 * AudioCacheService. A local broadcast then returns the file name, the request's merge-and-delete
 * flag and an action of LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads an audio cache from its file in internal storage in the background, registers it with
 * {@link AudioCacheService} under its file name and broadcasts the result.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME", fileName);
        // The flag is passed back unchanged and is not acted on here, so the receiver knows what
        // the requester asked for.
        result.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.MERGE_AND_DELETE", false));
        final File file = getFileStreamPath(fileName);
        // A missing file is checked first so it is reported apart from a read or parse failure,
        // which gives ERROR.
        if (!file.exists()) {
            result.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        }
        else {
            try {
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(file));
                result.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.LOADED");
            }
            catch (final IOException e) {
                result.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.ERROR");
            }
        }
        // Sent on every path, so a receiver always hears back once per request. A
        // LocalBroadcastManager broadcast reaches receivers in this process only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
