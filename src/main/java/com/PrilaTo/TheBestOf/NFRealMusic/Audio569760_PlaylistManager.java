/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from string-array resources, and
 * SAVE writes the current playlist to a file. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flips volatile flags and cancels the live loader or expander that the
 * worker thread later checks. Every status change goes through setStatus into SharedPreferences,
 * so the static getStatus and is... helpers can report progress to other components. Outcomes go
 * out as local broadcasts carrying filename, playlist id or status extras. A successful load or
 * expand replaces the static currentPlaylist, which EXPAND and SAVE then read.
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

/*
IntentService that loads, expands and saves playlists off the UI thread.
The currently selected playlist is kept in a static field of this class.
 */

public class Audio569760_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read on the main thread by onStartCommand and onDestroy;
	 * every change is also mirrored into preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	//Currently selected playlist, kept after loading or expanding
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the PlaylistFile of the latest load or save, so a cancel can reach the operation that
	 * is running.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL request; once true, later LOAD and EXPAND intents handled by this
	 * instance end as CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Audio569760_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio569760_PlaylistManager");
	}

	//Builds an intent that loads the given playlist file without an age limit.
	static Intent createLoadIntent(Context context, String searchPath) {
		Intent pmgrIntent = new Intent(action.LOAD, null, context, Audio569760_PlaylistManager.class);
		pmgrIntent.putExtra(extra.FILENAME, searchPath);
		// Zero turns off the freshness check in loadPlaylist; a LOAD intent without this extra
		// gets a one-day limit instead.
		pmgrIntent.putExtra(extra.MAX_AGE_MILLISECS, 0L);
		return pmgrIntent;
	}

	//Called by onHandleIntent to load the playlist using a PlaylistFile object.
	private Playlist loadPlaylist(String searchPath, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before opening, so the file age is measured from the start of
				// the load.
				long currentTime = System.currentTimeMillis();
				loader.open(Audio569760_PlaylistManager.this, searchPath);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				//A maxAgeMillis of 0 skips the freshness check; a negative age (clock set back) counts as stale.
				long fileAge = currentTime - loader.timestamp;
				// Example: with maxAgeMillis 86400000 and a file written 90000000 ms ago, fileAge
				// exceeds the limit and the load stops as STALE without reading.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.read(Audio569760_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent checks for
				// cancellation and before currentPlaylist is replaced.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status, so it works from any component without a running service; the
	 * stored text is always written with name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Action and broadcast strings begin with this prefix; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.";
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//Called by onHandleIntent to save the playlist using a PlaylistFile object.
	private void savePlaylist(Playlist playlist, String searchPath) {
		// A null playlist or a null or empty path is reported as ERROR_SAVING, with an error
		// broadcast.
		if (playlist == null || searchPath == null || "".equals(searchPath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(searchPath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces any earlier one, and because status is SAVING, a cancel or
			// onDestroy leaves this write running.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(Audio569760_PlaylistManager.this, searchPath);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(searchPath);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(searchPath, null);
				}
			}
		}
	}

	/**
	 * The field and the stored preference are always updated together, so the static status
	 * helpers see each transition.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent respIntent = new Intent();
		respIntent.setAction(broadcast.PLAYLIST_SAVED);
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra(extra.FILENAME, filename);
		broadcastManager.sendBroadcast(respIntent);
	}

	private void saveStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefs = sharedPrefs.edit();

			if (prefs != null) {
				prefs.putString(prefName, status.name());
				// commit writes synchronously, so a getStatus call made after this returns reads
				// the new value.
				prefs.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(broadcast.ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one set just before the call, which tells receivers the cause of
		// the error.
		errorIntent.putExtra(extra.STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(extra.FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(extra.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers use the stored status, not the field, so a value such as LOADING stays visible
	 * until the next setStatus.
	 */
	static boolean isExpanding(Context context) {
		return PlaylistStatus.EXPANDING.equals(getStatus(context));
	}

	static boolean isLoadingOrExpanding(Context context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isSavingOrExpanding(Context context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Reads and writes are cancelled on destroy except during a save, so a file being written
		// is not cut off; a running or pending expander is cancelled too.
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (action.LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				String searchPath = intent.getStringExtra(extra.FILENAME);
				Playlist loadedPlaylist = null;
				// Without the extra the limit is 86400000 ms, one day; createLoadIntent passes 0
				// to skip the check.
				long maxAgeMillis = intent.getLongExtra(extra.MAX_AGE_MILLISECS, 86400000L);
				if (searchPath == null || "".equals(searchPath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(searchPath, null);
					return;
				}
				loadedPlaylist = loadPlaylist(searchPath, maxAgeMillis);
				// Checked after the load returns, because a CANCEL may have arrived on the main
				// thread meanwhile; an expander left from an earlier EXPAND also counts if it was
				// cancelled.
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(searchPath, null);
					return;
				}
				if (loadedPlaylist != null) {
					Intent respIntent = new Intent();
					respIntent.setAction(broadcast.PLAYLIST_LOADED);
					respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only after a load that was neither
					// cancelled nor failed.
					currentPlaylist = loadedPlaylist;
					respIntent.putExtra(extra.FILENAME, searchPath);
					respIntent.putExtra(extra.PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(respIntent);
				} else {
					Intent respIntent = new Intent();
					respIntent.setAction(broadcast.PLAYLIST_NOT_LOADED);
					respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the cause here: STALE, NOT_FOUND or ERROR_LOADING.
					respIntent.putExtra(extra.STATUS, status.name());
					respIntent.putExtra(extra.FILENAME, searchPath);
					broadcastManager.sendBroadcast(respIntent);
				}
			} else if (action.EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// This local shadows the static field, which is why the assignment after a
				// successful expand uses the class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				String plid = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
				} else {
					plid = currentPlaylist.id;
					// All four ids must be set: a missing extra gives 0, and getStringArray throws
					// Resources.NotFoundException for it, which is not caught here.
					int filesResId = intent.getIntExtra(extra.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(extra.TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
					String searchPath = intent.getStringExtra(extra.FILENAME);
					// A null path still passes the empty check, so saving is attempted and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(searchPath) && intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);
					String newPlid = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the current id and title, and the fields
							// copied below keep author, description, homepage and image URL in the
							// expanded playlist.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrsResId);
								String[] types = res.getStringArray(typesResId);
								//adds the tracks built from files, titles, descriptions and types
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.homepage = currentPlaylist.homepage;
								expander.imageUrl = currentPlaylist.imageUrl;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled build is reported
					// as CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent respIntent = new Intent();
							respIntent.setAction(broadcast.PLAYLIST_EXPANDED);
							respIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio569760_PlaylistManager.currentPlaylist = expandedPlaylist;
							// The broadcast carries the id of the expanded playlist, which may
							// differ from plid.
							newPlid = expandedPlaylist.id;
							respIntent.putExtra(extra.PLAYLIST_ID, newPlid);
							broadcastManager.sendBroadcast(respIntent);
						}
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the broadcast, and its
							// statuses, SAVING then SAVED or ERROR_SAVING, replace EXPANDED.
							savePlaylist(expandedPlaylist, searchPath);
						}
					}
				}
			} else if (action.CANCEL.equals(intentAction)) {
				//Cancelling is handled in onStartCommand.
			} else if (action.SAVE.equals(intentAction)) {
				// Saves whatever currentPlaylist holds; if none was loaded, expanded or set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(extra.FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentAction;
		//A cancel request stops the running work and the service before the queued intents are handled.
		if (intent != null && ((intentAction = intent.getAction()) != null && action.CANCEL.equals(intentAction))) {
			cancelled = true;
			// A save in progress is not cancelled, the same rule as in onDestroy.
			if (loader != null && status != PlaylistStatus.SAVING) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Private constants, usable only inside the enclosing service class.
	 */
	static class action {
		private static final String LOAD = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.action.LOAD";
		private static final String SAVE = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.action.SAVE";
		private static final String CANCEL = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.action.CANCEL";
		private static final String EXPAND = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.action.EXPAND";
	}

	static class broadcast {
		private static final String PLAYLIST_LOADED = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private static final String PLAYLIST_NOT_LOADED = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private static final String PLAYLIST_SAVED = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_SAVED";
		private static final String ERROR = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.ERROR";
		/**
		 * Public so receivers outside this class can register for the expanded broadcast.
		 */
		public static final String PLAYLIST_EXPANDED = "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	}

	static class extra {
		private static final String FILENAME = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME";
		private static final String MAX_AGE_MILLISECS = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
		private static final String STATUS = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS";
		private static final String PLAYLIST_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * These keys are public so other classes can build EXPAND intents with resource ids and
		 * the save flag.
		 */
		public static final String FILES_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
}
