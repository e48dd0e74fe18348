/*
 * An IntentService that loads, saves and expands a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the action: LOAD goes through loadPlaylist, SAVE through savePlaylist, and EXPAND builds a new
 * playlist from four string-array resources with a PlaylistBuilder and may then save it. Status
 * changes go through setStatus, which keeps the status in a field and commits it to private shared
 * preferences, where the static readStatus helpers read it. The loaded or expanded playlist is
 * held in a static field. CANCEL requests are acted on in onStartCommand on the main thread, which
 * flags the loader and builder that are in use.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.PrilaTo.TheBestOf.NFRealMusic.Playlist.PlaylistBuilder;
import com.PrilaTo.TheBestOf.NFRealMusic.Playlist.PlaylistFile;
import com.PrilaTo.TheBestOf.NFRealMusic.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio569829_PlaylistManager extends IntentService {


	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load and save so that the cancel paths reach the loader or writer currently
	 * in use.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives one service instance. A successful LOAD or EXPAND sets it,
	 * and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	// track cancel state from outside the service.
	private volatile boolean cancelled;



	/**
	 * The name passed to super names the worker thread. Status stays UNKNOWN until the first
	 * action sets it.
	 */
	public Audio569829_PlaylistManager() {
		super("Audio569829_PlaylistManager");

		this.status = PlaylistStatus.UNKNOWN;

	} // end of Audio569829_PlaylistManager (constructor)


	/**
	 * Action and broadcast names in this class begin with this prefix. Extra keys use a shorter
	 * prefix without "Audio569829".
	 */
	public static String getPrefix() {

		return "com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.";

	} // end of getPrefix ( )


	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	} // end of getCurrentPlaylist ( )


	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;

	} // end of setCurrentPlaylist ( )


	static Intent createLoadIntent(Context context, String filename) {

		// The MAX_AGE extra is 0, which turns off the age check in loadPlaylist because that check
		// only runs when the limit is above 0. Any existing file is therefore read.
		Intent result = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.action.LOAD", null, context, Audio569829_PlaylistManager.class);
		result.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;

	} // end of createLoadIntent ( )


	static PlaylistStatus readStatus(ContextWrapper context) {

		// returns the last known status of the playlist manager / builder.

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Uses the same preferences file and "STATUS" key that saveStatusPref writes. Enum.valueOf
		// throws IllegalArgumentException if the stored string names no constant.
		SharedPreferences prefs = context.getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;

	} // end of readStatus ( )


	static boolean isExpanding(ContextWrapper context) {

		boolean result = false;

		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;

	} // end of isExpanding ( )


	static boolean isLoading(ContextWrapper context) {

		boolean result = false;

		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, and isSaving counts it too. During an expand,
		// isLoading, isSaving and isExpanding all return true.
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}

		return result;

	} // end of isLoading ( )


	static boolean isSaving(ContextWrapper context) {

		boolean result = false;

		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}

		return result;

	} // end of isSaving ( )


	@Override
	public void onCreate() {

		super.onCreate();

		// Every broadcast helper uses this manager. The framework calls onCreate before it
		// delivers any intent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	} // end of onCreate ( )


	@Override
	public void onDestroy( ) {

		// cancel the running playlist file loader

		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isReading( )) || (playlistFile.isWriting( )))) {
			playlistFile.state = LoaderState.CANCELLED;
		}

		// cancel the running playlist builder

		if ((playlistBuilder != null) && ((playlistBuilder.isPending( )) || (playlistBuilder.isRunning( )))) {
			playlistBuilder.cancel( );
		}

		super.onDestroy();

	} // end of onDestroy ( )


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, so it takes effect while the worker is
			// still busy. The intent is still passed to super and queued, and onHandleIntent does
			// nothing with it. The flag is never cleared, so any later LOAD on this instance is
			// reported as CANCELLED_LOADING, and any later EXPAND as CANCELLED_EXPANDING.
			if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// cancel the playlist file loader

				if ((playlistFile != null) && (status != PlaylistStatus.SAVING)) {
					playlistFile.state = LoaderState.CANCELLED;
				}

				// cancel the playlist builder

				if (playlistBuilder != null) {
					playlistBuilder.cancel( );
				}

				// Called without a start id, so the service stops even if other intents are
				// queued.
				stopSelf( );
			}
		}

		return super.onStartCommand(intent, flags, startId);

	} // end of onStartCommand ( )


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away.
     */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		final String action = intent.getAction();

		Intent broadcast;

		if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.action.LOAD".equals(action)) {

			// set state

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms applies only when the extra is absent. A null or empty
			// filename fails right away with ERROR_LOADING.
			final long maxAgeMS = intent.getLongExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// load the playlist file.

			if ((filename == null) || ("".equals(filename))) { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return; }
			// loadPlaylist sets the status itself. It returns null when the file is cancelled,
			// failed, stale or missing.
			Playlist playlist = loadPlaylist(filename, maxAgeMS);

			// handle result

			if ((cancelled == true) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
				// Cancellation is checked first. A playlist that was read before the cancel is
				// thrown away and never stored in currentPlaylist.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				// Reached when loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING. That status
				// goes out with the broadcast.
				broadcast = new Intent();
				broadcast.setAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			} else if (playlist != null) {
				broadcast = new Intent();
				broadcast.setAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast is sent, and the broadcast carries
				// only its id. Receivers get the playlist itself through getCurrentPlaylist.
				currentPlaylist = playlist;
				broadcast.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", filename);
				broadcast.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}

		} else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.action.SAVE".equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever playlist is current. If that playlist is null, or the filename
			// is null or empty, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);

		} else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist playlistNotExpanded = currentPlaylist;
			if (playlistNotExpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistNotExpanded.id;
			// A missing extra leaves the id at 0, which is not a valid resource, so the
			// getStringArray call below throws Resources.NotFoundException.
			int filesResID = intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME");
			boolean autoSave = false;
			// A null filename passes this test because "".equals(null) is false. With autoSave on,
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				autoSave = intent.getBooleanExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			// expand the playlist

			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlistNotExpanded != null) {
				Resources res = this.getResources();
				if (res != null) {
					// The expanded playlist keeps the current playlist's id, title, author,
					// homepage, image URL and description. Only the tracks come from the resource
					// arrays.
					this.playlistBuilder = new PlaylistBuilder(playlistNotExpanded.id, playlistNotExpanded.title);
					if (this.playlistBuilder != null) {
						String files[] = res.getStringArray(filesResID);
						String titles[] = res.getStringArray(titlesResID);
						String descriptions[] = res.getStringArray(descriptionsResID);
						String trackTypes[] = res.getStringArray(trackTypesResID);
						this.playlistBuilder.author = playlistNotExpanded.author;
						this.playlistBuilder.homepage = playlistNotExpanded.homepage;
						this.playlistBuilder.imageUrl = playlistNotExpanded.imageUrl;
						this.playlistBuilder.description = playlistNotExpanded.description;
						playlist = this.playlistBuilder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// handle result

			if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist before currentPlaylist is replaced and before
				// the EXPANDED broadcast goes out.
				AudioService.onPlaylistExpanded(playlist);

				broadcast = new Intent();
				broadcast.setAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcast);

				// The save runs on the same worker thread. The status moves from EXPANDED to
				// SAVING, then to SAVED or ERROR_SAVING, and any PLAYLIST_SAVED broadcast comes
				// after the EXPANDED one.
				if (autoSave == true) {
					savePlaylist(playlist, filename);
				}
			} else {
				// Reached when getResources or build yields null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}

	} // end of onHandleIntent ( )


	/**
	 * Opens the file and checks its age before reading it. For example, with a limit of 86400000
	 * and a file stamped 90000000 ms ago, fileAgeMS is greater than the limit, so the status
	 * becomes STALE and the method returns null. A timestamp in the future gives a negative age,
	 * which is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMS) {

		Playlist playlist = null;
		long now;
		long fileAgeMS;

		// Assigned to the field so that onStartCommand and onDestroy can cancel this loader while
		// open runs.
		if (null == (playlistFile = new PlaylistFile( ))) return null;

		try {
			// The time is taken before open, so time spent opening the file is not counted in the
			// file's age.
			now = System.currentTimeMillis();
			playlistFile.open(this, filename);
			// A cancelled load returns null and leaves the status as it was.
			if ((playlistFile.isCancelled( ) == true) || (playlistFile.hasFailed( ) == true)) {
				// playlist loading cancelled or failed
				if (playlistFile.hasFailed( ) == true) setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				fileAgeMS = now - playlistFile.timestamp;
				if ((maxFileAgeMS > 0) && ((fileAgeMS < 0) || (fileAgeMS > maxFileAgeMS))) {
					// file too old - will need to reload
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);

					// hand the loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass of IOException and would otherwise be unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;

	} // end of loadPlaylist ( )


	/**
	 * The inputs are validated before any file is touched. The result is reported with a
	 * PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// save the playlist file.

		setStatus(PlaylistStatus.SAVING);

		// Stored in the field so the cancel paths can see it. Both of them skip the loader while
		// the status is SAVING.
		playlistFile = new PlaylistFile(playlist);
		if (null == playlistFile) return;

		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	} // end of savePlaylist ( )


	/**
	 * The field is set before the preferences write, so a broadcast sent right after this call
	 * carries the new status.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// save the status of the playlist to shared prefs so we can read it from other components.

		saveStatusPref("STATUS", status);

	} // end of setStatus ( )


	private void saveStatusPref(String key, PlaylistStatus status) {

		SharedPreferences.Editor editor;

		SharedPreferences prefs = getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}

	} // end of saveStatusPref ( )


	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read at send time, so each caller sets the status before calling
		// this. Filename and playlist id are added only when they are non-null.
		broadcast.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { broadcast.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId != null) { broadcast.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		broadcastManager.sendBroadcast(broadcast);

	} // end of broadcastError ( )


	private void broadcastSaved(String filename) {

		Intent broadcast = new Intent();
		broadcast.setAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);

	} // end of broadcastSaved ( )

} // end of class Audio569829_PlaylistManager
