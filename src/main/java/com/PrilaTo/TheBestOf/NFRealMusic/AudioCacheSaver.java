/*
 * Handles each save request on the IntentService worker thread. The file name extra picks the map
 * registered with AudioCacheService, which AudioCacheMap.write saves to the app-private file of
 * that name. A local broadcast with the file name reports SAVED, ERROR on an IOException, or
 * CANCELLED when no map is registered under that name.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes an audio cache registered with {@link AudioCacheService} to its file in internal storage
 * in the background and broadcasts the result. It runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posted once when the service instance starts, before any intent is handled, and kept
        // while queued intents are processed. On Android 8 and later, "audio_cache" must name a
        // notification channel that already exists.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.status_saving)).build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME", fileName);
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // With no registered map the file on disk is left as it was.
        if (cacheMap == null) {
            result.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheSaver.broadcast.CANCELLED");
        }
        else {
            try {
                // Writing locks the map, so concurrent setters wait until the file is complete.
                cacheMap.write(getFileStreamPath(fileName));
                result.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheSaver.broadcast.SAVED");
            }
            catch (final IOException e) {
                result.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheSaver.broadcast.ERROR");
            }
        }
        // Sent on every path, so each request gets exactly one reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
