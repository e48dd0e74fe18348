/*
 * Runs playlist load, expand, save and cancel requests for other components as an IntentService,
 * so each request is handled in turn on one worker thread. Each step records a PlaylistStatus in
 * the status field and also in shared preferences, so the static queries here can read it from any
 * component. Results go out as local broadcasts. The static currentPlaylist is set by a successful
 * load or expand, and an expand request fails unless a current playlist already exists. A cancel
 * request is caught in onStartCommand on the main thread and sets flags that the worker thread
 * checks after its current step.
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

public class Audio569150_PlaylistManager extends IntentService {

    /**
     * Names the shared-preferences file that holds the status, and is the root of the action and
     * broadcast names.
     */
    private static final String PREFS_NAME =
            "com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";

    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Extra keys use their own prefix, not PREFIX, so senders and receivers must use these
     * constants rather than build the keys.
     */
    private static final String EXTRA_PREFIX =
            "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.";

    private static final String PLAYLIST_LOADED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String LOAD_ACTION = ACTION_PREFIX + "LOAD";
    private static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";

    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Key that setStatus writes the status name under and getStatus reads from.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Set in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The next four fields are volatile because the worker thread writes them in onHandleIntent
     * while the main thread reads them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf would throw on a string
     * that is not a constant name, but putStatus only stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPrefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null && playlistManagerPrefs.contains(STATUS_PREF)) {
            result = PlaylistStatus.valueOf(
                    playlistManagerPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Builds an explicit intent for this service with a load action and the file name.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent i = new Intent(LOAD_ACTION, null,
                context, Audio569150_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA, fileName);
        // A maximum age of 0 means the saved playlist never counts as stale.
        i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return i;
    }

    public Audio569150_PlaylistManager() {
        super("Audio569150_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an in-progress read or write as cancelled unless a save is under way, so
        // destroying the service does not cut a save short; the builder is cancelled only if it is
        // pending or running.
        if ((status != PlaylistStatus.SAVING) &&
                !(playlistFile == null || !(playlistFile.isReading() || playlistFile.isWriting()))) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (!(playlistBuilder == null || !(playlistBuilder.isPending() || playlistBuilder.isRunning()))) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final int INT_EXTRA_DEFAULTVALUE = 0;
            // Used when a load intent carries no max-age extra: 24*60*60*1000 = 86,400,000 ms, one
            // day.
            final long LONG_EXTRA_DEFAULTVALUE = 24*60*60*1000; // ms/day
            final boolean BOOLEAN_EXTRA_DEFAULTVALUE = false;

            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Status is set before the file name is checked, so an empty name goes from
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAgeMilliSecs =
                        intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, LONG_EXTRA_DEFAULTVALUE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    Playlist playlist = loadFile(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if loadFile returned a playlist.
                    if (cancelRequested ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null) {
                        // sendLoadedBroadcast also makes this playlist the current one.
                        sendLoadedBroadcast(playlist, PLAYLIST_LOADED_BROADCAST, filename);
                    }
                    else {
                        // The broadcast carries the status that loadFile left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        sendNotLoadedBroadcast(PLAYLIST_NOT_LOADED_BROADCAST, filename);
                    }
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so the rest of the expand works on one playlist
                // even if setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // All four resource ids default to 0 when the extra is missing, so callers must
                // supply each one.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, INT_EXTRA_DEFAULTVALUE);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, INT_EXTRA_DEFAULTVALUE);
                int descriptionsResId =
                        intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, INT_EXTRA_DEFAULTVALUE);
                int trackTypesResId =
                        intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, INT_EXTRA_DEFAULTVALUE);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saving is requested only when the flag is true and the name is not empty; a null
                // name passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                                        BOOLEAN_EXTRA_DEFAULTVALUE));
                // A cancel that arrived before the expand started stops it before any resources
                // are read.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                }
                else {
                    // Expand the playlist into a new one.
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // addTracks or build is running.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // New tracks come from the four string arrays; the author,
                            // description, image and homepage are copied from the current
                            // playlist.
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.author = playlist.author;
                            builder.description = playlist.description;
                            builder.imageUrl = playlist.imageUrl;
                            builder.homepage = playlist.homepage;

                            expandedPlaylist =
                                    builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled builder is reported as cancelled first; only then is a null result
                // treated as an error.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist becomes current through sendLoadedBroadcast below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        sendLoadedBroadcast(expandedPlaylist, PLAYLIST_EXPANDED_BROADCAST, null);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread, so the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever playlist is current; if there is none, savePlaylist sets
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still being handled; cancelRequested is never cleared, so later load
        // or expand requests in the same instance also report cancelled.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelRequested = true;
            // A file being saved is not cancelled, the same rule that onDestroy follows.
            if (playlistFile != null && status != PlaylistStatus.SAVING) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is cancelled, has failed, is stale, is missing or cannot be read,
     * leaving the reason in status. For example, with a max age of 86,400,000 ms and a file
     * stamped two days ago, the difference of 172,800,000 exceeds it, so the status is STALE; a
     * timestamp in the future gives a negative difference and also counts as stale, and a max age
     * of 0 never does.
     */
    private Playlist loadFile(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field so a cancel can mark it while open or read is running.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before opening, so the file's age does not include the time
                // spent opening it.
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    final long difference = now - playlistFile.timestamp;
                    boolean shouldLoadfromServer =
                            (maxAgeMilliSecs > 0 && (difference < 0 || difference > maxAgeMilliSecs));
                    if (shouldLoadfromServer) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only when a fresh file has been read.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends an error broadcast for a null playlist or an empty or null name; otherwise writes the
     * file and reports SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Keeps the status in memory for broadcasts and cancel checks, and in preferences for the
     * static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    /**
     * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist gets the
     * new playlist; a null playlist sends nothing.
     */
    private void sendLoadedBroadcast(Playlist playlist, String broadcastAction, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(broadcastAction);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            if (filename != null) {
                intent.putExtra(FILENAME_EXTRA, filename);
            }
            if (playlist != null) {
                intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            }
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name tells receivers why no playlist was loaded.
     */
    private void sendNotLoadedBroadcast(String broadcastAction, String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcastAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name and playlist id are added only when they are not null, and the current status
     * name is always included.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes the preferences synchronously, so the new status can be read before the
     * broadcast that follows is sent.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistManagerPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }
}
