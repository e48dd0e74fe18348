package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service responsible for caching audio files.
 * Audio files themselves are stored on disk, and their metadata is stored in an {@link AudioCacheMap}
 * made of {@link CacheItem} entries.
 *
 * Audio caches are saved to internal storage and loaded as needed.
 * Each cache is created with a default size of 1024 and the downloads of audio files are non blocking.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /** Pointers to all loaded cache maps, keyed by file name. */
    private static Map<String, AudioCacheMap> cacheMaps;

    /** Shared instance used to submit broadcast intents. */
    LocalBroadcastManager mBroadcastManager;
    /** Broadcast receiver for file download activity. */
    private FileDownloaderReceiver mDownloaderReceiver;
    /** Broadcast receiver to check caching progress. */
    private AudioCacheSaverReceiver mSaverReceiver;
    /** Broadcast receiver to check loading progress. */
    private AudioCacheLoaderReceiver mLoaderReceiver;
    /** Broadcast receiver to check updating media info. */
    private AudioCacheUpdaterReceiver mUpdaterReceiver;
    /** The name of the current cache. */
    private String mCurrentFileName = "";
    /** The name of a cache in the queue. */
    private String mQueuedFileName = "";
    /** The name of the current cache being saved to internal storage. */
    private String mSavingFileName;
    /** The name of the current cache loaded from internal storage. */
    private String mLoadingFileName;
    /** Listener notified of item state changes. */
    private AudioCacheListener mListener;
    /** The system service for posting notifications. */
    private NotificationManager mNotificationManager;
    /** Builder used to create the download notification. */
    private NotificationCompat.Builder mNotificationBuilder;
    /** Timestamp for the last cache save. */
    private long mLastSaveTime;
    /** Timestamp for the start of the running cache save. */
    private long mSaveStartTime;
    /** Timestamp for the last cache change. */
    private long mLastChangeTime;
    /** The number of items currently being downloaded. */
    private int mActiveDownloadCount;
    /** Set of keys for uris that are currently being downloaded. */
    private Set<String> mPendingDownloads;

    /**
     * Return the default size of the cache.
     * @return The default size of the cache
     */
    static int getDefaultCacheSize() {
        // Every map this service creates starts with this size.
        return 1024;
    }

    /** Start the service in the foreground if not already started. */
    private void startForegroundWithNotification(final Notification notification) {
        // Every started download raises the count by one. The receivers lower it when a download
        // ends, clamp it at zero, and drop the foreground notification once it reaches zero.
        mActiveDownloadCount++;
        // Progress updates in FileDownloaderReceiver use the same id, so they replace this
        // foreground notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Store the cache into the map.
     * @param fileName The key for the cache.
     * @param cache The cache.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap cache) {
        // Null or empty names are ignored. A null cache removes the entry instead, since
        // ConcurrentHashMap rejects null values.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                // The registry is static, so it outlives a service instance and is shared by every
                // caller of getCacheMap in the process.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                }
                else {
                    // Remove the cache from the map
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Return the cache for the given file name.
     * @param fileName The key for the cache.
     * @return The cache or null if it wasn't loaded.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        AudioCacheMap cache = null;
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(fileName);
            }
        }
        return cache;
    }

    /**
     * Store a flag that this cache could not be found.
     * @param context The context to access the shared preferences.
     * @param fileName The key for the cache.
     */
    private static void markNotFound(final Context context, final String fileName) {
        // Flags are kept per name, prefixed "notfound_", in the service's private preferences.
        // apply writes them in the background.
        if ((fileName != null) && (fileName.length() > 0)) {
            // Store a flag that the cache file did not exist
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Save the given cache to internal storage.
     * @param fileName The key for the cache.
     * @param cacheMap The cache to save.
     */
    private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
        // A save already in flight for the same name blocks a second one. mSavingFileName is
        // cleared when the saver reports SAVED, CANCELLED or ERROR, and when the saver receiver is
        // registered or removed.
        if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) && !fileName.equals(mSavingFileName)) {
            // Save cache to disk as a service
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Store the cache pointer
            registerCacheMap(fileName, cacheMap);
            // Provide the name of the cache
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME", fileName);
            mSavingFileName = fileName;
            mSaveStartTime = System.currentTimeMillis();
            // From Android O a service started this way must promote itself to the foreground
            // within a few seconds of starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Switch to the cache for the given key.
     * It either creates a new cache and performs tasks necessary to load it,
     * or it switches to the already-loaded cache.
     * @param fileName The key for the cache.
     * @param merge If true the new cache receives the items of the old cache.
     */
    private void switchToCache(final String fileName, final boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            // If the cache doesn't exist, load it
            final AudioCacheMap oldMap = mCacheMap;
            mCacheMap = new AudioCacheMap(getDefaultCacheSize(), mapOperationListener);
            if (merge && (oldMap != null)) {
                mCacheMap.mergeFrom(oldMap);
            }
            mCacheMap.cacheStatusListener = statusListener;
            // Store the cache pointer
            registerCacheMap(fileName, mCacheMap);
            // Start the loader in the background
            loadFile(fileName);
        }
        else {
            // The registry is static and onDestroy detaches listeners from maps that may stay in
            // it, so this service's listeners are attached before the map becomes current.
            cacheMap.mapOperationListener = mapOperationListener;
            cacheMap.cacheStatusListener = statusListener;
            // When a load completes, the registered map is usually already mCacheMap, because it
            // was made current when the load began. The identity check then skips merging a map
            // into itself.
            if (merge && (mCacheMap != null) && (cacheMap != mCacheMap)) {
                // Merge the items of the current cache
                cacheMap.mergeFrom(mCacheMap);
            }
            mCacheMap = cacheMap;
        }
        // Save the file name for later
        mCurrentFileName = fileName;
    }

    /** Check if the cache could not be found.
     * @param context The context to access the shared preferences.
     * @param fileName The key for the cache.
     */
    private static boolean isMarkedNotFound(final Context context, final String fileName) {
        // Returns false for a null or empty name, or when no flag was stored.
        boolean found = false;
        if ((fileName != null) && (fileName.length() > 0)) {
            // Check a flag that the cache file did not exist
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                found = settings.getBoolean("notfound_" + fileName, false);
            }
        }
        return found;
    }

    /**
     * Checks if the current audio cache needs saving to internal storage.
     */
    private void saveIfChanged() {
        // Nothing is written unless a change is newer than the last completed save. The save goes
        // to the current name through startSaver, which ignores an empty name.
        if (hasUnsavedChanges()) {
            // Save the cache to internal storage
            long saveTimeThreshold = System.currentTimeMillis();
            startSaver(mCurrentFileName, mCacheMap);
        }
    }

    /**
     * Broadcast that the download is unable to proceed because the file is already in cache.
     * @param uri The uri of the original file.
     * @param path The path to the cached file.
     */
    private void broadcastAlreadyInCache(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", uri);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    /** Save the audio cache to internal storage. */
    private void saveCurrentCache() {
        // Store the current cache pointer
        registerCacheMap(mCurrentFileName, mCacheMap);
        saveCache(mCurrentFileName);
    }

    /** Check if there are changes that need to be written to disk. */
    private boolean hasUnsavedChanges() {
        // Changes are stamped by statusListener and by completed loads or merges. The save time,
        // the start of the save, is stamped only when the saver reports SAVED for the name being
        // saved. Equal stamps count as saved.
        return (mLastChangeTime > mLastSaveTime);
    }

    /** Returns the standard notification data builder. */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        // One builder is kept so every progress update rewrites the same notification.
        // setOnlyAlertOnce stops each update from alerting again.
        if (mNotificationBuilder == null) {
            // The channel id "audio_cache" must match the channel that onCreate creates on Android
            // O and later.
            mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return mNotificationBuilder;
    }

    /** Save the current cache to disk. */
    private void saveCache(final String fileName) {
        startSaver(fileName, mCacheMap);
    }

    /**
     * Add a uri to the set of pending downloads.
     * @param uri The uri of the download.
     */
    private void addPendingDownload(final String uri) {
        if (mPendingDownloads == null) {
            mPendingDownloads = new ArraySet<>();
        }
        mPendingDownloads.add(uri);
    }

    /** A listener that will be notified of changes to the downloads map. */
    private AudioCacheMap.CacheMapListener mapOperationListener = new AudioCacheMap.CacheMapListener() {
        // This listener and statusListener are declared above mCacheMap on purpose. Field
        // initializers run in textual order, and the mCacheMap initializer passes
        // mapOperationListener, which would still be null if it were declared later.
        @Override
        public final void onDeleteResult(final String uri, final String path, final boolean success) {
            if (success) {
                // Broadcast the deletion with the old uri
                broadcastDeleted(uri, path);
            }
            else {
                // Broadcast the deletion error with the old uri
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** A listener that records and broadcasts item state changes. */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public final void onStateChanged(final String uri, final CacheItem.CacheState state) {
            mLastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.STATUS", state.name());
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILE", uri);
            mBroadcastManager.sendBroadcast(intent);
            if (mListener != null) {
                mListener.onStateChanged(uri, state);
            }
        }
    };

    /** Map of the currently selected cache. */
    private AudioCacheMap mCacheMap = new AudioCacheMap(getDefaultCacheSize(), mapOperationListener);

    /**
     * Load the cache with the given key.
     * @param fileName The key for the cache.
     */
    final void loadFile(final String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(mLoadingFileName)) {
            // Start the loader in the background
            this.mLoadingFileName = fileName;
            Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME", fileName);
            startService(loadCache);
            // A queued name that is now loading no longer needs to wait.
            if (fileName.equals(mQueuedFileName)) {
                mQueuedFileName = "";
            }
        }
    }

    /*
        AudioCacheApi implementation
     */

    /**
     * Set the expected size for the item.
     * @param uri The uri of the download.
     * @param size The expected size for the item.
     */
    public final void setItemSize(final String uri, final int size) {
        if (mCacheMap != null) {
            mCacheMap.setSize(uri, size);
        }
    }

    /**
     * Set the size and state for the item.
     * @param uri The uri of the download.
     * @param size The size for the item.
     * @param state The state of the item.
     */
    public final void setItemSizeAndState(final String uri, final int size, final CacheItem.CacheState state) {
        if (mCacheMap != null) {
            mCacheMap.setSizeAndState(uri, size, state);
        }
    }

    /**
     * Set the state for the item.
     * @param uri The uri of the download.
     * @param state The state of the item.
     */
    public final void setItemState(final String uri, final CacheItem.CacheState state) {
        if (mCacheMap != null) {
            mCacheMap.setState(uri, state);
        }
    }

    /**
     * Broadcast the downloaded file details.
     * @param fromUri The URI of the original file.
     * @param toPath The path to the downloaded file.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TO_PATH", toPath);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the flag for the item.
     * @param uri The uri of the download.
     * @param flag The boolean flag.
     */
    public final void setItemFlag(final String uri, final boolean flag) {
        if (mCacheMap != null) {
            mCacheMap.setFlag(uri, flag);
        }
    }

    /**
     * Download the audio file specified at the given URI.
     * @param uri The URI of the file to be downloaded.
     * @param overwrite If true the file is downloaded again even if it is already cached.
     * @param autoPlay If true the file will be played automatically once the download completes.
     * @param autoPlayIntent Intent to queue when autoplay is active.
     * @return True if the download started.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        boolean started = false;

        // A uri that is already pending is reported as started, with no new notification and no
        // second downloader request.
        if (isPending(uri)) {
            started = true;
        }
        else {
            if ((mCacheMap != null) && (uri != null) && (uri.length() > 0)) {
                // overwrite only bypasses this already-cached check. The downloader itself is
                // always told not to overwrite, and the item is pointed at a new temp path.
                if (!overwrite && mCacheMap.isReady(uri)) {
                    final String path = mCacheMap.getItemPath(uri);
                    final File file = new File(path);
                    if (file.exists()) {
                        // File is already downloaded
                        // Ensure the cache has the correct status
                        mCacheMap.setState(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, path);
                        // Returns without starting a downloader or recording the uri as pending.
                        return true;
                    }
                }
                // Offline requests return false and leave the item's state untouched.
                if (ConnectivityUtils.isConnected()) {
                    // Set the downloader status
                    mCacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                    // Ensure the directory has been created
                    new File(mCacheMap.getCacheDir()).mkdirs();
                    // Create a temp path for the file
                    final String toPath = mCacheMap.createTempPath(uri);
                    // Store the pending path
                    mCacheMap.setItemPath(uri, toPath);

                    // Start the downloader service
                    final Intent intent = new Intent(this, FileDownloader.class);
                    // Specify the from and to locations
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", uri);
                    // The path is read back from the map, so the downloader gets it exactly as the
                    // map holds it.
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TO_PATH", mCacheMap.getItemPath(uri));
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.ACCEPT_HEADER", "audio/*");
                    // Specify that the file should be played back immediately upon download activity
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", autoPlay);
                    // Specify the name of the cache
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUDIO_CACHE_FILENAME", mCurrentFileName);
                    // Specify the time
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TIMESTAMP", System.currentTimeMillis());
                    // Supply the intent to call for autoplay
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // Do not overwrite an existing file
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.OVERWRITE", false);
                    // Add any unacceptable mime types
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // HTML responses are listed as unacceptable so the downloader does not store
                    // them as audio.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Build the download notification
                    final Notification notification = getDownloadNotificationBuilder().setContentText("").build();
                    // Show a notification
                    startForegroundWithNotification(notification);
                    startService(intent);

                    // Record this download
                    addPendingDownload(uri);
                    started = true;
                }
            }
        }
        return started;
    }

    /** Return the path of the current cache folder. */
    public final String getCurrentCachePath() {
        String path = "";
        if (mCacheMap != null) {
            path = mCacheMap.getCacheDir();
        }
        return path;
    }

    /**
     * Broadcast the deleted file details.
     * @param uri The uri of the deleted file.
     * @param path The path of the deleted file.
     */
    final void broadcastDeleted(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", uri);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the error state without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent empty rather than left out, so receivers reading it get "" instead of null.
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILE", "");
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Queue a load of the given audio cache and delete it once loaded;
     * the loaded cache receives the items of the currently selected cache.
     * It will run in the background as a service.
     * @param fileName The name of the cache file to load.
     */
    public final void queueMergeAndDelete(final String fileName) {
        final int length = fileName.length();
        // fileName must not be null. Empty names, names marked not found and the selected cache
        // are skipped.
        if ((length > 0) && !isMarkedNotFound(this, fileName) && !fileName.equals(mCurrentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME", fileName);
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Broadcast the error message.
     * @param fileName The name of the affected file.
     * @param message The error message.
     */
    final void broadcastErrorMessage(final String fileName, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILE", fileName);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Select the audio cache for the given key.
     * @param fileName The key for the cache.
     */
    public final void selectCache(final String fileName) {
        // fileName must not be null. If mCacheMap is null, as after onDestroy, nothing is saved
        // and the switch still runs.
        if (fileName.length() > 0) {
            if (mCacheMap != null) {
                if (fileName.equals(mCurrentFileName)) {
                    // The cache is already selected
                    return;
                }
                // When no cache has been selected yet, the items gathered in the unnamed map are
                // carried into the new cache. They are not saved, since startSaver ignores an
                // empty name.
                if (mCurrentFileName == null || mCurrentFileName.length() <= 0) {
                    // Switch to the cache keeping the current items
                    switchToCache(fileName, true);
                    return;
                }
                // Save cache to disk as a service
                saveCurrentCache();
            }
            // Switch to the cache
            switchToCache(fileName, false);
        }
    }

    /**
     * Check if the download is currently in progress.
     * @param uri The uri of the audio object.
     * @return True if the download is currently in progress.
     */
    final boolean isPending(final String uri) {
        return (mPendingDownloads != null) && (uri != null) && mPendingDownloads.contains(uri);
    }

    /**
     * Download the audio file specified at the given URI.
     * @param uri The URI of the file to be downloaded.
     * @return True if the download started.
     */
    public final boolean requestDownload(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Cancel a download for the given uri.
     * @param uri The uri of the file being downloaded.
     */
    public final void cancelDownload(final String uri) {
        if ((mCacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState state = mCacheMap.getState(uri);
            // Only queued or running downloads are cancelled. The downloader's CANCELLED broadcast
            // then updates the state and the active count in FileDownloaderReceiver.
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                // Start the service to cancel the download of the media
                Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", uri);
                intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUDIO_CACHE_FILENAME", mCurrentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Delete any cache files associated with the given uri
     * and set the cache item to a ready state.
     *
     * @param uri The uri of the file.
     * @return True if the file is being deleted.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean deleting = false;
        // Deleting needs a non-empty uri, a ready item and network connectivity. Otherwise false
        // is returned and nothing changes.
        if ((mCacheMap != null) && (uri != null) && (uri.length() > 0)
                && ConnectivityUtils.isConnected() && mCacheMap.isReady(uri)) {
            final String path = mCacheMap.getItemPath(uri);
            if ((path != null) && (path.length() > 0)) {
                // Delete the cached audio file
                final File file = new File(path);
                // An existing file is deleted in the background. The item is reset and DELETED is
                // broadcast only if that succeeds; otherwise an error message is broadcast.
                if (file.exists()) {
                    // Reset the item
                    new AsyncFileTask(new AsyncFileTask.FileTaskListener() {
                        @Override
                        public final void onResult(final boolean result) {
                            if (result) {
                                // Update the cached flag
                                mCacheMap.setFlag(uri, false);
                                // Set the item to a ready state
                                mCacheMap.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // Reset the item
                    // Update the cached flag
                    mCacheMap.setFlag(uri, false);
                    // Set the item to a ready state
                    mCacheMap.setState(uri, CacheItem.CacheState.READY);
                }
            }
            // True is also returned when the item has no stored path, and in that case no file or
            // state is touched.
            deleting = true;
        }
        return deleting;
    }

    /**
     * Return the cache item for the given key.
     * @param fileName The key for the item.
     * @return The item or an empty item if there is no cache.
     */
    public final CacheItem getCacheItem(final String fileName) {
        CacheItem cacheItem;
        if (mCacheMap != null) {
            cacheItem = mCacheMap.getItem(fileName);
        }
        else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }

    /**
     * Check if the given item exists.
     * @param fileName The key for the item.
     * @return True if the item exists.
     */
    public final boolean hasItem(final String fileName) {
        boolean hasItem = false;
        if (mCacheMap != null) {
            hasItem = mCacheMap.containsItem(fileName);
        }
        return hasItem;
    }

    /**
     * Check if the given item is ready.
     * @param fileName The key for the item.
     * @return True if the cache item is ready.
     */
    public final boolean isItemReady(final String fileName) {
        boolean isReady = false;
        if (mCacheMap != null) {
            isReady = mCacheMap.isReady(fileName);
        }
        return isReady;
    }

    /**
     * Return the local path for the given item.
     * @param fileName The key for the item.
     * @return The local path or an empty string if there is no cache.
     */
    public final String getItemPath(final String fileName) {
        String path = "";
        if (mCacheMap != null) {
            path = mCacheMap.getItemPath(fileName);
        }
        return path;
    }

    /**
     * Return the key for the item with the given file name.
     * @param fileName The key for the item.
     * @return The cache item key.
     */
    public final String getItemKey(final String fileName) {
        String key = "";
        if (mCacheMap != null) {
            key = mCacheMap.getItemKey(fileName);
        }
        return key;
    }

    /**
     * Tell other modules that the cache has been loaded.
     * @param fileName The name of the audio cache.
     */
    final void broadcastLoaded(final String fileName) {
        // Broadcast the availability via an intent
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME", fileName);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tell other modules that the loader or saver service has been cancelled.
     * @param fileName The name of the audio cache.
     */
    final void broadcastCancelled(final String fileName) {
        // Broadcast the cancellation via an intent
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME", fileName);
        mBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Service implementation
     */

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.setContext(this);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. IMPORTANCE_LOW keeps the download notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Make sure there is a cache to work with
        if ((mCacheMap == null) || (mCacheMap == AudioCacheMap.EMPTY_MAP)) {
            // Create the cache
            mCacheMap = new AudioCacheMap(getDefaultCacheSize(), mapOperationListener);
        }
        // Set the listener
        mCacheMap.cacheStatusListener = statusListener;

        // Register for download events broadcast locally
        if (mDownloaderReceiver == null) {
            final IntentFilter downloaderIntentFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.ERROR");
            // Match the default category
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mDownloaderReceiver = new FileDownloaderReceiver();
            if (mDownloaderReceiver != null) {
                mBroadcastManager.registerReceiver(mDownloaderReceiver, downloaderIntentFilter);
            }
        }
        // Register for save activity broadcast locally
        if (mSaverReceiver == null) {
            final IntentFilter saverIntentFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheSaver.broadcast.ERROR");
            // Match the default category
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSaverReceiver = new AudioCacheSaverReceiver();
            if (mSaverReceiver != null) {
                mBroadcastManager.registerReceiver(mSaverReceiver, saverIntentFilter);
                // An empty name means no save is considered in flight.
                mSavingFileName = "";
            }
        }
        // Register for load activity broadcast locally
        if (mLoaderReceiver == null) {
            final IntentFilter loaderIntentFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.ERROR");
            // Match the default category
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mLoaderReceiver != null) {
                mBroadcastManager.registerReceiver(mLoaderReceiver, loaderIntentFilter);
                // An empty name means no load is considered in flight.
                mLoadingFileName = "";
            }
        }
        // Register for update broadcasts locally
        if (mUpdaterReceiver == null) {
            final IntentFilter updaterIntentFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheUpdater.broadcast.ERROR");
            // Match the default category
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (mUpdaterReceiver != null) {
                mBroadcastManager.registerReceiver(mUpdaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast reaches a service whose map is about
        // to be cleared.
        if (mDownloaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }
        if (mSaverReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            mSavingFileName = "";
        }
        if (mLoaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            mLoadingFileName = "";
        }
        if (mUpdaterReceiver != null) {
            mBroadcastManager.unregisterReceiver(mUpdaterReceiver);
            mUpdaterReceiver = null;
        }

        // Save any unsaved changes
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (mCacheMap != null) {
            mCacheMap.cacheStatusListener = null;
            mCacheMap.mapOperationListener = null;
        }
        mCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start intent must carry an action. START_NOT_STICKY means the service is not
        // restarted with a null intent after being killed.
        final String action = intent.getAction();
        if (action.equals("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
            // A missing or empty name falls back to the selected cache. If both are empty,
            // startSaver does nothing.
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (mCurrentFileName != null) && (mCurrentFileName.length() > 0)) {
                fileName = mCurrentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last completed save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (mCurrentFileName != null) && (mCurrentFileName.length() > 0)) {
                fileName = mCurrentFileName;
            }
            // loadFile ignores empty names and names that are already loading.
            loadFile(fileName);
        }
        else if (action.equals("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", false);
            // Retrieve the intent to call for autoplay
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind, not onBind, for later binds.
        return true;
    }

    /**
     * Broadcast receiver class to handle messages broadcast by the downloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = ((fileName != null) && fileName.equals(mCurrentFileName));

            if ("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // The download has started for the audio object
                String fromUri = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Broadcasts for another cache are still applied when the uri is also in the
                    // selected map, so shared items stay in step.
                    if (isCurrent || mCacheMap.containsItem(fromUri)) {
                        final String path = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TO_PATH");
                        // Set the download state
                        mCacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding a uri that is already present changes nothing. A uri first seen
                        // here becomes pending without raising the active count.
                        addPendingDownload(fromUri);
                        // Broadcast that the download has started
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TO_PATH", path);
                        mBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // A download has been completed, update internal map and forward
                String fromUri = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean wasDownloading = false;
                    if (isCurrent || mCacheMap.containsItem(fromUri)) {
                        final String path = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TO_PATH");
                        // Update the cached flag
                        mCacheMap.setFlag(fromUri, true);
                        // Set the item to a downloaded state
                        mCacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // If the downloader is configured to play the file immediately when completed then do it
                        if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", false)) {
                            // Retrieve the intent to call for autoplay
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent can no longer be sent. Autoplay is
                                    // then skipped, and the cache update above still stands.
                                    autoPlayIntent.send();
                                }
                                catch (final PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Broadcast completion
                        broadcastDownloaded(fromUri, path);

                        // Only a download that is current or pending lowers the active count.
                        // Anything else leaves the count alone.
                        if (isCurrent || isPending(fromUri)) {
                            wasDownloading = true;
                        }
                        if (mPendingDownloads != null) {
                            mPendingDownloads.remove(fromUri);
                            // The set is dropped when empty, so isPending treats null and empty
                            // alike.
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        if (wasDownloading) {
                            mActiveDownloadCount--;
                            // The count may already be zero, because pending entries can also come
                            // from DOWNLOADING broadcasts that did not raise it. Once no download
                            // is active, the cache is saved if changed and the notification is
                            // removed.
                            if (mActiveDownloadCount <= 0) {
                                mActiveDownloadCount = 0;
                                saveIfChanged();
                                // Remove the notification
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache name is not stored in the selected map
                    // alone. Its extras go to AudioCacheUpdater, which records it under that name.
                    // When the uri is also in the current map, both paths run. The pending entry
                    // has already been removed above, so the updater's SAVED reply then only
                    // rebroadcasts the completion.
                    if (!isCurrent) {
                        // Forward the extras to the updater service
                        final String toPath = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TO_PATH");
                        if ((fileName != null) && (fileName.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)
                                ) {
                            final Intent updaterIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied across so the updater can
                                // pass them on. The SAVED handler below reads AUTOPLAY and
                                // AUTOPLAY_INTENT.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PATH", toPath);
                            // Started as a foreground service, under the same Android O rule as
                            // the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress broadcast
                String fromUri = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || mCacheMap.containsItem(fromUri)) {
                        final long progress = intent.getLongExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TO_PATH");

                        if (path == null) {
                            path = "";
                        }
                        else {
                            // Keep only the file name
                            int lastIndex = path.lastIndexOf('/');
                            if (lastIndex < 0) {
                                lastIndex = path.lastIndexOf('\\');
                            }
                            if (lastIndex >= 0) {
                                path = path.substring(lastIndex + 1);
                            }
                        }

                        // Show download progress in the notification area
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        mNotificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The request has been cancelled, update internal map
                String fromUri = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || mCacheMap.containsItem(fromUri)) {
                        // Set the item to a cancelled state
                        mCacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean wasDownloading = false;

                        // Same accounting as a completed download: only a current or pending
                        // download lowers the active count.
                        if (isCurrent || isPending(fromUri)) {
                            wasDownloading = true;
                        }
                        if (mPendingDownloads != null) {
                            mPendingDownloads.remove(fromUri);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        if (wasDownloading) {
                            mActiveDownloadCount--;
                            if (mActiveDownloadCount <= 0) {
                                mActiveDownloadCount = 0;
                                saveIfChanged();
                                // Remove the notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.FileDownloader.broadcast.ERROR".equals(action)) {
                // There was a problem with the transfer, update internal map and forward
                String fromUri = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || mCacheMap.containsItem(fromUri)) {
                        // Set the item to an error state
                        mCacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        // Pass on the message
                        String msg = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.ERROR_MESSAGE");
                        if ((msg != null) && (msg.length() > 0)) {
                            broadcastErrorMessage(fromUri, msg);
                        }
                        else {
                            broadcastError();
                        }

                        boolean wasDownloading = false;

                        // Same accounting as a completed download: only a current or pending
                        // download lowers the active count.
                        if (isCurrent || isPending(fromUri)) {
                            wasDownloading = true;
                        }
                        if (mPendingDownloads != null) {
                            mPendingDownloads.remove(fromUri);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        if (wasDownloading) {
                            mActiveDownloadCount--;
                            if (mActiveDownloadCount <= 0) {
                                mActiveDownloadCount = 0;
                                saveIfChanged();
                                // Remove the notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver class to handle messages broadcast by the saver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
                // Only the save this service started is acted on. Replies for other names are
                // ignored.
                if ((fileName != null) && fileName.equals(mSavingFileName)) {
                    // Update save time: changes made while the saver ran are still unsaved
                    mLastSaveTime = mSaveStartTime;
                    // Broadcast the save via an intent
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.SAVED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME", fileName);
                    mBroadcastManager.sendBroadcast(loadedIntent);
                    // Cleared so that a later save of the same name passes the guard in
                    // startSaver.
                    mSavingFileName = "";
                    if ((mQueuedFileName != null) && (mQueuedFileName.length() > 0)) {
                        // Load the queued cache
                        loadFile(mQueuedFileName);
                        mQueuedFileName = "";
                    }
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
                if ((fileName != null) && fileName.equals(mSavingFileName)) {
                    // Broadcast the cancellation via an intent
                    broadcastCancelled(fileName);
                    mSavingFileName = "";
                    if ((mQueuedFileName != null) && (mQueuedFileName.length() > 0)) {
                        // Load the queued cache
                        loadFile(mQueuedFileName);
                        mQueuedFileName = "";
                    }
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
                if ((fileName != null) && fileName.equals(mSavingFileName)) {
                    // Broadcast the error via an intent
                    broadcastError();
                    mSavingFileName = "";
                    if ((mQueuedFileName != null) && (mQueuedFileName.length() > 0)) {
                        // Load the queued cache
                        loadFile(mQueuedFileName);
                        mQueuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver class to handle messages broadcast by the loader service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
                boolean merged = false;
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.MERGE_AND_DELETE", false)) {
                        // Make sure the cache to delete is not the current cache
                        if (!fileName.equals(mCurrentFileName)) {
                            final AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                // Listeners are attached first so the merge and later changes
                                // report through this service.
                                cacheMap.mapOperationListener = mapOperationListener;
                                // Register a status listener
                                cacheMap.cacheStatusListener = statusListener;

                                // Merge the items of the current cache
                                if ((cacheMap != mCacheMap) && (mCacheMap != null)) {
                                    // The loaded map takes in the current items and then becomes
                                    // the current map under the current name.
                                    cacheMap.mergeFrom(mCacheMap);
                                }
                                mCacheMap = cacheMap;
                                // Store the current cache pointer
                                registerCacheMap(mCurrentFileName, mCacheMap);

                                // Remove the cache file
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new AsyncFileTask(new AsyncFileTask.FileTaskListener() {
                                        @Override
                                        public final void onResult(final boolean result) {
                                            // Nothing to do once the file is removed
                                        }
                                    }).execute(path);
                                }
                                // Marking the name stops queueMergeAndDelete from loading it
                                // again.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // Dropped from the static registry, so the merged map
                                        // stays reachable only under the current name.
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                merged = true;
                            }
                        }

                        if (merged) {
                            // Stamping a change makes the merged result count as unsaved, so the
                            // next save writes it under the current name.
                            mLastChangeTime = System.currentTimeMillis();
                            // Update the UI
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A load that finishes after another cache was selected is not applied.
                        if (fileName.equals(mCurrentFileName)) {
                            // Switch to the selected cache
                            switchToCache(fileName, true);

                            if (fileName.equals(mQueuedFileName)) {
                                mQueuedFileName = "";
                            }

                            mLastChangeTime = System.currentTimeMillis();
                            // Update the UI
                            broadcastLoaded(fileName);

                            // Cleared only after the switch, so loadFile refuses this name until
                            // the load has been applied.
                            mLoadingFileName = "";
                         }
                    }
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
                if ((fileName != null) && fileName.equals(mLoadingFileName)) {
                    // Tell the UI so it can respond
                    broadcastCancelled(fileName);
                    mLoadingFileName = "";
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // The cache could not be found
                final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
                // With MERGE_AND_DELETE a missing file is only remembered, and no error is
                // broadcast.
                if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.MERGE_AND_DELETE", false)) {
                    // Store a flag that the cache file did not exist
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if ((fileName != null) && fileName.equals(mLoadingFileName)) {
                    broadcastError();
                    mLoadingFileName = "";
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FILENAME");
                // Errors during a merge are not reported, and the current cache is left as it was.
                if (!intent.getBooleanExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.MERGE_AND_DELETE", false)) {
                    if ((fileName != null) && fileName.equals(mLoadingFileName)) {
                        broadcastError();
                        mLoadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver class to handle messages broadcast by the updater service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // A download has been stored in its cache, forward the completion
                String fromUri = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    final String path = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PATH");
                    if (intent.getBooleanExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", false)) {
                        // Retrieve the intent to call for autoplay
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (final PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A uri is still pending here only when FileDownloaderReceiver did not settle
                    // it, which happens when it belonged to another cache and was not in the
                    // current map. Only then is the active count lowered here, so one download
                    // never lowers it twice.
                    if (isPending(fromUri)) {
                        if (mPendingDownloads != null) {
                            // Remove the pending request
                            mPendingDownloads.remove(fromUri);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        // Broadcast completion
                        broadcastDownloaded(fromUri, path);

                        mActiveDownloadCount--;
                        if (mActiveDownloadCount <= 0) {
                            mActiveDownloadCount = 0;
                            saveIfChanged();
                            // Remove the notification
                            stopForeground(true);
                        }
                    }
                    else {
                        // Broadcast completion
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // The update was cancelled
                String fromUri = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        if (mPendingDownloads != null) {
                            // Remove the pending request
                            mPendingDownloads.remove(fromUri);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        mActiveDownloadCount--;
                        if (mActiveDownloadCount <= 0) {
                            mActiveDownloadCount = 0;
                            saveIfChanged();
                            // Remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // There was a problem with the update
                String fromUri = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        if (mPendingDownloads != null) {
                            // Remove the pending request
                            mPendingDownloads.remove(fromUri);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        mActiveDownloadCount--;
                        if (mActiveDownloadCount <= 0) {
                            mActiveDownloadCount = 0;
                            saveIfChanged();
                            // Remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
