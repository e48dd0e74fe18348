/*
 * A background service that loads, expands and saves one playlist, handling each request intent in
 * turn on a worker thread and reporting each outcome as a local broadcast. The current playlist
 * lives in a static field shared with callers: a successful load or expand replaces it, and a save
 * writes whatever it holds at that moment. Progress is kept both in the volatile status field and
 * under the preference key "STATUS", so other components can query it through the static helpers
 * without binding. A cancel intent is intercepted in onStartCommand on the main thread, where it
 * sets a flag and cancels the active loader or builder, and the worker checks for that after its
 * current step.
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
public class Audio569805_PlaylistManager extends IntentService {
    public Audio569805_PlaylistManager(){
        super("Audio569805_PlaylistManager");
    }
    /**
     * Shared by every instance: set by setCurrentPlaylist, broadcastLoaded and broadcastExpanded,
     * and read when an expand or save intent is handled.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds a reader during a load and a writer during a save, which is why cancel and onDestroy
     * check for SAVING before marking it cancelled.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only ever set to true, so it stays set for the rest of this instance's life; load and expand
     * check it, save does not.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Serves as the prefix for actions and broadcasts and as the shared-preferences file name used
     * by getStatus and saveStatus.
     */
    private static final String PACKAGE_NAME = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager";
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
    private static final String FILENAME = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS";
    private static final String MAX_AGE_MILLISECS = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Returns the action and broadcast prefix with a trailing dot.
     */
    public static String getPrefix() { return PACKAGE_NAME + "."; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Returns UNKNOWN when the key was never written; Enum.valueOf throws if the stored text names
     * no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PACKAGE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // The literal key matches the one setStatus passes to saveStatus, not the STATUS
            // extra-name constant.
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so the broadcast
        // helpers can rely on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a read, or a write outside a save, is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Creates an intent for calling loadPlaylist() in this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio569805_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A value of 0 disables the age check in loadPlaylist, whereas an intent without this
        // extra falls back to one day.
        intent.putExtra(MAX_AGE_MILLISECS, 0L); // 0 = load from file if it exists
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                long maxAgeInMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L); // one day
                // With a null filename the error broadcast carries no FILENAME extra, since
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) { // nowhere to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                // playlistExpander may be left over from an earlier expand intent handled by this
                // same instance.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On null, the NOT_LOADED broadcast carries the status loadPlaylist set, such as
                // STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a snapshot so that a later setCurrentPlaylist call cannot change the
                // playlist partway through the expansion.
                final Playlist original = currentPlaylist;
                if (original == null) { // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                final String id = original.id;
                // The caller must supply all four string-array resource ids, since each one is
                // passed straight to getStringArray.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filenameForSaving = intent.getStringExtra(FILENAME);
                // A null filename passes this check, so the flag still comes from the extra;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filenameForSaving) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the original's id, title, author, homepage,
                        // description and image URL, and takes its tracks from the four resource
                        // arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(original.id, original.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);
                            Playlist.PlaylistBuilder expander = playlistExpander;
                            expander.author = original.author;
                            expander.homepage = original.homepage;
                            expander.description = original.description;
                            expander.imageUrl = original.imageUrl;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation during the build is detected only after build() returns.
                if (playlistExpander != null && playlistExpander.isCancelled()) { // was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // broadcastExpanded then replaces currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    // Saving follows the broadcast, so the status passes through SAVING to SAVED
                    // or ERROR_SAVING after EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filenameForSaving);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                // Saves whatever currentPlaylist holds when the intent is handled; if that is
                // null, the save fails with ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand() below
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Same guard as in onDestroy: a loader that is writing during a save is not marked
                // cancelled.
                if (playlistLoader != null && status != PlaylistStatus.SAVING) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass queues the intent, including a cancel intent, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted on every change, so getStatus in any component sees the latest
        // step.
        saveStatus("STATUS", status);
    }

    /**
     * Returns null on cancel, failure, a stale file, a missing file or an I/O error. The status
     * records which case occurred, except after a cancel, where it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before the file is opened, so the age is measured from the
                // start of the load.
                long now = System.currentTimeMillis();
                playlistLoader.open(Audio569805_PlaylistManager.this, filename);
                // If the loader was cancelled while opening, the playlist stays null.
                if (!playlistLoader.isCancelled()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return playlist;
                    }
                    // check the playlist's age
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.read(Audio569805_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH); // playlist now in memory
                    // AudioService is told before broadcastLoaded replaces currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) { // file not found on disk
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any reader left from an earlier load.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(Audio569805_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
            // the new playlist; LocalBroadcastManager delivers asynchronously on the main thread.
            currentPlaylist = playlist;
            intent.putExtra(FILENAME, filename);
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are optional extras, added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The parameter named status is the preference key, not a status value.
     */
    private void saveStatus(String status, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(status, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }
}
