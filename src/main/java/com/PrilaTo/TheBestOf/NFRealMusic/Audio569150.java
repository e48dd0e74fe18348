/*
 * Plays a fixed list of audio tracks on one screen. It builds or loads the playlist, shows it in a
 * RecyclerView, and drives a bound AudioService with play, pause, stop, previous and next intents.
 * Playback is shown in a seek bar, time labels, a track title and shuffle and repeat indicators.
 * Loading and expanding the playlist run in Audio569150_PlaylistManager, which answers with local
 * broadcasts that replace the activity's playlist and pass it on to the service. onStart binds the
 * playback and cache services and registers four local receivers, and onStop unbinds and
 * unregisters them again. Long-pressing a track sets it as a ringtone, notification or alarm sound
 * through a permission chain, shares a description, manages cached downloads, or opens a
 * track-info dialog that background metadata tasks fill in.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as its own click listener for the control buttons, and as the adapter's item-click and
 * context-menu listener. The adapter is created in refreshList with this activity passed for each
 * listener role, so taps and long presses on rows come back to onTrackSelected and
 * onCreateTrackMenu.
 */
public class Audio569150 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this screen. isParentReachable asks it whether the
     * parent screen can be reached with the "material" argument.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Vertical scroll offset of the description in the track-info dialog. onSaveInstanceState
     * reads it from the live ScrollView, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache entries with the playlist. It starts each time the
     * cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private android.view.View trackInfoView;

    /**
     * These six strings are the contents of the track-info dialog. They are filled just before
     * showDialog(2) and saved in the instance state, so a recreated activity can rebuild the
     * dialog without fetching the metadata again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable, so after recreation onCreate knows a fetch was in progress, and
     * onPrepareDialog(3) starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The metadata task that is running. Cancelling dialog 3 or destroying the activity cancels
     * it, and completion clears it.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose metadata request failed. It is written from the task's error callback
     * and read on the UI thread, so it is declared volatile. isNewBadUrl compares against it to
     * skip a second request to the same URL.
     */
    volatile String lastBadUrl;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification. The first track is then
     * started once both a playlist and a bound service exist, unless a specific auto-play index
     * was given.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu checks it and expands the refresh action then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists,
     * and otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 should show its contents. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds the same playlist,
     * onServiceConnected replaces this reference with the service's object, so both work on one
     * instance.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appLabelId;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and playlist position remembered across the
     * asynchronous settings-screen and permission steps. -1 in either means nothing is pending.
     */
    private int pendingRingtoneType;
    private int pendingItemIndex;
    private PlayerType playerType;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives. This keeps onStart and
     * playTrack from binding twice, and lets onStop unbind a request that has not connected yet.
     */
    private boolean serviceBindRequested;
    private boolean ringtoneItemEnabled;
    private boolean notificationItemEnabled;
    private boolean alarmItemEnabled;
    private boolean shareItemEnabled;
    private boolean shareActionEnabled;
    /**
     * Visibility the blink timer applies on its next tick. It alternates each tick.
     */
    private boolean blinkVisible;
    /**
     * Created during construction, so runnables posted to it run on the thread that created the
     * activity. showTrackInfo and the dialog-removal paths rely on this to touch dialogs from task
     * callbacks.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index passed in the launch intent's "AutoPlayTrack" extra. It is read only when there
     * is no saved state, and is reset to -1 once used, so a rotation does not start the track
     * again.
     */
    private int autoPlayTrackIndex;
    private android.content.ServiceConnection playbackConnection;
    private android.content.ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressRunnable;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. Several checks compare it with the no_track string to
     * decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    {
        // The -1 values are sentinels for "not yet resolved" (app label id) and "nothing pending"
        // (ringtone type, item index, auto-play index, last rotation).
        this.appLabelId = -1;
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast =  null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBindRequested = this.serviceBound = false;
        this.ringtoneItemEnabled = true;
        this.notificationItemEnabled = true;
        this.alarmItemEnabled = true;
        this.shareItemEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
        this.playbackConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName service, IBinder binder) {
                // The binder carries a reference to the service object, not an IPC proxy, so the
                // activity calls the service's methods directly. get() can yield null, which the
                // checks below allow for.
                Audio569150.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio569150.this.serviceBound = true;
                // The controls are refreshed first, so the seek bar and buttons match the service
                // even when no playlist has loaded yet.
                Audio569150.this.updateControls();
                // A service that is already paused on this playlist makes the elapsed time blink
                // straight away, as the Paused broadcast would.
                if (Audio569150.this.audioService != null && Audio569150.this.isPlayingThisPlaylist() && Audio569150.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio569150.this.blinkTimer != null) {
                        Audio569150.this.blinkTimer.start();
                    }
                }
                if (Audio569150.this.playlist != null && Audio569150.this.audioService != null) {
                    Playlist servicePlaylist = Audio569150.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already plays this playlist, the activity adopts the
                        // service's instance and re-points the adapter at it. The current index,
                        // shuffle order and state the service has built up are then kept instead
                        // of being replaced by a fresh copy.
                        if (Audio569150.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio569150.this.playlist = servicePlaylist;
                            Audio569150.this.audioService.retryCount = 0;
                            // Retry count and pending start are cleared each time the playlist is
                            // handed over, so retries or a deferred start for an earlier list do
                            // not act on this one.
                            Audio569150.this.audioService.setPendingStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio569150.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // With an empty or missing service playlist, the service gets the
                        // activity's list, so later play intents index into the same items the
                        // screen shows.
                        Audio569150.this.audioService.setPlaylist(Audio569150.this.playlist);
                        Audio569150.this.audioService.retryCount = 0;
                        Audio569150.this.audioService.setPendingStart(false);
                    }
                    // Auto-play is used up here or in refreshList, whichever first runs with both
                    // a playlist and a service. As in refreshList, the track starts only when the
                    // service is stopped, or paused on a different playlist.
                    boolean idle = Audio569150.this.audioService.isStopped() || (Audio569150.this.audioService.isPaused()
                            && !Audio569150.this.playlist.isSamePlaylist(Audio569150.this.audioService.getPlaylist()));
                    if (Audio569150.this.autoPlayTrackIndex >= 0) {
                        if (idle) {
                            Audio569150.this.playTrack(Audio569150.this.autoPlayTrackIndex);
                        }
                        // The index is cleared whether or not a track was started. A later
                        // reconnection in the same activity therefore never replays it, even if
                        // the service was busy this time.
                        Audio569150.this.autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (idle) {
                            Audio569150.this.playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
                // Indicators are recomputed after the connection, because getShuffleMode and
                // getRepeatMode can fall back to the service when preferences are unavailable.
                Audio569150.this.updateShuffleIndicator(Audio569150.this.getShuffleMode());
                Audio569150.this.updateRepeatIndicator(Audio569150.this.getRepeatMode());
            }

            public final void onServiceDisconnected(ComponentName service) {
                Audio569150.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName service, IBinder binder) {
                // The cache service comes through the same kind of binder. Its field stays set
                // until onServiceDisconnected, even though onStop unbinds.
                Audio569150.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio569150.this.cacheServiceBound = true;
                // Makes the shared cache file current, then queues this screen's own cache file to
                // be merged into it and deleted.
                Audio569150.this.audioCacheService.selectCache("audio_cache.dat");
                Audio569150.this.audioCacheService.queueMergeAndDelete("Audio569150_cache.dat");
                // A new reconciling task runs on every connection. The task reads the activity's
                // fields from its background thread through the activity reference set before
                // execute.
                Audio569150.this.cacheTask = new CacheSyncTask();
                Audio569150.this.cacheTask.activity = Audio569150.this;
                Audio569150.this.cacheTask.execute();
            }

            public final void onServiceDisconnected(ComponentName service) {
                Audio569150.this.cacheServiceBound = false;
                // cacheApi is only ever cleared here.
                Audio569150.this.cacheApi = null;
            }
        };
        // Each tick flips the elapsed-time label between VISIBLE and INVISIBLE. INVISIBLE
        // keeps the label's space, so the layout does not jump. showCurrentTime stops the
        // blinking.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            public final void run() {
                if (Audio569150.this.timeCurrentView != null) {
                    Audio569150.this.timeCurrentView.setVisibility((Audio569150.this.blinkVisible ? View.VISIBLE : View.INVISIBLE));
                    Audio569150.this.blinkVisible = !Audio569150.this.blinkVisible;
                }
            }
        });
        // Polls the service position once a second and moves the seek bar and the elapsed time to
        // it. It reposts itself only while the service reports playing, so pause or stop ends the
        // loop on the next tick.
        this.progressRunnable = new Runnable() {
            public final void run() {
                if (Audio569150.this.audioService != null) {
                    if (Audio569150.this.seekBar != null) {
                        int position = Audio569150.this.audioService.getPosition();
                        // The service reports -1 when there is no position. That value is still
                        // passed to setProgress, but the label reads "0:00".
                        if (position != -1) {
                            Audio569150.this.seekBar.setProgress(position);
                            Audio569150.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Audio569150.this.seekBar.setProgress(position);
                            Audio569150.this.setCurrentTimeText("0:00");
                        }
                        if (Audio569150.this.audioService.isPlaying()) {
                            Audio569150.this.seekBar.postDelayed(Audio569150.this.progressRunnable, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition. With nothing stored it
     * scrolls to 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the list position in the activity's private preferences, together with the playlist's
     * playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, for example while the list is empty. That case is stored as 0,
            // so restoreListPosition never scrolls to -1.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);

                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.playbackState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously. The values are on disk before onPause returns.
                    e.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is passed
     * through as the largest acceptable age. The result arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.action.LOAD", null, this, Audio569150_PlaylistManager.class);
        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569150_playlist.json");
        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(i);
    }

    /**
     * The manager saves whatever playlist is in its static slot. This method fills that slot with
     * the activity's playlist before starting the SAVE action, and the order matters.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.action.SAVE", null, this, Audio569150_PlaylistManager.class);
        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569150_playlist.json");
        Audio569150_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(i);
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter on first use and re-pointing it
     * afterwards. It then restores the scroll position and, when the service is already bound,
     * uses up any pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created with the row layout and this activity as its listeners. Later
            // calls only swap the playlist, so listeners and scroll state survive reloads.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio569150));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(this.playlist);
            }
            // The stored position is restored after every swap, because replacing the playlist can
            // reset what the list shows.
            this.restoreListPosition();

            // Auto-play needs both a playlist and a service. When only one exists, nothing is used
            // up, and onServiceConnected tries again.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrackIndex >= 0) {
                    boolean onCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !onCurrent)) {
                        this.playTrack(autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    boolean onCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !onCurrent)) {
                        this.playTrack(0);
                    }
                } else return;

                // Reached only when one of the two auto-play branches ran. With no auto-play
                // requested, the method has already returned.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Modes live in a preference file named after AudioActivity rather than this class. Screens
     * using that same name would share shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored preference comes first, and with no stored key loadRepeatMode yields OFF. The
     * playlist, service and OFF fallbacks below therefore run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode: preferences first (SEQUENTIAL when unset), then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * constant name. The value must therefore be written with mode.name(), as setRepeatMode does.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            return mode;
        } else {
            return null;
        }
    }

    /**
     * Same storage contract as loadRepeatMode, under the "PLAYLIST_MODE" key, with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            return mode;
        } else {
            return null;
        }
    }

    /**
     * Many controls act only when the service's playlist is this screen's playlist. Otherwise
     * another screen's playback is active, and this screen shows itself as idle.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Assumes telephony when the manager is unavailable. Only PHONE_TYPE_NONE
     * counts as no telephony. This hides the ringtone menu entry and refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for the exact state string "mounted". Read-only media and every other state count
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so only later versions consult
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Resolves the cache file through the cache service. A null or empty file name, or an unbound
     * service, counts as absent without touching the file system.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * The type and index are stored before the dialog, because the answer arrives later in
     * onActivityResult. Positive opens the system screen and keeps them. Negative, any
     * other button, and cancel clear them.
     */
    private void requestWriteSettings(final int type, final int index) {
        // The two values are remembered before the dialog appears, because the answer comes back
        // later through onActivityResult with request code 50.
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the system settings screen open on this app's own
                        // write-settings toggle.
                        intent.setData(Uri.parse("package:com.PrilaTo.TheBestOf.NFRealMusic"));
                        Audio569150.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        Audio569150.this.pendingRingtoneType = -1;
                        Audio569150.this.pendingItemIndex = -1;
                        return;
                }

                Audio569150.this.pendingRingtoneType = -1;
                Audio569150.this.pendingItemIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio569150.this.pendingRingtoneType = -1;
                Audio569150.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Resolves the active and inactive control colours and applies them. customColor -1 means
     * "take the toolbar theme's text colour", and if that theme cannot be resolved activeColor
     * keeps its previous value.
     */
    private void applyThemeColors(int customColor) {
        if (customColor == -1) {
            int themeId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeStyle(this, themeId));
            }
        } else {
            this.activeColor = customColor;
        }

        // Inactive starts as a copy of active. The theme's accent then replaces it when the
        // toolbar theme resolves, and the active colour is passed as the accent lookup's fallback.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeStyle(this, themeId), this.activeColor);
        }

        // Play, pause, previous, next, title and both time labels get the active colour. Only the
        // shuffle and repeat indicators get the inactive one, and updateShuffleIndicator and
        // updateRepeatIndicator repaint those per mode.
        ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.activeColor);
        }

        TextView timeCurrentTextView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(this.activeColor);
        }

        ImageView prevImageView = (ImageView) this.findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) this.findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            repeatIndicatorImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(this.activeColor);
        }

    }

    /**
     * Records the text in statusText even when the view cannot be found yet. The status checks
     * elsewhere therefore see the latest title even before the layout has the view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The view reference is looked up lazily and cached. Callers may set text before onCreate has
     * found the view.
     */
    private void setCurrentTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }

    }

    /**
     * Stops the blink timer and forces the label visible. Without the second step the label could
     * stay INVISIBLE if blinking stopped on an off tick.
     */
    private void showCurrentTime() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The pause button shows only when the service is playing and the playlist is this one.
     * Exactly one of play and pause is visible, the other GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Passing true is not enough to show pause. When another playlist is playing, this screen
        // still shows play.
        boolean playing = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SEQUENTIAL resets the plain shuffle icon and tints it inactive. SHUFFLE keeps the current
     * drawable and tints it active. Any other value tints inactive and returns before the shared
     * tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int filterColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    filterColor = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * OFF and ALL_TRACKS both use the plain repeat icon and ONE_TRACK uses the repeat-one icon.
     * Only OFF is tinted with the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int filterColor;
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This primary-colour filter is replaced by the setColorFilter after the
                    // switch, so an ALL_TRACKS icon ends up tinted with the active colour in
                    // SRC_IN mode.
                    repeatImageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    filterColor = this.activeColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, repaints the
     * indicator, stores the mode name under "PLAYLIST_MODE" and shows the toast if a message is
     * given. Choosing SHUFFLE reshuffles the activity's list every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service's list is reshuffled only when hasSameOrder reports that its order differs
        // from the activity's freshly shuffled list. When the lists already agree, a second
        // shuffle is skipped.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean matched;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    matched = servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    matched = false;
                }

                if (!matched) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        // The preference is written even without a playlist or service, so the choice applies to
        // playlists loaded later through getShuffleMode.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Unlike setShuffleMode, the service's mode is set through its own setter rather than through
     * its playlist field. The mode is then stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Second step of the set-as-sound chain, reached once writing settings is allowed. If storage
     * permission is missing, it asks for it with the menu type (1, 2 or 3) as the request code,
     * which onRequestPermissionsResult switches on. If permission is granted, it maps the type to
     * a RingtoneManager constant and calls setAsSound right away.
     */
    private void requestSaveTrack(final int type, final int index) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the app's own explanation dialog comes
            // first, and only its positive button triggers the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationale = this.getString(R.string.file_save_permission_request);

                this.showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio569150.this.pendingRingtoneType = -1;
                                Audio569150.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType was set to type above, so this request code
                                // matches the one used in the direct branch below.
                                ActivityCompat.requestPermissions(Audio569150.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio569150.this.pendingRingtoneType);
                                break;
                            default:
                                Audio569150.this.pendingRingtoneType = -1;
                                Audio569150.this.pendingItemIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio569150.this.pendingRingtoneType = -1;
                        Audio569150.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        type);
            }
        } else {

            // Maps menu types to RingtoneManager types. For example, type 3 becomes
            // RingtoneManager.TYPE_ALARM, whose value is 4. Types outside 1 to 3 do nothing.
            int settingsType;
            switch (type) {
                case 1:
                    settingsType = RingtoneManager.TYPE_RINGTONE;
                    this.setAsSound(index, settingsType);
                    break;
                case 2:
                    settingsType = RingtoneManager.TYPE_NOTIFICATION;
                    this.setAsSound(index, settingsType);
                    break;
                case 3:
                    settingsType = RingtoneManager.TYPE_ALARM;
                    this.setAsSound(index, settingsType);
                    break;
                default:
                    break;
            }

            // The pending pair is cleared only on this direct path. The permission paths clear it
            // in onRequestPermissionsResult or in the dialog handlers.
            this.pendingRingtoneType = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Collapses the refresh action view, which ends the progress shown there, and cancels any
     * deferred request to show it.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * If the menu item does not exist yet, the request is deferred through startProgressWhenReady,
     * and onCreateOptionsMenu honours it.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A blank playlist
     * carrying this screen's id, modes and class name is published first, then the EXPAND action
     * gets the resource ids and the file name. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio569150_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio569150/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        // The manager's static current-playlist slot is what the expansion fills in, so it has to
        // hold the new builder's playlist before startService.
        Audio569150_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569150_track_files);
        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569150_track_titles);
        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569150_track_descriptions);
        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569150_track_types);
        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569150_playlist.json");
        // With this flag the manager also writes the expanded list to the playlist file.
        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);
        this.showRefreshAction();
    }

    /**
     * True for any non-null URL other than the last one that failed. A null URL is never treated
     * as new, so no metadata request is made for it.
     */
    private boolean isNewBadUrl(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Brings the whole control strip in line with the service. It looks the seek bar up again each
     * call, because onStop clears it. The playing branch shows duration, position, title and the
     * seek listener. Otherwise everything is reset to the "no track" state and the list is
     * redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title has
                    // been shown yet or the title is the no_track placeholder. Text from
                    // broadcasts, such as an error message, is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeString = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    this.setCurrentTimeText(timeString);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progress loop. The runnable stops reposting
                        // itself when playback ends.
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. User drags seek the service only
                // while it plays this playlist, but the elapsed label follows the thumb either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio569150.this.audioService != null) {
                            if (Audio569150.this.isPlayingThisPlaylist()) {
                                Audio569150.this.audioService.seekTo(progress);
                            }

                            Audio569150.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.showCurrentTime();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Makes index current in the activity's playlist, hands the list to the service and starts it
     * with a play intent carrying the index. The item is read through the adapter, so without an
     * adapter, an item or a service nothing starts.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setPendingStart(false);
            // The intent targets the service's own class and play action, so the index reaches the
            // running service instance.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updateControls look it up again. The
            // title check there then treats the title as unset and takes the service's now-playing
            // text.
            this.trackTitleView = null;
            // The play intent doubles as the bind intent when no binding exists or is pending.
            // Otherwise the controls are refreshed right away.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    // Hands the loaded playlist to the service, carrying over the current track and player state.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service has no playlist, the
        // new list is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list no longer matches the activity's but is the same
                // playlist as the new one, the service's current track is carried into the new
                // list. A service list for another playlist is left alone.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is still the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by URI. For example, an item moved from
                    // position 3 to 5 is found at 5.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The playback state is copied whenever the service had a playlist, even if the
                // index was not carried over.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // The retry count restarts for the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Final step of the set-as-sound chain, with soundType already a RingtoneManager constant. It
     * checks, in order: external storage, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. It then hands item, asset folder and type to SetRingtoneService.
     * Each failed check shows a long toast instead.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused. The toast names
                    // the sound type through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // On a device without telephony, only the ringtone type is refused.
                        // Notification and alarm sounds still go through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(i);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts the three RingtoneManager constants that setAsSound receives: TYPE_RINGTONE (1),
     * TYPE_NOTIFICATION (2) and TYPE_ALARM (4). Any other value, including 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * The same listener handles both buttons. Callers tell them apart by the which argument, and
     * the cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(permissionRequest).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the share text for a track. It uses the title plus a parenthesised list of whichever
     * of artist, album and year are non-empty, joined by ", ". For example, title "Intro", artist
     * "Band" and album "Live" give "Intro (Band, Live)". The result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title;
            if ((title = item.title) != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                desc = title;
                // Web-link items get their URI appended after a space, so "Intro" with URI U
                // becomes "Intro U".
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    desc = title + item.uri;
                }
            } else {
                String url;
                // Without a title the URI stands in. With neither, desc stays empty before
                // formatting.
                if ((url = item.uri) != null && url.length() > 0) {
                    title = item.uri;
                    desc = title;
                }
            }
        }

        desc = this.getString(R.string.listening_to, new Object[] { desc });
        return desc;
    }

    /**
     * Called from stream metadata callbacks. It clears the fetch state at once, then posts the
     * dialog swap so the dialogs change on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio569150.this.removeDialog(3);
                    String shoutcastInfo;
                    // Comparing against StreamMetadata.empty() by reference treats the shared
                    // empty instance, which onPrepareDialog passes for known-bad URLs, as no
                    // metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getDetails().length() > 0) {
                            Audio569150.this.trackInfoTitle = item.title + separator + separator + metadata.getDetails();
                        } else {
                            Audio569150.this.trackInfoTitle = item.title;
                        }

                        // An online value of 0 reads as offline, any other value as online.
                        shoutcastInfo = Audio569150.this.getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + Audio569150.this.getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.totalListeners)
                                + separator
                                + Audio569150.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator
                                + Audio569150.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator
                                + Audio569150.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio569150.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    Audio569150.this.trackInfoShoutcast = shoutcastInfo;
                    Audio569150.this.trackInfoArtist = "";
                    Audio569150.this.trackInfoAlbum = "";
                    Audio569150.this.trackInfoYear = "";
                    Audio569150.this.trackInfoDescription = item.description;
                    // Each new dialog starts at the top. Only a recreation restores a saved scroll
                    // offset.
                    Audio569150.this.trackInfoScrollY = 0;
                    Audio569150.this.showingTrackInfo = true;
                    Audio569150.this.showDialog(2);
                    Audio569150.this.isNewBadUrl(item.uri);
                }
            });
        }

    }

    /**
     * Negative positions are ignored. The adapter may report a row that is no longer in the list.
     */
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio569150");
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) and the item id is the row position.
     * onContextItemSelected decodes both.
     */
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The info entry is offered only when the row's item exists, because the header
                // title and the fetch both need it.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check
            // setAsSound makes.
            if (this.ringtoneItemEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationItemEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmItemEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareItemEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettings. Its result is
     * handled here and then also passed to super.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    // After settings access is granted, the chain resumes at requestSaveTrack with
                    // the remembered type and index, and that step may still ask for storage
                    // permission.
                    if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                        this.requestSaveTrack(this.pendingRingtoneType, this.pendingItemIndex);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingItemIndex = -1;
                }
                // fall through
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio569150_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control strip's buttons. Play, pause and stop need a bound service. Previous
     * and next send service actions when this playlist is playing, and otherwise just move the
     * highlighted track in the local list.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 without a playlist,
                    // and sends player type 0.
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", index);
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio569150");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing another playlist or none, previous only moves the
                // local current index and redraws the list. No audio starts.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes based on the effective mode, so a mode
                // stored in preferences is respected.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                }
            }
        }

    }

    /**
     * Decodes context-menu choices made by onCreateTrackMenu and by row menus that use the same
     * group scheme. The item id is the playlist position and the group id is the action. Unknown
     * groups go straight to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        boolean handled = false;
        // An item id of -1 carries no row, so handled stays false and super decides.
        if (itemIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneItemEnabled) {
                        // Ringtone, notification and alarm share one chain. When settings cannot
                        // be written, the app first asks for system-settings access through
                        // requestWriteSettings, and otherwise goes straight to the
                        // storage-permission step.
                        if (this.canWriteSettings()) {
                            this.requestSaveTrack(1, itemIndex);
                        } else {
                            this.requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationItemEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSaveTrack(2, itemIndex);
                        } else {
                            this.requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmItemEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSaveTrack(3, itemIndex);
                        } else {
                            this.requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareItemEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemIndex);
                            if (shareItem != null) {
                                String contentString = this.describeItem(shareItem);
                                // The share text falls back to "listening to" plus the app label
                                // when the item description comes out empty.
                                if (contentString.length() == 0) {
                                    contentString = this.getString(R.string.listening_to, new Object[] { AppInfo.getLabel(this, this.appLabelId) });
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", contentString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info is fetched by showing progress dialog 3, and onPrepareDialog starts
                // the metadata task for pendingItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if (track != null) {
                            this.pendingItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and plays it once cached. The play request travels as a
                // PendingIntent for AudioService that carries the index, the playlist id, the
                // manager prefix and the title, plus a nested PendingIntent that reloads the
                // playlist file first.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(itemIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodeGenerator. Without that, two downloads could end up
                            // sharing one PendingIntent.
                            int autoplayReqCode = RequestCodeGenerator.next();
                            Playlist downloadPlaylist = this.playlist;
                            String downloadTitle = downloadItem.title;
                            Intent autoplayIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", itemIndex);
                            autoplayIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null) {
                                autoplayIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }

                            autoplayIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_MANAGER_PREFIX", Audio569150_PlaylistManager.getPrefix());
                            if (downloadTitle != null && !downloadTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TITLE", downloadTitle);
                            }

                            Intent loadIntent = Audio569150_PlaylistManager.newLoadIntent(this, "Audio569150_playlist.json");
                            autoplayIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayReqCode, autoplayIntent, 0);
                            if (autoplayPendingIntent != null) {
                                // A bound cache service takes the download directly. Otherwise the
                                // same request is sent as a DOWNLOAD intent that carries the
                                // autoplay PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(downloadItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", downloadItem.uri);
                                    cacheIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    this.startService(cacheIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.track("Audio", "Play", "Audio569150");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay. Live streams and non-downloadable items are
                // skipped.
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            Intent i;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(track.uri);
                            } else {
                                i = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", track.uri);
                                i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", false);
                                this.startService(i);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups simply play the chosen row, as a tap on it does.
                case 14:
                case 15:
                    this.playTrack(itemIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio569150");
                    break;
                // Pause, stop and restart act only when the row is the current track of the
                // playlist the service is playing. Anywhere else the command would hit the wrong
                // track.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setPendingStart(false);
                        Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setPendingStart(false);
                        Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                    break;
                // Restart seeks the playing track to 0 and resets its cached size entry to 0. For
                // a row that is not current, only the size entry is reset. The list is redrawn
                // whenever either happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean list = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPendingStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemKey(itemIndex), 0);
                            }

                            list = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemKey(itemIndex), 0);
                            list = true;
                        }

                        if (list) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if (track != null) {
                            Intent i;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                i = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", track.uri);
                                this.startService(i);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the control strip and wires the buttons, then restores dialog and refresh state
     * from the bundle. It decides on auto-play, and it loads, expands or builds the playlist
     * unless the manager is already busy with it. Service binding waits for onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio569150_activity_title);
        // The music controls come from a ViewStub. If inflation yields nothing, the stub is hidden
        // so no empty space remains.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps its own id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorImageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageButton != null) {
            shuffleIndicatorImageButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorImageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageButton != null) {
            repeatIndicatorImageButton.setOnClickListener(this);
        }

        // The list view is expected in the layout, because it is used without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppInfo.getLabelId(this);
        }
        boolean gettingTrackInfo = false;
        boolean startPlaying = false;
        // A restored bundle brings back the track-info dialog contents, the refresh-progress flags
        // and the title, so a rotation shows the same state.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata fetch was under way. That forces the playlist
            // load below to pass a maximum age of 0.
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Auto-play settings come only from a fresh launch intent. A recreated activity gets
            // -1 and no pending auto-play, so rotating does not restart playback.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startPlaying = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification returns to existing playback instead of starting the
        // first track.
        this.autoPlayPending = savedInstanceState == null && !startPlaying;
        // While the manager is still loading or expanding, no new request is sent. Its broadcast
        // will deliver the playlist.
        if (!Audio569150_PlaylistManager.isLoadingOrExpanding(this)) {
            int trackTypesResId = R.array.Audio569150_track_types;
            this.playlistExpandable = Playlist.isExpandable(this, trackTypesResId, R.array.Audio569150_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. When the track-info dialog is
                // shown or being fetched, 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0L);
            } else {
                // A list that cannot be expanded is built in place from the four resource arrays,
                // with the stored modes, and bound immediately. The auto-play in refreshList then
                // waits for the service connection.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio569150/playlist_0";
                builder = builder.fromResources(this
                    , R.array.Audio569150_track_files
                    , R.array.Audio569150_track_titles
                    , R.array.Audio569150_track_descriptions
                    , R.array.Audio569150_track_types
                );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes the expandable flags here. After recreation they come
            // from the bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this
                    , R.array.Audio569150_track_types
                    , R.array.Audio569150_track_files
                );
            }

            // If an expansion is still running from before, the refresh progress is shown again.
            if (Audio569150_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // With STREAM_MUSIC the volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation and kept in lastRotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks for the theme's default colours. onToolbarSwatchReady may recolour later.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the "getting track info" progress dialog. Their
     * contents are filled or started in onPrepareDialog, because the system reuses created
     * dialogs.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio569150.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio569150.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes dialog 3, so
                // it is created anew next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio569150.this.infoTask != null) {
                            Audio569150.this.infoTask.cancel(true);
                            Audio569150.this.infoTask = null;
                            Audio569150.this.pendingItem = null;
                            Audio569150.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Shows or removes the share and refresh items according to the flags, keeps a reference to
     * the refresh item for later expand and collapse, and applies a deferred progress request.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh reference exists only while the item is kept. showRefreshAction and
        // hideRefreshAction then do nothing with it, apart from the deferred flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task and drops the service reference, so late callbacks find nothing to
     * act on.
     */
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // The blinking time would otherwise go on ticking on the destroyed activity's views.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle items change the mode but leave handled false, so super
     * also receives them. Repeat items count as handled only with a playlist.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The scroll position is saved before the expansion swaps the list, so refreshList can
            // restore it.
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.track("Audio", "Refresh", "Audio569150");
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.share) {
            // Share text comes from the service's now-playing text, with the URI added for web
            // links. Without a service track, it describes the playlist's current item, and with
            // neither it names the app.
            handled = true;
            String contentString = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    contentString = this.getString(R.string.listening_to, new Object[] { title });
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebLink()) {
                    if (contentString.length() > 0) {
                        contentString = contentString + " ";
                    }

                    contentString = contentString + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                // The service branch above runs whenever the service has a track, even on another
                // playlist, so this branch is reached only when it has none.
                contentString = this.describeItem(this.playlist.getCurrentItem());
            }

            if (contentString.length() == 0) {
                contentString = this.getString(R.string.listening_to, new Object[] { AppInfo.getLabel(this, this.appLabelId) });
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", contentString);
            this.startActivity(intent);
        } else if (id == R.id.stop) {
            handled = true;
            if (this.audioService != null) {
                Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(i);
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position and playlist state are saved on every pause, so a process kill keeps the
     * place.
     */
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored trackInfo strings, or starts the metadata fetch for dialog 3.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // When the flag is off, the dialog keeps whatever it showed before.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleString;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleString = this.trackInfoTitle;
                    } else {
                        titleString = this.getString(R.string.track_has_no_title);
                    }

                    titleTextView.setText(titleString);
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) has a heading, a
                // divider line and a text view. All three show when the value is non-empty and are
                // set to GONE otherwise, so empty sections leave no gap.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // Scrolling at once could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio569150.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the item stored by the context menu or restored from the
            // bundle. The callback that finishes removes this dialog and shows dialog 2.
            final AudioItem trackItem = this.pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Live streams use a stream-status request. A URL that failed last time is not
                    // retried, and the empty metadata shows only the title and description.
                    if (this.isNewBadUrl(trackItem.uri)) {
                        this.pendingItem = trackItem;
                        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.LoadListener() {
                            public final void onLoaded(StreamMetadata metadata) {
                                Audio569150.this.showTrackInfo(trackItem, metadata);
                            }

                            public final void onError(String url, int code) {
                                // Remembering the failing URL makes the next info request for it
                                // skip the network.
                                Audio569150.this.lastBadUrl = url;
                            }
                        });
                        this.infoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    } else {
                        this.showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                    return;
                }

                this.pendingItem = trackItem;
                // Non-stream items are read for tag details. A null result leaves artist, album
                // and year empty, and those sections are hidden.
                InfoCallback listener = new InfoCallback() {
                    public final void onTrackDetails(TrackDetails details) {
                        Audio569150.this.infoTask = null;
                        Audio569150.this.pendingItem = null;
                        Audio569150.this.removeDialog(3);
                        Audio569150.this.trackInfoTitle = trackItem.title;
                        Audio569150.this.trackInfoAlbum = details != null ? details.album : "";
                        Audio569150.this.trackInfoArtist = details != null ? details.artist : "";
                        Audio569150.this.trackInfoYear = details != null ? details.year : "";
                        Audio569150.this.trackInfoShoutcast = "";
                        Audio569150.this.trackInfoDescription = trackItem.description;
                        Audio569150.this.trackInfoScrollY = 0;
                        Audio569150.this.showingTrackInfo = true;
                        Audio569150.this.showDialog(2);
                    }
                };
                // Packaged assets are opened from the playlist's asset folder when one is set. For
                // example, folder "audio" with item "a.mp3" opens "audio/a.mp3".
                if (trackItem.isAsset()) {
                    AssetMetadataTask trackInfoTask = new AssetMetadataTask(listener);
                    this.infoTask = trackInfoTask;

                    try {
                        String fileName = trackItem.uri;
                        String relPath = this.playlist != null ? this.playlist.assetFolder : null;
                        if (relPath != null && !"".equals(relPath)) {
                            fileName = relPath + "/" + fileName;
                        }

                        AssetFileDescriptor fd = this.getAssets().openFd(fileName);
                        trackInfoTask.execute(new AssetFileDescriptor[] { fd });
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and the
                        // progress dialog removal is posted, so nothing waits on a task that never
                        // started.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                public final void run() {
                                    Audio569150.this.removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // Other items are read by URI.
                    MediaMetadataTask metadataTask = new MediaMetadataTask(listener);
                    this.infoTask = metadataTask;
                    metadataTask.execute(new String[] { trackItem.uri });
                }
            } else if (this.handler != null) {
                // Without an item, the dialog removes itself on the next loop.
                this.handler.post(new Runnable() {
                    public final void run() {
                        Audio569150.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Ticks the submenu entries that match the effective shuffle and repeat modes. The preference
     * value wins here, as it does in getShuffleMode and getRepeatMode.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem activeItem = subMenu.findItem(id);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem activeItem = subMenu.findItem(id);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types requestSaveTrack used. Each grant calls setAsSound
     * with the matching RingtoneManager constant, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, including codes passed to super.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On return to an expandable playlist, the list is refreshed according to what the manager
     * last did. After an expansion it is expanded again, and after a save the file is reloaded
     * with a one-day maximum age.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio569150_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(1 * 24 * 60 * 60 * 1000);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change. onPause clears the mark
     * again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything needed to rebuild the track-info dialog and the refresh state after
     * recreation. The pending item is stored only while a fetch is running.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // the last known value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services and registers the four local receivers that onStop
     * removes, then syncs the controls. Each step is guarded so a repeated onStart does not bind
     * or register twice.
     */
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent with player type 0 is only the bind intent. Playback is not started
        // through this binding.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent i = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
            this.bindService(i, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            // The flag comes from bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            this.cacheServiceBound = this.bindService(new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // The receivers are registered with the LocalBroadcastManager, so only broadcasts sent
        // inside this app reach them.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DELETED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes from whatever service reference is still held. A fresh connection refreshes
        // again in onServiceConnected.
        this.updateControls();
    }

    /**
     * Undoes onStart, saving an expandable playlist first unless the manager is already saving or
     * expanding it. Cached views are dropped, so the next updateControls finds them again.
     */
    public void onStop() {
        super.onStop();
        // The save comes before unbinding and unregistering, so the playlist slot still holds the
        // current list.
        if (this.playlistExpandable && !Audio569150_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind that was requested but has not yet connected is unbound too, because bindService
        // registered the connection.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these references makes updateControls and setTrackTitle look the views up again
        // after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * customColor -1 leaves the control strip's background alone. The adjusted colour, which may
     * also be -1, goes to applyThemeColors.
     */
    protected void onToolbarSwatchReady(int customColor, int adjustedColor) {
        if (customColor != -1) {
            this.toolbarColor = customColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(adjustedColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies the playlist manager's answers. A loaded or expanded list replaces the activity's
     * list and keeps the stored modes, is synced into the service and bound to the list. A missing
     * file triggers an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service receives the new list only
                // when it has no playlist or is on this same playlist. A service playing another
                // screen's list is left alone.
                updateService = !(Audio569150.this.audioService == null
                        || Audio569150.this.audioService.getPlaylist() != null
                        && !Audio569150.this.audioService.getPlaylist().isSamePlaylist(Audio569150.this.playlist));

                Playlist.RepeatMode repeatMode = Audio569150.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio569150.this.getShuffleMode();
                // The manager publishes its result in a static slot rather than in the broadcast,
                // and a null slot means nothing is applied.
                Playlist newPlaylist = Audio569150_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio569150.this.playlist = newPlaylist;
                    Audio569150.this.playlist.repeatMode = repeatMode;
                    Audio569150.this.playlist.shuffleMode = shuffleMode;
                    // Sync runs before the list is bound, so the service's current track is
                    // carried into the new list first and the list shows it.
                    Audio569150.this.syncWithServicePlaylist(Audio569150.this.playlist);
                    Audio569150.this.refreshList();
                    Audio569150.this.updateShuffleIndicator(Audio569150.this.getShuffleMode());
                    Audio569150.this.updateRepeatIndicator(Audio569150.this.getRepeatMode());
                    // A freshly loaded list is written back at once through the manager.
                    Audio569150.this.savePlaylist();
                    if (updateService) {
                        Audio569150.this.audioService.setPlaylist(Audio569150.this.playlist);
                        Audio569150.this.audioService.retryCount = 0;
                    }

                    Audio569150.this.updateControls();
                    // A paused service on this playlist makes the elapsed time blink again after
                    // the reload.
                    if (Audio569150.this.audioService != null && Audio569150.this.isPlayingThisPlaylist() && Audio569150.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio569150.this.blinkTimer != null) {
                            Audio569150.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be used, the list is rebuilt from resources.
                Audio569150.this.expandPlaylist();
            } else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that the list is not saved here (the
                // expansion was asked to save) and the refresh progress ends.
                updateService = !(Audio569150.this.audioService == null
                        || Audio569150.this.audioService.getPlaylist() != null
                        && !Audio569150.this.audioService.getPlaylist().isSamePlaylist(Audio569150.this.playlist));
                Playlist.RepeatMode repeatMode = Audio569150.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio569150.this.getShuffleMode();
                Playlist newPlaylist = Audio569150_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio569150.this.playlist = newPlaylist;
                    Audio569150.this.playlist.repeatMode = repeatMode;
                    Audio569150.this.playlist.shuffleMode = shuffleMode;
                    Audio569150.this.syncWithServicePlaylist(Audio569150.this.playlist);
                    Audio569150.this.refreshList();
                    Audio569150.this.updateShuffleIndicator(Audio569150.this.getShuffleMode());
                    Audio569150.this.updateRepeatIndicator(Audio569150.this.getRepeatMode());
                    if (updateService) {
                        Audio569150.this.audioService.setPlaylist(Audio569150.this.playlist);
                        Audio569150.this.audioService.retryCount = 0;
                    }
                }

                Audio569150.this.hideRefreshAction();
            } else if (!"com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.PrilaTo.TheBestOf.NFRealMusic.Audio569150.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING changes
                // anything, by ending the refresh progress.
                String statusString = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio569150.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the file system, the network and the
     * service's playback. It returns whether anything changed, so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio569150 activity;

        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread and reads the activity's fields through activity. The loops stop
         * early once the task is cancelled, which onStop does.
         */
        protected final Object doInBackground(Object[] params) {
            boolean anyChange = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Caching is allowed only while external storage is mounted, and new downloads
                // only on an unmetered connection.
                boolean allowCache = isExternalStorageMounted();
                boolean allowDownload = !ConnectivityUtils.isMetered();
                if (this.activity.audioService != null) {

                    boolean onCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Off the service's playlist, an empty item stands in as the current item, so
                    // no row is treated as playing.
                    AudioItem currentItem = onCurrent ? this.activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items that already have a cache entry are reconciled. Uncached
                            // items get no entry here.
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A cached entry loses its cached flag if caching is not allowed or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    if (!allowCache || !this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        anyChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gets the flag back when
                                    // its file exists and caching is allowed, and otherwise falls
                                    // back to NONE.
                                    if (allowCache && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    anyChange = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads are started only on unmetered connections, and
                                // never for live streams or non-downloadable items.
                                if (allowDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!onCurrent || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on any item that is not the
                                    // service's current item is outdated and becomes STOPPED.
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    anyChange = true;
                                }
                            }

                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if (onCurrent && isCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                    cacheService.setItemState(url, newState);
                                    anyChange = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    anyChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the cached-flag and file checks run. Playback
                    // states are left untouched.
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!allowCache || !this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        anyChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    anyChange = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return anyChange;
        }

        /**
         * The result is a Boolean because doInBackground returns the anyChange flag. A cancelled
         * task redraws nothing.
         */
        protected final void onPostExecute(Object result) {
            Boolean anyChange = (Boolean) result;
            if (!this.isCancelled() && anyChange && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Updates the controls from the service's local broadcasts. Everything is ignored unless the
     * service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio569150.this.isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = null;
                String stateName;
                if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.STATE");
                    intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // constant name.
                    state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Paused shows the play button and starts the blink, which keeps going
                        // until Playing, Preparing or Stopped calls showCurrentTime.
                        case Paused:
                            Audio569150.this.updatePlayPauseButtons(false);
                            if (Audio569150.this.blinkTimer != null) {
                                Audio569150.this.blinkTimer.start();
                            }
                            break;
                        // Playing runs the full control refresh, which also restarts the
                        // once-a-second progress loop.
                        case Playing:
                            Audio569150.this.updateControls();
                            Audio569150.this.updatePlayPauseButtons(true);
                            Audio569150.this.showCurrentTime();
                            break;
                        // Preparing already shows pause and zeroes the progress, so the controls
                        // look busy before the duration is known.
                        case Preparing:
                            if (Audio569150.this.audioService != null) {
                                Audio569150.this.setTrackTitle(Audio569150.this.audioService.getNowPlayingText());
                            }

                            Audio569150.this.updatePlayPauseButtons(true);
                            Audio569150.this.showCurrentTime();
                            if (Audio569150.this.seekBar != null) {
                                Audio569150.this.seekBar.setProgress(0);
                            }

                            Audio569150.this.setCurrentTimeText("0:00");
                            break;
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if (Audio569150.this.seekBar == null) {
                                Audio569150.this.seekBar = (SeekBar) Audio569150.this.findViewById(R.id.seekbar);
                            }

                            if (Audio569150.this.seekBar != null) {
                                Audio569150.this.seekBar.setProgress(0);
                            }

                            Audio569150.this.setCurrentTimeText("0:00");
                            Audio569150.this.updatePlayPauseButtons(false);
                            Audio569150.this.showCurrentTime();
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder.
                            if (Audio569150.this.statusText != null &&
                                    !Audio569150.this.statusText.equals(Audio569150.this.getString(R.string.no_track))) {
                                Audio569150.this.setTrackTitle("");
                            }
                    }

                    // Every state change redraws the list, because rows show per-track playback
                    // state.
                    RecyclerView.Adapter adapter = Audio569150.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio569150.this.seekBar != null) {
                        // A missing position extra reads as 0, which moves the bar and label to
                        // the start.
                        int seekPosition = intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.SEEK_POSITION", 0);
                        Audio569150.this.seekBar.setProgress(seekPosition);
                        Audio569150.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }

                } else {
                    String title;
                    if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        title = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.NOW_PLAYING_TEXT");
                        // An empty or missing now-playing text shows the no_track placeholder.
                        if (title != null && title.length() != 0) {
                            // Text arriving after the service has stopped is replaced with an
                            // empty title, unless the placeholder is showing, so a stale title
                            // does not reappear.
                            if (Audio569150.this.audioService != null && Audio569150.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                    Audio569150.this.statusText != null &&
                                    !Audio569150.this.statusText.equals(Audio569150.this.getString(R.string.no_track))) {
                                title = "";
                            }
                        } else {
                            title = Audio569150.this.getString(R.string.no_track);
                        }

                        Audio569150.this.setTrackTitle(title);
                    } else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR".equals(action)) {
                        // The error message replaces the title. A missing message leaves the title
                        // unchanged.
                        title = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.ERROR_MESSAGE");
                        if (title != null) {
                            Audio569150.this.setTrackTitle(title);
                        }
                    }

                }
            }
        }


    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
