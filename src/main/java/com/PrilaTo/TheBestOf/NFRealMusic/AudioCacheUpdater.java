/*
 * Marks one cache key as downloaded, stores its file path, then saves the whole cache map to the
 * internal file named in the request and reports the outcome by local broadcast. Requests run one
 * at a time on the IntentService worker thread, and the foreground notification is in place from
 * onCreate on. The map that gets edited is the one AudioCacheService returns for the file name
 * when that is non-null. Otherwise the file is read, or a new map of the default size is made when
 * no file exists yet.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the named audio cache (the loaded one, else its file) and
 * writes that cache to its file, in the background; broadcasts the result with the request's
 * extras. It runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.status_saving)).build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.KEY");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, including the key, path and file name,
        // alongside the SAVED or ERROR action set below.
        result.putExtras(intent.getExtras());
        try {
            final File file = getFileStreamPath(fileName);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // All three changes are made in memory first and reach the file in one write. An
            // IOException from reading or writing skips straight to the ERROR action.
            cacheMap.setFlag(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.setItemPath(key, intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PATH"));
            cacheMap.write(file);
            result.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheUpdater.broadcast.SAVED");
        }
        catch (final IOException e) {
            result.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheUpdater.broadcast.ERROR");
        }
        // The broadcast is sent on both paths, so a caller always hears back once per request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
