/*
 * Runs playlist jobs (load from a file, expand the current playlist from string-array resources,
 * save it) one intent at a time on the IntentService worker thread. Results and failures are
 * announced with local broadcasts. Every step records a PlaylistStatus both in memory and in
 * shared preferences, so the static isLoading/isSaving/isExpanding checks can read it from another
 * component. The static currentPlaylist is the hand-off between steps: a load sets it, an expand
 * reads and replaces it, and a save writes it out. A cancel intent is caught in onStartCommand on
 * the main thread and flags the running loader or builder.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio569794_PlaylistManager extends IntentService {

    // Prefix shared by the actions handled and the broadcasts sent by this service
    private static final String ACTION_PREFIX = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.";
    /**
     * Broadcast actions sent to local receivers; each one uses the same prefix as the request
     * actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Obtained in onCreate, so no broadcast can be sent before the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * The only assignment sets it to true, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status. setStatus also mirrors it to preferences, and the error
     * broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by load and save. onStartCommand and onDestroy reach into it to mark it cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private static final String EXTRA_PREFIX = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Static, so the playlist outlives each service instance and can be read through
     * getCurrentPlaylist without binding.
     */
    private static Playlist currentPlaylist;
    /**
     * Preference file that holds only the persisted status, under PREFERENCEKEY_STATUS.
     */
    private static final String PREFERENCE_FILE_NAME = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager";
    private static final String PREFERENCEKEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // one day
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Passes a max age of 0, which turns off the age check in loadPlaylist. The one-day default
     * applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(Context context, String filename){
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio569794_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * loads playlist file
     * @param filename the playlist file to load
     * @param maxAgeMillis if &gt; 0 then will fail to load if the file's age is negative or greater than maxAgeMillis
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null on stale, missing, failed or cancelled files; the caller tells these cases
        // apart by status.
        Playlist result = null;
        //try to load it from saved file
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 25 hours old, age is
                    // 90000000 > 86400000, so the status is STALE and nothing is read. A timestamp
                    // in the future gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent publishes the
                        // playlist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before the broader IOException so a missing file gets its own NOT_FOUND
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * @return the prefix of the actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Every state change goes through here so memory and preferences agree. Set it before any
     * broadcast that carries status.name().
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCEKEY_STATUS, status);
    }

    /**
     * helper method to communicate to all interested parties that a playlist has been saved
     * @param filename the filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * helper method to communicate to all interested parties that something went wrong.
     * @param filename if appropriate can contain filename involved in operation
     * @param playlistId id of the playlist involved if appropriate
     */
    private void broadcastError(String filename, String playlistId){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status already set by the caller, so callers must call setStatus before this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio569794_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written. valueOf throws if the stored string matches
     * no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        if (prefs != null){
            if (prefs.contains(PREFERENCEKEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFERENCEKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast that carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader. Because status is SAVING, a cancel or onDestroy will not
            // flag this writer.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null){
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    static boolean isExpanding(ContextWrapper ctx){
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving also counts it, because an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper ctx){
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx){
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio569794_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Audio569794_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write that is under way is left to finish. Any other read or write in progress is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // A builder that is pending or running is cancelled so it does not keep working after the
        // service goes away.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is missing; createLoadIntent always
                // sets 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if it returned a playlist.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null){
                        // Not loaded without an error. EXTRA_STATUS tells receivers the reason
                        // left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null){
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding reads currentPlaylist, so it needs an earlier load or
                // setCurrentPlaylist. Without one it ends with ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist playlist = currentPlaylist;
                String playlistId = "";
                if (playlist != null){
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save flag is read. savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)){
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before the work starts ends the expand here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null){
                            // The builder starts from the current playlist's id and title. The
                            // lines below copy the remaining metadata so the expanded playlist
                            // keeps them.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null){
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.homepage = playlist.homepage;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                // The four arrays are passed together to addTracks, which receives
                                // one array each for files, titles, descriptions and track types.
                                result = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before the result, so a builder cancelled mid-build reports
                    // CANCELLED_EXPANDING whatever build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null){
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // and before the optional save that writes it out.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the save finishes before the next
                            // queued intent runs.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so isSaving is true even when
                // savePlaylist fails its checks at once.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand, nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                // The loader is left alone during SAVING, matching onDestroy, so a save that is
                // under way is never cancelled.
                if (loader != null && status != PlaylistStatus.SAVING){
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancel checks on the loader
                // and builder.
                stopSelf();
            }
        }
        // Every intent, cancel included, goes to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
