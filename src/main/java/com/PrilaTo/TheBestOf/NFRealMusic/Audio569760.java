/*
 * Runs a music player screen: it builds or loads a playlist, shows it in a RecyclerView and
 * forwards play, pause, seek, shuffle and repeat commands to a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers, and onStop
 * unbinds and unregisters each of them. Playlist loads and expansions go to
 * Audio569760_PlaylistManager as service intents. Their results come back as broadcasts that swap
 * in the new playlist, sync it into the service and redraw the list. Track context menus lead to
 * setting a ringtone, notification or alarm sound behind write-settings and storage permission
 * checks, and also to sharing, cache actions and a track info dialog. Shuffle and repeat modes
 * persist in shared preferences, and the list scroll position persists in the activity's own
 * preferences.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio569760 extends AndromoActivity
        implements View.OnClickListener, com.PrilaTo.TheBestOf.NFRealMusic.PlaylistAdapter.ItemClickListener, com.PrilaTo.TheBestOf.NFRealMusic.PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    // Helper for finding parents of this activity
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Set by onToolbarSwatchReady when it reports a color other than -1, and applied there as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. refreshControls
     * and AudioServiceReceiver compare it with the no_track string to decide whether to overwrite
     * or clear the title. It is saved and restored under the StatusText bundle key.
     */
    private String statusText;
    /**
     * Taken from the binder in audioConnection and set to null in onDestroy. Binding is
     * asynchronous, so most commands check it for null before use.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, and unregistered and reset to null in
     * onStop, so there is at most one registration at a time. The other receiver fields follow the
     * same pattern.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService in onStart, is set true again when cacheConnection connects
     * and false when it disconnects or onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. When it is null, the cache menu actions fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task is started on each cache service connection and is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved from the scroll view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog, and showTrackInfo
     * resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the sections of the track info dialog. A null or empty one hides
     * its section, and all of them survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While non-null it is saved as GettingTrackInfo, so after
     * recreation onCreate uses a max age of 0 when it asks for the playlist.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared by differsFromLastHtml. When a live stream's URI equals it, onPrepareDialog
     * skips the metadata fetch and shows empty metadata. It is kept across recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager instead of being built straight
     * from resource arrays. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared after the
     * first chance to auto-play, in refreshAdapter or in the service connection, whichever is
     * reached with both playlist and service present.
     */
    private boolean autoPlayPending;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item found in onCreateOptionsMenu. It stays null when needRefresh is
     * false or the menu has not been created yet.
     */
    private MenuItem refreshItem;
    /**
     * True while an animation was requested before refreshItem existed. onCreateOptionsMenu
     * replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh action. It follows playlistExpandable in onCreate
     * and is saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled.
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    // Playlist
    private Playlist playlist;
    /**
     * Reset to null when the cache service disconnects.
     */
    private AudioCacheApi cacheLoadTask;
    // Cached views
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label, resolved once in onCreate and used for the share text
     * fallback. -1 means not resolved yet.
     */
    int appLabelId = -1;
    /**
     * Ringtone action 1, 2 or 3 waiting on a permission, or -1 when none. The same number is also
     * used as the permission request code, so onRequestPermissionsResult can map it back to a
     * RingtoneManager type.
     */
    private int pendingPermissionAction = -1;
    /**
     * Playlist index that goes with pendingPermissionAction, or -1. Both values are set and
     * cleared together.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Shared toast
    private Toast toast = null;
    /**
     * Initial value until applyToolbarTheme replaces it with the toolbar text color or a
     * caller-supplied color. Active controls and indicators are tinted with it.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for indicators in their off state. applyToolbarTheme starts it equal to primaryColor
     * and then takes the theme's accent color when the toolbar theme resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet. onStart skips binding
     * while it is set, and onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * These menu flags are all true here. Each one gates both adding its context or options item
     * and acting on it when selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick. It flips every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created as a field initializer together with the activity, and used to post dialog work from
     * showTrackInfo and onPrepareDialog onto its thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, read only when there is no saved state. It
     * is reset to -1 once it has been used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService instance on binding and reconciles the activity's playlist with
     * the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef holds the service, and audioService
            // is null-checked below before use.
            Audio569760.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio569760.this.serviceBound = true;
            // Controls are redrawn as soon as the service is known, before the playlists are
            // reconciled below.
            Audio569760.this.refreshControls();
            // A service paused on this playlist restarts the blinking time display that indicates
            // the pause.
            if (Audio569760.this.audioService != null && Audio569760.this.isPlayingThisPlaylist() && Audio569760.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio569760.this.blinkTimer != null) {
                    Audio569760.this.blinkTimer.start();
                }
            }
            // Reconciliation: a service with no playlist or an empty one takes the activity's
            // list. A service holding the same playlist keeps it, and the activity and adapter
            // switch to the service's instance so current index and state agree. A service on a
            // different list is left alone.
            if (Audio569760.this.playlist != null && Audio569760.this.audioService != null) {
                final Playlist playlist = Audio569760.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio569760.this.audioService.setPlaylist(Audio569760.this.playlist);
                    // Clearing the retry count and pending start gives the newly set playlist a
                    // clean start in the service.
                    Audio569760.this.audioService.retryCount = 0;
                    Audio569760.this.audioService.setPendingStart(false);
                } else if (Audio569760.this.playlist.isSamePlaylist(playlist)) {
                    // After this the activity and the service share one Playlist object, so later
                    // index changes made here are seen by the service.
                    Audio569760.this.playlist = playlist;
                    Audio569760.this.audioService.retryCount = 0;
                    Audio569760.this.audioService.setPendingStart(false);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio569760.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // A track index from the launch intent wins over the generic auto-play of track 0.
                // Both flags are cleared so auto-play fires only once. As in refreshAdapter, it
                // starts only when the service is stopped, or paused on another list.
                final boolean idle = Audio569760.this.audioService.isStopped() || (Audio569760.this.audioService.isPaused()
                        && !Audio569760.this.playlist.isSamePlaylist(Audio569760.this.audioService.getPlaylist()));
                if (Audio569760.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Audio569760.this.playTrack(Audio569760.this.autoPlayTrack);
                    }
                    Audio569760.this.autoPlayTrack = -1;
                    Audio569760.this.autoPlayPending = false;
                } else if (Audio569760.this.autoPlayPending) {
                    if (idle) {
                        Audio569760.this.playTrack(0);
                    }
                    Audio569760.this.autoPlayPending = false;
                }
            }
            // The icons reflect getShuffleMode and getRepeatMode, which read the saved preferences
            // first, so they show the saved modes rather than whatever the service reports.
            Audio569760.this.updateShuffleIcon(Audio569760.this.getShuffleMode());
            Audio569760.this.updateRepeatIcon(Audio569760.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Audio569760.this.serviceBound = false;
        }
    };

    /**
     * On connection, picks the shared cache file and starts a CacheSyncTask that matches item
     * cache states to the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio569760.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio569760.this.cacheBound = true;
            // Selects audio_cache.dat as the active cache, then queues Audio569760_cache.dat for
            // queueMergeAndDelete.
            Audio569760.this.cacheService.selectCache("audio_cache.dat");
            Audio569760.this.cacheService.queueMergeAndDelete("Audio569760_cache.dat");
            // The activity field is set before execute because doInBackground reads the playlist
            // and both services through it.
            Audio569760.this.cacheSyncTask = new CacheSyncTask();
            Audio569760.this.cacheSyncTask.activity = Audio569760.this;
            Audio569760.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Disconnection clears the flag so the next onStart binds again, and drops
            // cacheLoadTask.
            Audio569760.this.cacheBound = false;
            Audio569760.this.cacheLoadTask = null;
        }
    };

    // Timers
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Toggles the current-time view between VISIBLE and INVISIBLE. INVISIBLE keeps the
        // view's space, so the controls do not shift while it blinks.
        @Override
        public final void run() {
            // Null until setCurrentTimeText or refreshControls first looks up the view, and then a
            // tick does nothing.
            if (Audio569760.this.currentTimeView != null) {
                final TextView view = Audio569760.this.currentTimeView;
                int visibility;
                if (Audio569760.this.blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                // Flipping after applying makes successive ticks alternate VISIBLE and INVISIBLE.
                Audio569760.this.blinkVisible = !Audio569760.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the elapsed time label once a second while the service plays. It
     * is first posted by refreshControls.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio569760.this.audioService != null) {
                if (Audio569760.this.progressBar != null) {
                    final int position = Audio569760.this.audioService.getPosition();
                    // A position of -1 means the service has none to report. The bar is still
                    // given the value, and the label falls back to 0:00.
                    if (position != -1) {
                        Audio569760.this.progressBar.setProgress(position);
                        Audio569760.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio569760.this.progressBar.setProgress(position);
                        Audio569760.this.setCurrentTimeText("0:00");
                    }
                    // It reposts itself only while playing, so the loop ends by itself on pause or
                    // stop until refreshControls posts it again.
                    if (Audio569760.this.audioService.isPlaying()) {
                        Audio569760.this.progressBar.postDelayed(Audio569760.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as the listening_to string around a label. The label is the title with any
     * artist, album and year in parentheses, plus the URI for web links. For example, title Song,
     * artist A and year 1999 give Song (A, 1999). With no title the label is the URI, or empty.
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album and year is
                // non-empty, and the present parts are joined with a comma and a space.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                if (audioItem.isWebLink()) {
                    String string = title;
                    if (title.length() > 0) {
                        string = title + " ";
                    }
                    s = string + audioItem.uri;
                } else {
                    s = title;
                }
            } else {
                // With no title, a non-empty URI is used on its own, with no parentheses and no
                // metadata. Otherwise the label stays empty.
                String s2 = s;
                if (audioItem.uri != null) {
                    s2 = s;
                    if (audioItem.uri.length() > 0) {
                        s2 = audioItem.uri;
                    }
                }
                s = s2;
            }
        }
        // An empty label still goes through the format string, so the result is the listening_to
        // text with an empty argument.
        return this.getString(R.string.listening_to, new Object[]{s});
    }

    /**
     * Action 1, 2 or 3 comes from the ringtone, notification or alarm context menu group. The
     * action and track are stored first so the permission callbacks can finish the request later.
     * Without storage permission it either explains and then asks, or asks directly, and with
     * permission it applies the sound at once.
     */
    private void startSaveWithPermission(final int action, final int track) {
        this.pendingPermissionAction = action;
        this.pendingPermissionTrack = track;
        // Anything but PackageManager.PERMISSION_GRANTED means storage writes are not
        // yet allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the user
            // gets an explanation before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any button but BUTTON_POSITIVE, or
                            // cancelling the dialog, drops the pending request back to -1.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending action, which is why
                                // onRequestPermissionsResult handles cases 1 to 3.
                                ActivityCompat.requestPermissions(Audio569760.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio569760.this.pendingPermissionAction);
                                return;
                            default:
                                Audio569760.this.pendingPermissionAction = -1;
                                Audio569760.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio569760.this.pendingPermissionAction = -1;
                        Audio569760.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // No explanation is needed, so the system prompt opens at once. The action number
            // serves as the request code here too.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, action);
            return;
        }
        // Permission is already held, so the request runs now. Action 3 maps to TYPE_ALARM, the type
        // getTypeLabel labels as alarm sound.
        switch (action) {
            case 1:
                this.applyRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.applyRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.applyRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending pair is cleared only after an immediate apply. The branches that wait for a
        // result leave it set for the callbacks.
        this.pendingPermissionAction = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * maxAge is the MAX_AGE_MILLISECS extra, in milliseconds, for the stored playlist file.
     */
    private void loadPlaylistIfStale(final long maxAge) {
        final Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.action.LOAD", null, this, Audio569760_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569760_playlist.json");
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // startService returns at once, and nothing here waits for the result.
        this.startService(intent);
    }

    /**
     * Fills the track info fields from the item and optional stream metadata, then swaps the
     * progress dialog for the info dialog. Pending task and item are cleared first so a later
     * onPrepareDialog or recreation does not restart the fetch. The UI work is posted through
     * handler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing managed dialog 3 discards the progress dialog, so the next info
                    // request builds a new one.
                    Audio569760.this.removeDialog(3);
                    String trackInfoShoutcast = "";
                    // Metadata other than the shared empty instance adds its details under the
                    // title and builds the status section with one line per value: online state,
                    // current and total listeners, peak, maximum and bitrate.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (streamMetadata.getDetails().length() > 0) {
                            Audio569760.this.trackInfoTitle = audioItem.title + property + property + streamMetadata.getDetails();
                        } else {
                            Audio569760.this.trackInfoTitle = audioItem.title;
                        }
                        // online is tested against 0, so any non-zero value reads as online.
                        trackInfoShoutcast = Audio569760.this.getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio569760.this.getString(R.string.metadata_current_listeners, new Object[] { streamMetadata.currentListeners, streamMetadata.totalListeners }) + property + Audio569760.this.getString(R.string.metadata_peak_listeners, new Object[] { streamMetadata.peakListeners }) + property + Audio569760.this.getString(R.string.metadata_max_listeners, new Object[] { streamMetadata.maxListeners }) + property + Audio569760.this.getString(R.string.metadata_bitrate, new Object[] { streamMetadata.bitrate });
                    }
                    else {
                        Audio569760.this.trackInfoTitle = audioItem.title;
                    }
                    Audio569760.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those three sections whatever the item holds.
                    Audio569760.this.trackInfoArtist = "";
                    Audio569760.this.trackInfoAlbum = "";
                    Audio569760.this.trackInfoYear = "";
                    Audio569760.this.trackInfoDescription = audioItem.description;
                    Audio569760.this.trackInfoScrollY = 0;
                    Audio569760.this.showingTrackInfo = true;
                    // showDialog(2) reaches onPrepareDialog, which copies these fields into the
                    // dialog views.
                    Audio569760.this.showDialog(2);
                    Audio569760.this.differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, updates the
     * icon, stores the mode name under PLAYLIST_MODE and shows the message when one is given.
     * Callers pass null for no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles at once. Turning it off only changes the mode and
            // leaves the current order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the activity's list.
            // When both are one shared instance, this avoids shuffling it a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor. The other modes also reset the
     * drawable to the plain shuffle icon.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the icon, stores the name
     * under REPEAT_MODE and shows the message when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending tinted with primaryColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Both buttons get the same click listener, so callers tell them apart by the which argument.
     * Cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * isPlaying alone is not enough to show pause: the service must also be playing this playlist. The
     * hidden button is GONE, so the two buttons share one slot.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        int pauseVisibility = View.VISIBLE;
        // Stored as 1 or 0 and used as a flag by both branches below.
        final int showPause = (isPlaying && this.isPlayingThisPlaylist()) ? 1 : 0;
        if (this.playButton == null) {
            // The buttons are looked up lazily and cached, since the controls come from a ViewStub
            // inflated in onCreate.
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int playVisibility;
            if (showPause != 0) {
                playVisibility = View.GONE;
            }
            else {
                playVisibility = View.VISIBLE;
            }
            this.playButton.setVisibility(playVisibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                pauseVisibility = View.VISIBLE;
            }
            else {
                pauseVisibility = View.GONE;
            }
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file that
     * getItemPath maps it to exists. CacheSyncTask calls it on its worker thread.
     */
    private boolean isCachedOnDisk(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
    }

    /**
     * False for a null URI and for the URI stored in lastBadHtml, so onPrepareDialog fetches
     * stream metadata only for other URIs.
     */
    private boolean differsFromLastHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending action and track, then explains the need for the write-settings
     * permission. OK opens the system page for this package with request code 50, which
     * onActivityResult uses to resume the request. Other buttons and cancelling clear the pending
     * pair.
     */
    private void startWriteSettingsRequest(final int action, final int track) {
        this.pendingPermissionAction = action;
        this.pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the system settings page at this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.PrilaTo.TheBestOf.NFRealMusic"));
                        Audio569760.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio569760.this.pendingPermissionAction = -1;
                        Audio569760.this.pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio569760.this.pendingPermissionAction = -1;
                Audio569760.this.pendingPermissionTrack = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. Without a service playlist the new
        // one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the matches and isSamePlaylist comparisons below.
                Playlist.ensureInitialized();
                // When the service list does not match the activity's previous list, the new list
                // is handed over only if it is the same playlist as the service's. Any other list
                // is left in the service and the method returns.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its entry is still the item being played.
                    // Otherwise the current item is searched in the new list by item, then by URI.
                    // For example, with index -1 and the current item at position 5 of the new
                    // list, the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so the new list reports the same playing or paused state as
                // the list it replaces.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // The retry count is reset whenever a playlist is handed to the service, in line with
            // playTrack and onClick.
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing. A single Toast is created once and its text swapped, so
     * quick messages replace each other.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no custom color, so the primary color comes from the toolbar_theme text color and
     * keeps its previous value if that theme does not resolve. The inactive color then comes from
     * the theme's accent color, with primaryColor as the fallback, and both colors tint the
     * controls bar.
     */
    private void applyToolbarTheme(final int customColor) {
        if (customColor == -1) {
            final int themeId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeStyle(this, themeId));
            }
        }
        else {
            this.primaryColor = customColor;
        }
        // Starting inactiveColor from primaryColor gives indicators a defined tint even when no
        // toolbar theme is found.
        this.inactiveColor = this.primaryColor;
        final int themeId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeStyle(this, themeId), this.primaryColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * track is a playlist index and type a RingtoneManager type: ringtone, notification or alarm.
     * Streams are refused, and devices without phone service are refused the ringtone type only.
     */
    private void applyRingtone(final int track, final int type) {
        // External storage is checked before anything else, so an unmounted card gives the
        // no-storage message even for an invalid track.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range track gives a null item, which leads to the could-not-get-item
                // message below.
                if (this.playlist.isValidIndex(track)) {
                    item = this.playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeLabel(type) }), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work goes to SetRingtoneService with the item, the playlist's asset
                        // folder and the type. Its outcome is broadcast as RINGTONE_SET or ERROR
                        // to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeLabel(type) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total time view once and caches it. A missing view makes the call do nothing.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes the given index current, hands the playlist to the service and starts the service's
     * play action with TRACK_INDEX. The item comes from the adapter, so without an adapter or a
     * service nothing is started. The service is also bound if it is not bound yet.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // recyclerView is set in onCreate, so this must not run before onCreate.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setPendingStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", currentIndex);
            // startService comes before bindService, so the service is started and not only bound.
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // bindRequested is set so onStop unbinds even if the connection has not arrived. When
            // already bound, the controls are redrawn at once instead.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshControls();
            }
        }
    }

    /**
     * Looks up the current time view once and caches it. The blink timer and stopBlink use the
     * same cached view.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventKey() {
        // Returns audio_event: the lowercased Audio plus the _event suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are valid. Passing a menu action such as 3 throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        int labelId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    // Example: a type of 3 is neither TYPE_RINGTONE nor TYPE_NOTIFICATION and not
                    // TYPE_ALARM, so it ends here.
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return this.getString(labelId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(final String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * Asks the playlist manager to EXPAND the playlist from the resource arrays and save the
     * result. A freshly built playlist carrying the current modes and this class name is published
     * through setCurrentPlaylist before the intent is sent. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio569760_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio569760/playlist_1";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio569760_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569760_track_files);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569760_track_titles);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569760_track_descriptions);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569760_track_types);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569760_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager also writes Audio569760_playlist.json, the file
        // loadPlaylistIfStale reads.
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, restores the saved scroll
     * position, then gives auto-play one chance. It does nothing without a RecyclerView.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio569760));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The position is restored on every refresh, including after a playlist reload.
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on another
                // list. A service already playing this list is not restarted when the activity
                // reopens.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                    // starts. If the service is already playing this list, nothing restarts.
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared even when playback did not start, so a later refresh cannot start the
                // track after all.
                this.autoPlayTrack = -1;
            }
            else {
                // Returning early keeps autoPlayPending set, so the service connection can still
                // start track 0 later.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            }
            // Reached only with both playlist and service present, so auto-play is used up whether
            // or not a track started.
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed preference name, separate from the per-activity file used by getPreferences,
        // stores the shuffle and repeat modes.
        return this.getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, and the playlist, the service and OFF are fallbacks in that
     * order. loadRepeatPref already defaults a missing key to OFF, so the fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatPref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
     * SEQUENTIAL. A missing key already reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShufflePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, apart from getPrefs, and a
        // missing listIndex scrolls to position 0.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, along with the playback state and current index when a
     * playlist exists. -1 from the layout manager, when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition;
            if ((findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Used throughout as the test of whether the service is working on this screen's playlist.
        // It is false without a service, without a playlist, or when the service holds another
        // list.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean b = true;
        // Before API 23 writing system settings needs no runtime grant, so the method returns true
        // there.
        if (Build.VERSION.SDK_INT >= 23) {
            b = Settings.System.canWrite(this);
        }
        return b;
    }

    /**
     * A missing TelephonyManager is treated as having phone
     * service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // PHONE_TYPE_NONE marks a device without phone service, such as a Wi-Fi-only tablet.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // The literal is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage
        // counts as not mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * refreshAnimating so onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        boolean refreshAnimating = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            refreshAnimating = false;
        }
        this.refreshAnimating = refreshAnimating;
    }

    /**
     * Collapses the refresh action if it exists and always clears the pending flag, so a later
     * menu creation does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play or pause buttons with the service. While the
     * service plays this playlist and has a track, the bar's maximum is the duration and the
     * progress updater is posted if playing. Otherwise everything resets to 0:00 and the no_track
     * title.
     */
    void refreshControls() {
        this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when there is no cached view, no
                    // status text, or the placeholder text. A title already set by a broadcast is
                    // not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String text;
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        // TimeFormat.format turns the millisecond position into the label text. -1
                        // falls back to 0:00.
                        text = TimeFormat.format(position);
                    }
                    else {
                        this.progressBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    final int duration = this.audioService.getDuration();
                    String text2;
                    if (duration != -1) {
                        text2 = TimeFormat.format(duration);
                    }
                    else {
                        text2 = "0:00";
                    }
                    this.setTotalTimeText(text2);
                    // Posting while playing restarts the once-a-second loop that progressUpdater
                    // ends on pause.
                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.progressBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call, so only one listener is
                // ever attached.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // fromUser filters out the setProgress calls made here and by the updater,
                        // so only drags seek. A drag while another list plays moves only the
                        // label.
                        if (fromUser && Audio569760.this.audioService != null) {
                            if (Audio569760.this.isPlayingThisPlaylist()) {
                                Audio569760.this.audioService.seekTo(progress);
                            }
                            Audio569760.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // With no service, or a service on another list, the bar is disabled so the user
                // cannot drag it.
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // The rows are redrawn so none of them keeps showing a playing state.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the playlist through setCurrentPlaylist before sending SAVE, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.action.SAVE", null, this, Audio569760_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569760_playlist.json");
        Audio569760_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the timer and forces the time view VISIBLE, so it cannot stay hidden on an INVISIBLE
     * tick.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
        // Each play path records the same Audio / Play event for this screen.
        Analytics.track("Audio", "Play", "Audio569760");
    }

    /**
     * The group id encodes the action and the item id the track index, and onContextItemSelected
     * decodes both. The header uses the item title when there is one, and only then is the track
     * info entry (group 6) added. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            final AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, which matches the check in
            // applyRingtone.
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio569760_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the parent lookup to the shared NavigationHelper with the argument material.
        return Audio569760.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used by startWriteSettingsRequest. A grant resumes through
        // startSaveWithPermission, which may still ask for storage permission. A refusal clears
        // the pending pair.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both values must still be set. A dialog cancelled earlier has already reset them
                // to -1, and then nothing happens.
                if (this.pendingPermissionAction != -1 && this.pendingPermissionTrack != -1) {
                    this.startSaveWithPermission(this.pendingPermissionAction, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionAction = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop go to the service as started intents.
     * Prev and next go to the service only when it is playing this list, and otherwise just move
     * the local current index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The activity's playlist is handed over before playing, so Play after
                    // browsing another list switches the service to this one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        // With no playlist, track 0 is requested.
                        index = 0;
                    }
                    playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    Audio569760.getEventKey();
                    this.getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio569760");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Moving the index without a service only changes which row is current.
                    // Nothing starts playing.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter5 = this.recyclerView.getAdapter();
                    if (adapter5 != null) {
                        adapter5.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // The MANUAL advance mode is passed to advance, as for a user-initiated skip.
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter6 = this.recyclerView.getAdapter();
                    if (adapter6 != null) {
                        adapter6.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on, so a click always switches between
                // the two modes.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the context menu choice: the group id is the action and the item id the track index.
     * -1 and unknown groups go to super. Known groups return true even when a guard skipped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // Write-settings permission is checked first. Storage permission is then
                    // checked by startSaveWithPermission, either now or after returning from the
                    // settings page.
                    if (this.canWriteSettings()) {
                        this.startSaveWithPermission(1, itemId);
                        break;
                    }
                    this.startWriteSettingsRequest(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.startSaveWithPermission(2, itemId);
                        break;
                    }
                    this.startWriteSettingsRequest(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.startSaveWithPermission(3, itemId);
                        break;
                    }
                    this.startWriteSettingsRequest(3, itemId);
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        // getItem receives the menu item id as the track index. Null leads to the
                        // could-not-get-item message.
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.buildTrackLabel(item);
                            // The fallback uses the app label when the built text is empty.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getLabel(this, this.appLabelId) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to pick and start the fetch.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download then play: builds a play intent for AudioService with the track index,
            // playlist id, manager action prefix and title, plus a pending LOAD intent for the
            // playlist file. It then asks the cache to download the item and fire that play
            // PendingIntent. Live streams and items that are not downloadable are skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The two PendingIntents get separate codes from RequestCodeGenerator, so
                        // they are not matched to each other or to older ones with the same
                        // intent.
                        final int playRequestCode = RequestCodeGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_MANAGER_PREFIX", Audio569760_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio569760_PlaylistManager.createLoadIntent(this, "Audio569760_playlist.json");
                        // Flags 0 keep any existing PendingIntent with the same request code and
                        // intent as it is.
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Through the bound cache service when available. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same play intent.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio569760.getEventKey();
                            this.getActivityTitleForAnalytics();
                            Analytics.track("Audio", "Play", "Audio569760");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: AUTOPLAY is false and no play intent is attached. Live streams and
            // items that are not downloadable are skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            final Intent cacheIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                            break;
                        }
                        this.cacheService.requestDownload(item.uri);
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service. Without one the choice is silently
                // dropped.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track and record the play event.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio569760.getEventKey();
                this.getActivityTitleForAnalytics();
                Analytics.track("Audio", "Play", "Audio569760");
                break;
            }
            case 16: {
                // Pause is sent only when the chosen row is the current track of the list the
                // service holds, so pausing from another row does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setPendingStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setPendingStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restart: the current track on this list seeks to 0, and with a bound cache service
            // the item's stored size is set to 0 whether or not it is current. The adapter redraws
            // when either change happened.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                boolean changed;
                if (isCurrent) {
                    this.audioService.retryCount = 0;
                    this.audioService.setPendingStart(false);
                    this.audioService.seekTo(0);
                    changed = true;
                    if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemKey(itemId), 0);
                    }
                }
                else {
                    changed = false;
                    if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Deletes the item's cached file through the bound service, or with a DELETE
                // intent to AudioCacheService when it is not bound.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            final Intent cacheIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", item.uri);
                            this.startService(cacheIntent);
                            break;
                        }
                        this.cacheService.deleteCachedFile(item.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores the track info and menu state from the bundle, and
     * decides on auto-play. It then either asks the playlist manager for the playlist or builds it
     * straight from resource arrays. When the manager is already loading or expanding, its
     * broadcast is left to deliver the playlist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // hasTrackInfo and autoPlay are used as 0 or 1 flags.
        int hasTrackInfo = 0;
        int autoPlay = 0;
        this.setToolbarTitle(R.string.Audio569760_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // The controls come from a ViewStub, which is why the button fields are looked up
            // lazily elsewhere. A failed inflate hides the stub.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppInfo.getLabelId(this);
        }
        // The bundle keys here must match those written in onSaveInstanceState.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasTrackInfo = 1;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh launch, so a rotation does not
            // restart the track.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play needs a fresh launch that did not come from a notification. Opening from a
        // notification leaves the player as it is.
        if (bundle == null && !fromNotification) {
            autoPlay = 1;
        }
        this.autoPlayPending = (autoPlay != 0);
        if (!Audio569760_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio569760_track_types, R.array.Audio569760_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = 0L;
                // A max age of 0 makes any stored file count as stale when track info is on screen
                // or pending. Otherwise a file younger than 86400000 ms, one day, counts as fresh.
                if (!this.showingTrackInfo && hasTrackInfo == 0) {
                    maxAge = 86400000L;
                }
                this.loadPlaylistIfStale(maxAge);
            }
            else {
                // The playlist is not expandable, so it is built from the four resource arrays,
                // with the saved modes applied and shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio569760/playlist_1";
                final Playlist.PlaylistBuilder fromResources = playlistBuilder.fromResources(this, R.array.Audio569760_track_files, R.array.Audio569760_track_titles, R.array.Audio569760_track_descriptions, R.array.Audio569760_track_types);
                fromResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                fromResources.shuffleMode = this.getShuffleMode();
                fromResources.repeatMode = this.getRepeatMode();
                fromResources.className = this.getClass().getName();
                this.playlist = fromResources.build();
                this.refreshAdapter();
            }
        }
        else {
            // With no saved state the expandability flags are computed here. With saved state they
            // came from the bundle above.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio569760_track_types, R.array.Audio569760_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // A running expansion shows the refresh animation, and the PLAYLIST_EXPANDED or ERROR
            // broadcast stops it.
            if (Audio569760_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The window service is cast to WindowManager to read the current display rotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies a text color.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds managed dialog 2, the track info view, and dialog 3, the indeterminate progress
     * dialog shown while info is fetched. Their contents and the fetch itself are set up in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                        // recording the dialog as open.
                        Audio569760.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio569760.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and clears the pending item. Removing the
                        // dialog makes the next info request build a fresh one.
                        if (Audio569760.this.pendingTask != null) {
                            Audio569760.this.pendingTask.cancel(true);
                            Audio569760.this.pendingTask = null;
                            Audio569760.this.pendingItem = null;
                            Audio569760.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item shows as an always-visible action with the share icon, or is removed when
     * sharing is off. The refresh item is kept only when needRefresh is set, and a pending refresh
     * animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to AndromoActivity's three-argument onCreateOptionsMenu with
        // true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is placed again when the delayed ad load callback arrives.
        AdHelper.showAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled so its callback does not touch this destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        // Dropping audioService makes later callbacks see no service. Unbinding already happened
        // in onStop.
        this.audioService = null;
        // The blinking time would otherwise go on ticking on the destroyed activity's views.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and expands the playlist. Repeat
     * items need a playlist. Share builds text from the playing track or the local current item.
     * Shuffle items set the mode but leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // goto_current_track only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The position is saved first so refreshAdapter can scroll back to it after the
                // expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                Audio569760.getEventKey();
                this.getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio569760");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String label = "";
                // While the service has a track, its now-playing text is used unless empty or the
                // no_track placeholder, and a web link also appends the URI. Without a track, the
                // label is built from the local current item.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        label = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        String prefix = label;
                        if (label.length() > 0) {
                            prefix = label + " ";
                        }
                        label = prefix + currentItem.uri;
                    }
                }
                else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        label = this.buildTrackLabel(this.playlist.getCurrentItem());
                    }
                }
                // Example: with no track and no current index the label stays empty, and the text
                // becomes listening_to with the app label.
                String shareText = label;
                if (label.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getLabel(this, this.appLabelId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause, so returning to the screen scrolls back to the
        // same row.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 copies the stored track info into the view. Dialog 3 starts the right fetch for
     * pendingItem, whose results come back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, rule and text are shown or hidden together. GONE frees
            // the space of empty sections.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or null title is replaced by the track_has_no_title string, so the
                    // title line never shows blank.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll waits until the text is laid out. An immediate
                            // scrollTo could be lost before the view has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio569760.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Picks the fetch for the pending item. Streams get their server's status page as
            // stream metadata. Assets are read through an AssetFileDescriptor. Anything else
            // goes through MediaMetadataTask by URL.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the network fetch and goes
                    // straight to showTrackInfo with empty metadata.
                    if (this.differsFromLastHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataListener(this, pendingItem));
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                // One TrackInfoCallback serves both the asset fetch and the URL fetch below.
                final InfoCallback mediaMetadataHandler = new TrackInfoCallback(this, pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(mediaMetadataHandler);
                    this.pendingTask = assetMetadataTask;
                    try {
                        final String url = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.assetFolder : null;
                        // Example: asset folder audio and URI a.mp3 give audio/a.mp3. A null or
                        // empty folder uses the URI as the path.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowInfoRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                final MediaMetadataTask mediaMetadataTask = new MediaMetadataTask(mediaMetadataHandler);
                this.pendingTask = mediaMetadataTask;
                mediaMetadataTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // Reached with no pending item, for example when the dialog was restored after its
            // fetch had gone. The leftover progress dialog is removed and the info is reported
            // unavailable.
            if (this.handler != null) {
                this.handler.post(new UnableToastRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared. Repeat falls back to repeat_mode_off for OFF or any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem item = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu2 = menuItem.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item2 = subMenu2.findItem(repeatItemId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone actions from startSaveWithPermission. A grant applies
     * the sound to pendingPermissionTrack with the matching type. The pending pair is cleared for
     * every request code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionAction = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Only an expandable playlist is refreshed. The manager status EXPANDED triggers a new
     * expansion, and SAVED a load that reuses a file younger than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio569760_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change. onPause clears it
        // again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, menu flags and status text under the keys onCreate reads back.
     * The scroll offset is read from the dialog only while it is showing, and otherwise the last
     * stored value is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            // GettingTrackInfo is written only while a fetch is pending, so onCreate sees null
            // otherwise.
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService once per start and AudioCacheService when not bound, registers receivers
     * for service state, ringtone results, cache status and playlist manager results, then redraws
     * the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second onStart from binding again while the first connection is
        // still on its way.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.START", null, this, AudioService.class);
            // The START action with player type 0 goes with the bind request, so the service is
            // created with BIND_AUTO_CREATE.
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            this.cacheBound = this.bindService(new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this app process.
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters all four receivers. Cached views are
     * dropped so the next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio569760_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding while only bindRequested is set also covers a bind whose connection never
        // arrived.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.progressBar = null;
        // The refresh animation is collapsed and its pending flag cleared, so it does not restart
        // on the next menu creation.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means no swatch color, and then the controls keep their background. The text color is
        // still passed on, and applyToolbarTheme treats -1 there as use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by AndromoActivity to set the screen layout, which holds the recycler, the
        // controls stub and the ad container.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the saved modes, sync it into the service and redraw. NOT_LOADED starts an expansion,
     * and ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceFollows = true;
                // Evaluated before the playlist is replaced. The service follows when it has no
                // playlist or holds the same one as the old activity playlist, and is left alone
                // when it plays another.
                if (Audio569760.this.audioService == null || Audio569760.this.audioService.getPlaylist() != null && !Audio569760.this.audioService.getPlaylist().isSamePlaylist(Audio569760.this.playlist)) {
                    serviceFollows = false;
                }
                final Playlist.RepeatMode repeatMode = Audio569760.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio569760.this.getShuffleMode();
                final Playlist currentPlaylist = Audio569760_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio569760.this.playlist = currentPlaylist;
                    // Saved modes are read before the swap and applied to the new list, so a load
                    // keeps the user's shuffle and repeat choices.
                    Audio569760.this.playlist.repeatMode = repeatMode;
                    Audio569760.this.playlist.shuffleMode = shuffleMode;
                    Audio569760.this.syncServicePlaylist(Audio569760.this.playlist);
                    Audio569760.this.refreshAdapter();
                    Audio569760.this.updateShuffleIcon(Audio569760.this.getShuffleMode());
                    Audio569760.this.updateRepeatIcon(Audio569760.this.getRepeatMode());
                    // A loaded playlist is saved again straight away, which updates the stored
                    // file.
                    Audio569760.this.savePlaylist();
                    if (serviceFollows) {
                        Audio569760.this.audioService.setPlaylist(Audio569760.this.playlist);
                        Audio569760.this.audioService.retryCount = 0;
                    }
                    Audio569760.this.refreshControls();
                    // A service paused on this list restarts the blinking time display after the
                    // reload.
                    if (Audio569760.this.audioService != null && Audio569760.this.isPlayingThisPlaylist() && Audio569760.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio569760.this.blinkTimer != null) {
                        Audio569760.this.blinkTimer.start();
                    }
                }
                return;
            }
            if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is rebuilt by expansion. Its result
                // comes back here as PLAYLIST_EXPANDED.
                Audio569760.this.expandPlaylist();
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollows = true;
                if (Audio569760.this.audioService == null || Audio569760.this.audioService.getPlaylist() != null && !Audio569760.this.audioService.getPlaylist().isSamePlaylist(Audio569760.this.playlist)) {
                    serviceFollows = false;
                }
                final Playlist.RepeatMode repeatMode = Audio569760.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio569760.this.getShuffleMode();
                final Playlist currentPlaylist = Audio569760_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio569760.this.playlist = currentPlaylist;
                    Audio569760.this.playlist.repeatMode = repeatMode;
                    Audio569760.this.playlist.shuffleMode = shuffleMode;
                    Audio569760.this.syncServicePlaylist(Audio569760.this.playlist);
                    Audio569760.this.refreshAdapter();
                    Audio569760.this.updateShuffleIcon(Audio569760.this.getShuffleMode());
                    Audio569760.this.updateRepeatIcon(Audio569760.this.getRepeatMode());
                    if (serviceFollows) {
                        Audio569760.this.audioService.setPlaylist(Audio569760.this.playlist);
                        Audio569760.this.audioService.retryCount = 0;
                    }
                }
                // The animation stops even when the manager had no current playlist to adopt.
                Audio569760.this.stopRefreshAnimation();
            }
            else if (!"com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.PrilaTo.TheBestOf.NFRealMusic.Audio569760.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not one of its constants.
                    final PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra);
                    switch (valueOf) {
                        case ERROR_EXPANDING: {
                            Audio569760.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and ERROR
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts: state changes, seek position, now-playing
     * text and errors. All broadcasts are ignored unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio569760.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.STATE");
                intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with PlaybackState.valueOf, so it must be a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio569760.this.audioService != null) {
                            Audio569760.this.setTrackTitle(Audio569760.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time, so the
                        // controls look active before audio starts.
                        Audio569760.this.updatePlayPauseButtons(true);
                        Audio569760.this.stopBlink();
                        if (Audio569760.this.progressBar != null) {
                            Audio569760.this.progressBar.setProgress(0);
                        }
                        Audio569760.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio569760.this.progressBar == null) {
                            Audio569760.this.progressBar = (SeekBar) Audio569760.this.findViewById(R.id.seekbar);
                        }
                        if (Audio569760.this.progressBar != null) {
                            Audio569760.this.progressBar.setProgress(0);
                        }
                        Audio569760.this.setCurrentTimeText("0:00");
                        Audio569760.this.updatePlayPauseButtons(false);
                        Audio569760.this.stopBlink();
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (Audio569760.this.statusText != null && !Audio569760.this.statusText.equals(Audio569760.this.getString(R.string.no_track))) {
                            Audio569760.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing runs a full refreshControls, which sets the duration and
                        // restarts the progress updater.
                        Audio569760.this.refreshControls();
                        Audio569760.this.updatePlayPauseButtons(true);
                        Audio569760.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio569760.this.updatePlayPauseButtons(false);
                        // A pause starts the blink timer, and stopBlink in the other states ends
                        // it.
                        if (Audio569760.this.blinkTimer != null) {
                            Audio569760.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so the playing row's indicator matches
                // the new state.
                final RecyclerView.Adapter adapter = Audio569760.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio569760.this.progressBar != null) {
                    final int intExtra = intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.SEEK_POSITION", 0);
                    Audio569760.this.progressBar.setProgress(intExtra);
                    Audio569760.this.setCurrentTimeText(TimeFormat.format(intExtra));
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = Audio569760.this.getString(R.string.no_track);
                }
                else if (Audio569760.this.audioService != null && Audio569760.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio569760.this.statusText != null && !Audio569760.this.statusText.equals(Audio569760.this.getString(R.string.no_track))) {
                    s = "";
                }
                Audio569760.this.setTrackTitle(s);
            }
            else if (!"com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED".equals(action) && "com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through without action. Only an ERROR broadcast with a
                // message changes the title.
                final String errorMessage = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio569760.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute by cacheConnection. doInBackground reads the playlist and both
         * services through it on the worker thread.
         */
        Audio569760 activity;

        /**
         * Walks every playlist item that has a cache entry and repairs it. A pinned entry whose
         * file is gone loses its pin, and a DOWNLOADED one is pinned or reset to NONE depending on
         * the file. With a service bound, stale PLAYING and STREAMING states become STOPPED, and
         * the item being played gets its live state. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both checks are made once before the loop and hold for every item.
                final boolean mounted = isExternalStorageMounted();
                final boolean metered = ConnectivityUtils.isMetered();
                if (this.activity.audioService != null) {
                    final boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another list is playing, current is AudioItem.empty() instead of the
                    // service's item.
                    final AudioItem current = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    // The cancellation check on each pass lets onStop's cancel end the loop early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameAs = item.isSameAs(current);
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A pinned entry stays pinned only while storage is mounted with its
                                // file still on disk. Otherwise the pin is cleared.
                                if (cacheItem.cached) {
                                    if (!(mounted && this.activity.isCachedOnDisk(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mounted && this.activity.isCachedOnDisk(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the entry fetched before the updates
                                // above, not re-read after them.
                                final CacheItem.CacheState state = cacheItem.state;
                                // On a metered connection, a QUEUED item that can be downloaded is
                                // requested again, and live streams and items that cannot be
                                // downloaded are skipped.
                                if (metered && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !sameAs)) {
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while paused. In any other service state the item is
                            // skipped.
                            if (playingThis && sameAs) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only pins and DOWNLOADED states are repaired.
                    // Playback states are left as they are.
                    final int size2 = this.activity.playlist.size();
                    for (int j = 0; j < size2 && !this.isCancelled(); j++) {
                        final AudioItem item3 = this.activity.playlist.getItem(j);
                        if (item3 != null) {
                            final String url2 = item3.uri;
                            if (this.activity.cacheService.hasItem(url2)) {
                                final CacheItem cacheItem2 = this.activity.cacheService.getCacheItem(url2);
                                // A pin whose file is still on disk is kept and skips the change
                                // flag. Otherwise the pin is cleared.
                                if (cacheItem2.cached) {
                                    if (mounted && this.activity.isCachedOnDisk(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(url2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && this.activity.isCachedOnDisk(cacheItem2.fileName)) {
                                        this.activity.cacheService.setItemFlag(url2, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            // The list is redrawn only when the task was not cancelled and doInBackground reported
            // a change.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
