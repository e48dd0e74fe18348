/*
 * Loads a playlist from a file, expands the loaded playlist with tracks from string-array
 * resources, and saves it, one queued intent at a time on the IntentService worker thread. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static readStatus helpers. Outcomes go out as local
 * broadcasts carrying filename, playlist id or status extras. The result of a load or expansion
 * sits in a static field that expand and save act on, so a load must come first, while cancel
 * intents are acted on in onStartCommand on the main thread.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio569815_PlaylistManager extends IntentService {
    /**
     * Returned by getPrefix.
     */
    private static final String PREFIX = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.";
    /**
     * onHandleIntent dispatches on these actions; CANCEL is acted on in onStartCommand instead,
     * and onHandleIntent ignores it.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered with this process's local
     * manager get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys omit the Audio569815 segment that the action and broadcast names carry; senders
     * and receivers must use these exact constants.
     */
    private static final String EXTRA_FILENAME = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent and never reset by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and later expand or save intents, even in a new
     * instance, still see it.
     */
    private static Playlist loadedPlaylist;
    /**
     * The current file reader or writer, reassigned for each load or save and kept so a cancel on
     * the main thread can reach it mid-operation.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio569815_PlaylistManager() {
        super("Audio569815_PlaylistManager");
    }

    /** Build intent that causes the service to load the playlist read from the specified file */
    static Intent buildLoadIntent(Context context, String filename) {
        // Explicit intent naming this service as its component.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio569815_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so any saved version is
        // read; without this extra the one-day default applies.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Stored in the field before open so a concurrent cancel can mark it cancelled while
        // reading.
        loader = new Playlist.PlaylistFile();
        if (loader == null) return null;

        try {
            // Taken before open, so the time spent opening does not count toward the age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // If open reports cancellation without failure, no status is set here and null returns
            // with status still LOADING; onHandleIntent's cancellation check then decides the
            // outcome.
            if (!loader.isCancelled() && !loader.hasFailed()) {
	            // Example: with a max age of one day (86,400,000 ms) and a file stamped 90,000,000
	            // ms before now, age exceeds the limit and STALE is set without reading; a
	            // timestamp in the future gives a negative age and is also stale.
	            long age = now - loader.timestamp;
		        if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) { // only reuse saved version if no older than X milliseconds
		            setStatus(PlaylistStatus.STALE);
		            return null;
		        }
		        else {
		            playlist = loader.read(this);
		            setStatus(PlaylistStatus.FRESH);
		            // Runs before onHandleIntent sends the loaded broadcast.
		            AudioService.onPlaylistLoaded(playlist);
		        }
		    }
            else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch(FileNotFoundException fnfe) {
            // Caught before IOException because it is a subclass; swapping the handlers would not
            // compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null for every outcome except FRESH; callers read status to learn why.
        return playlist;
    }

    /** Read PlaylistManager status from service's private SharedPreferences
     * @param contextWrapper Context wrapper of this or another activity
     * @return Current default status (if never set) or last status set 
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // File name and "STATUS" key must match those written by saveStatus and setStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Stored values come from saveStatus via name(), so valueOf maps them back to the same
            // constant.
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Get service name prefix.
     * @return Service name prefix*/
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code replace the playlist that later expand and save intents operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and falls through to the error
        // path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, neither onDestroy nor a cancel intent touches this writer,
            // so a write in progress runs to completion.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error status and broadcast below.
                return;
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on invalid input or an IOException; the error broadcast carries the filename,
        // which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both the field and the preferences so polling components see the same value this
     * instance uses.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is set in onCreate, so broadcasts must not be sent before it.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // broadcast that usually follows.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        // send local broadcast that error occurred
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status the caller set just before, which tells receivers which failure or
        // cancellation occurred.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so a status left by a run that stopped without a later
        // setStatus keeps being reported.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast helper is used.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only while reading or writing and never during SAVING, matching
        // the cancel path in onStartCommand.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting())
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents queue and are handled one after another.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; buildLoadIntent supplies 0
                // instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default 24 hours
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Also counts as cancelled when an expander left from an earlier expansion in
                    // this instance was cancelled.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                if (playlist != null) {
                    // send local broadcast that playlist is loaded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getLoadedPlaylist get this
                        // playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // send local broadcast that playlist wasn't loaded
                    Intent broadcastIntent = new Intent();
                    // Sent when loadPlaylist returns null without cancellation.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on the last loaded or expanded playlist, not on a file.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids must be supplied; the default 0 is not a valid
                    // resource id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building so a cancel that arrived earlier avoids reading
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes only id and title; the remaining attributes are
                            // copied below.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry the playlist's own attributes over into the expanded playlist
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.homepage = playlist.homepage;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during the build takes priority over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified before loadedPlaylist is replaced and before the expanded
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later save intent writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            // send local broadcast that playlist is expanded
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast, so receivers see it first and then a
                        // saved or error broadcast.
                        if (saveAfter) savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                else playlistId = null;
                // Reached only when nothing has been loaded, so the error broadcast carries status
                // but no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set here even when the input is invalid; savePlaylist then moves it to SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent would see a cancel only after
            // the running intent finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Same rule as onDestroy: a save in progress is not cancelled.
                if (loader != null && status != PlaylistStatus.SAVING) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The intent is still queued, including a cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
