package com.PrilaTo.TheBestOf.NFRealMusic;

import android.Manifest;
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

/**
 * The activity is its own click listener for the control bar and both listener types for
 * PlaylistAdapter; refreshAdapter passes "this" three times when it creates the adapter, so row
 * taps arrive in onTrackSelected and row menus in onCreateTrackMenu.
 */
public class Audio569794 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Cache file the cache service is switched to each time it connects; the per-activity file
     * "Audio569794_cache.dat" is only queued for merging into it.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Launch-intent extra naming a track to play; onCreate reads it only when there is no saved
     * state, so recreating the activity never replays it.
     */
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
    /**
     * Ids for the managed dialogs: GETTING_TRACK_INFO_DIALOG is a progress dialog whose
     * onPrepareDialog starts the metadata fetch, and TRACK_INFO_DIALOG shows the fetched fields.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * True only for a fresh launch that did not come from the playback notification; cleared the
     * first time autoplay is considered, in onServiceConnected or refreshAdapter, so it fires at
     * most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set to true when a configuration change retains a non-configuration instance and reset to
     * false in onPause.
     */
    private boolean retainedInstance;
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the refresh action belongs in the options menu; it follows the playlist being
     * expandable and is kept across recreation under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start that was asked for before the refresh item existed;
     * onCreateOptionsMenu replays it and stopRefreshSpin clears it.
     */
    private boolean refreshSpinning;
    int appLabelId = -1;
    protected RecyclerView recyclerView;
    /**
     * The activity's playlist; it can be replaced by the service's own object when both are the
     * same playlist, or by a new object from the playlist manager broadcasts.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * A ringtone-style request parked while the user passes the WRITE_SETTINGS screen or the
     * storage permission prompt; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for the plain controls and the accent tint for the shuffle and repeat indicators; both
     * are replaced in applyThemeColors once the theme is resolved.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindRequested is
     * true from the bindService call until onStop, so a bind still in flight is not requested
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so a bind the system refused is tried again on the
     * next onStart.
     */
    private boolean cacheBound;
    /**
     * The running cache reconciliation pass, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Switches for the context menu entries; onContextItemSelected checks the same flags again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Next visibility the blink runnable applies to the current-time label; it flips on each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Blinks the elapsed-time label while playback is paused by toggling it between visible and
     * invisible; started on the Paused state and stopped by stopBlinking, which leaves the label
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Last text put in the title view; kept even when the view is missing so it survives
     * recreation under "StatusText", and compared with the no_track string to decide whether a new
     * title may overwrite it.
     */
    private String statusText;
    /**
     * The inflated body of the track info dialog; onSaveInstanceState reads the scroll offset from
     * it and onPrepareDialog fills it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Fields shown by the track info dialog; setStreamTrackInfo fills them for streams,
     * onPrepareDialog turns them into rows, and each is saved and restored with the instance
     * state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched and the task doing it; a saved pendingTrack makes
     * onCreate treat the restart as restoring track info, and cancelling the progress dialog
     * cancels the task.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI by isNewHtml to decide whether stream metadata must be fetched
     * again; saved and restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    private AudioCacheApi trackTask;
    private boolean playlistExpandable;
    /**
     * Display rotation captured in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent waiting for both the playlist and the service to be
     * ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio569794_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the control bar and list, restores dialog and refresh state, then gets a playlist
     * either from resources or from the playlist manager service; playback waits for the service
     * connection started in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver of this activity is registered on this local manager, so only broadcasts
        // sent inside the app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio569794_activity_title);
        // The control bar is a ViewStub filled from R.layout.music_controls; with NO_ID as
        // inflated id the inflated view keeps the id from its own layout, and the stub is hidden
        // if inflation yields nothing.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility often; the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Each row has a fixed size, which lets the RecyclerView skip re-measuring itself when
        // only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks appLabelId as not yet set, so it is filled only once.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // Whether a track info dialog, shown or still loading, is coming back; it decides the
        // playlist load age further down.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress at recreation also counts as restoring track info, even
            // if the dialog flag was false.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen at once, before the service connects and sends
            // fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh menu state must be restored here because the options menu is created after
            // onCreate and reads these two flags.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        boolean notificationClicked = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a first launch honours the intent's track index; after recreation it is forced
            // to -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1) : -1;
            notificationClicked = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: launched from the launcher, savedInstanceState is null and fromNotification is
        // false, so autoplay is armed; tapping the notification or rotating leaves it false.
        autoPlayOnStart = savedInstanceState == null && !notificationClicked;
        // When the manager is not already loading, this call picks the source; while it is
        // loading, the result will come through PlaylistManagerReceiver instead.
        if (!Audio569794_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio569794_track_types, R.array.Audio569794_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a saved playlist up to 86400000 ms (one day) old is accepted; when a
                // track info dialog is shown or being restored the maximum age passed is 0.
                long timeout = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(timeout);
            } else {
                // A plain playlist is built straight from the four parallel resource arrays, with
                // the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio569794/playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio569794_track_files,
                        R.array.Audio569794_track_titles,
                        R.array.Audio569794_track_descriptions,
                        R.array.Audio569794_track_types);
                // The class name lets the playlist identify the activity it belongs to; the id is
                // the same one expandPlaylist uses, so both paths yield the same playlist for
                // isSamePlaylist.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getEffectiveShuffleMode();
                trackBuilder.repeatMode = getEffectiveRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // With saved state the expandable flags were already restored from the bundle, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio569794_track_types,
                        R.array.Audio569794_track_files);
            }
            // The options menu may not exist yet; startRefreshSpin then records the request in
            // refreshSpinning for onCreateOptionsMenu.
            if (Audio569794_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the menu, then removes the share or refresh items this screen does not use; refresh
     * is kept only when the playlist is expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the toolbar as an icon rather than into the overflow menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner start requested before the menu existed is replayed here now that
        // refreshMenuItem can be found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class version that takes the extra flag, rather
        // than the plain framework method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause keeps the scroll position and current track even if the process is
        // killed while stopped.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads back; the track info fields are saved even when no
     * dialog is shown, since a restored fetch needs them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an unfinished metadata fetch has a pending track; its presence makes onCreate skip
        // the normal one-day playlist age.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown, otherwise the
        // last saved trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read each time the activity becomes visible, so a changed preference applies without
        // recreating it.
        playbackSource = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // audioServiceConnection, and until then audioService stays null.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection starts the CacheSyncTask.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DELETED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Renders the control bar right away; before the service connects this takes the idle
        // branch and shows no track at 0:00.
        updateSeekBarUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back through the manager when the screen stops, unless
        // a save is already running.
        if (playlistExpandable && !Audio569794_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The pass reads the activity's fields from another thread, so it is cancelled before the
        // services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or one whose service disconnected, is released too. bindRequested is
        // reset together with serviceBound so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The views are looked up again on the next use; a null seekBar also stops progressUpdater
        // from rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // Cancels a metadata fetch so it does not call back into a destroyed activity, and drops
        // the service reference taken from the binder.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        // The blinking time would otherwise go on ticking on the destroyed activity's views.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen returns, the manager's last status decides the follow-up: an expanded
        // playlist is expanded again from resources, a saved one is loaded with the one-day
        // maximum age.
        if (playlistExpandable) {
            PlaylistStatus status;
            AdHelper.refresh();
            status = Audio569794_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Background pass that aligns the cache service's records for each playlist item with the
     * files on disk and, when the audio service is bound, with its current playback state; it
     * returns a Boolean telling whether anything changed, and onPostExecute then redraws the list.
     * The activity field must be set before execute, as cacheServiceConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio569794 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; a cancelled pass never redraws the list.
            Boolean didUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (didUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didUpdate = false;
            // Both services must be bound for the pass to do anything; otherwise it returns false.
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                // Both checks are read once per pass, so every item in one pass is judged against
                // the same answer.
                boolean cacheUsable = isExternalStorageMounted();
                boolean downloadOk = !ConnectivityUtils.isMetered();

                // With the audio service bound, the pass also moves play states between items;
                // without it only the file checks run.
                if (activity.audioService != null) {
                    boolean matchesPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current,
                    // so no item of this list counts as the playing one.
                    AudioItem currentItem = matchesPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    didUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrentTrack = item.isSameAs(currentItem);
                            // Items the cache service has no record for skip the file checks but
                            // can still get their play state set below.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An item flagged as cached whose file is gone, or whose storage
                                // is not mounted, loses the flag.
                                if (cacheItem.cached) {
                                    if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged becomes cached if its
                                    // file exists, else its state drops back to NONE; either way
                                    // the row changes.
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                                // The state read here is the one fetched before the fixes above,
                                // so a changed state is judged on its old value in this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are requested again only on an unmetered
                                // connection, and never for items that cannot be downloaded or are
                                // live streams.
                                if (downloadOk && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesPlayingPlaylist || !matchesCurrentTrack)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused, unchanged
                            // otherwise.
                            if (matchesPlayingPlaylist && matchesCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    didUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is checked, and each continue
                    // skips the didUpdate mark for an item that needed no change.
                    int count = activity.playlist.size();
                    didUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Example: cached flag set, storage mounted and file
                                        // present means nothing changes for this item; the same
                                        // item with its file deleted gets the flag cleared and
                                        // marks the pass as changed.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didUpdate = true;
                            }
                        }
                    }
                }
            }
            return didUpdate;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen: if the permission is now granted, the
        // parked ringtone request moves on to the storage permission step; otherwise it is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both parts must be set; requestWriteSettings sets them together and every cancel
                // path clears them together.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermissionResult(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.action.SAVE", null, this, Audio569794_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569794_playlist.json");
        Audio569794_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int navColor, int titleColor) {
        // -1 means no navigation colour was found, so the control bar keeps its background and
        // only the text tint is updated.
        if (navColor != -1) {
            toolbarColor = navColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Resolves normalColor and activeColor and tints every control with them; with -1 the text
     * colour of the toolbar theme is used, and if that theme cannot be resolved the previous
     * normalColor stays.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resid = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
            if (resid != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.getThemeStyle(this, resid));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }
        // activeColor starts equal to normalColor and is replaced by the theme's accent when the
        // toolbar theme resolves.
        activeColor = normalColor;

        int resid = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
        if (resid != 0) {
            activeColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeStyle(this, resid), normalColor);
        }

        // Play, pause, previous, next and both time labels use normalColor; only the shuffle and
        // repeat indicators get activeColor.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    /**
     * Starts the manager with LOAD; a saved playlist older than maxAgeMilliSecs is not used, and
     * the outcome comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.action.LOAD", null, this, Audio569794_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569794_playlist.json");
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Control bar clicks; play, pause and stop need the bound service and do nothing before it
     * connects.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always hands the activity's playlist to the service first, so pressing play
            // moves playback onto this list even if the service was playing another one.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is asked for track 0.
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio569794");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to the service;
                // otherwise only the selection in the activity's list moves and the rows are
                // redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows the matching
                // toast.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Toolbar and overflow actions; an action not handled here falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // Share text is built from the service's now-playing text, then from the selected
                // track, then from the app label, in that order.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder shown when nothing plays is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // For a web link the track URI is appended, separated by a space when there is
                    // already text.
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing: the selected track of this list is described instead, when an
                    // index is set.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Example: nothing plays and nothing is selected, so the text becomes listening_to
                // formatted with the app's label.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle menu items apply the mode without a toast; onPrepareOptionsMenu later
            // checks the matching item.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist and apply the mode without a toast.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, since expanding replaces the playlist and
                // refreshAdapter then scrolls back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio569794");
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Marks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // OFF and any unlisted mode check the "off" entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selected = sub.findItem(itemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * False without a cache service or for a null or empty name; the service turns the stored name
     * into the full path that is checked.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays: an empty shell carrying
     * id, modes and class name goes into the manager's static slot, the intent carries the four
     * array ids and the file name, and the spinner runs until PlaylistManagerReceiver gets
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio569794_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio569794/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.className = getClass().getName();
        // The shell is placed in the static slot before startService so the manager sees it when
        // the intent arrives.
        Audio569794_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569794_track_files);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569794_track_titles);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569794_track_descriptions);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569794_track_types);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569794_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // does not save again.
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * The saved preference decides the mode; the playlist, then the service, then SEQUENTIAL are
     * used only if readSavedShuffleMode returns null, which happens only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        // Example: nothing stored yet gives SEQUENTIAL from the preference default, even if the
        // service's playlist is shuffled.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as the shuffle lookup: stored preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Defaults to OFF when the key is absent; a stored string that is not a RepeatMode constant
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to the activity's playlist, redraws the indicator and
     * stores it under "REPEAT_MODE", the key readSavedRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getEffectiveRepeatMode reads the new
                // value.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Read under "PLAYLIST_MODE" with SEQUENTIAL as default; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, reshuffling when SHUFFLE is
     * chosen, then redraws the indicator and stores it under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the activity's list; turning it off only changes the
            // mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle;
                if (playlist != null) {
                    // The service's list is shuffled only when hasSameOrder reports a difference
                    // from the activity's list, or when there is no activity list.
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Named preferences file for the two modes, separate from the activity-private preferences
     * used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Despite the name, it checks only that the service holds this same playlist, not that it is
     * playing; false when either side is null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Scrolls to the "listIndex" stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * the activity-private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // Playback state and current track are written only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the progress action view on the refresh item if the menu exists; otherwise
     * refreshSpinning is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpin() {
        boolean canStart = refreshMenuItem != null;
        if (canStart) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = !canStart;
    }

    /**
     * Also clears a deferred start, so a menu created later does not spin.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Row tap; negative positions are ignored before playTrack is called.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio569794");
    }

    /**
     * Builds the per-track menu: the item id carries the track position and the group id the
     * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
     * decodes.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise a generic header is
                // used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when enabled and the device reports a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the position from the item id and the action from the group id; groups 1 to 4 are
     * the entries added in onCreateTrackMenu, groups 11 to 19 are handled in the nested switch,
     * and any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 carries no track position and goes straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            // Group 6 (track info) is handled in the else branch at the end.
            if (groupId != 6) {
                Intent intent = null;
                boolean updated = false;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Two permission gates in order: WRITE_SETTINGS first, then storage
                            // inside handleStoragePermissionResult; without the first, the request
                            // is parked and the user is sent to the system screen.
                            if (canWriteSettings()) {
                                handleStoragePermissionResult(REQUEST_CODE_SET_RINGTONE, position);
                            } else {
                                requestWriteSettings(REQUEST_CODE_SET_RINGTONE, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermissionResult(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                            } else {
                                requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermissionResult(REQUEST_CODE_SET_ALARM_SOUND, position);
                            } else {
                                requestWriteSettings(REQUEST_CODE_SET_ALARM_SOUND, position);
                            }
                        }
                        break;
                    case 4:
                        // Sharing one row builds the text with describeTrack for that row rather
                        // than for the playing track.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(position);
                                if (track != null) {
                                    String shareText = describeTrack(track);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        // Group 11 downloads a track and plays it when done: a PLAY intent for the
                        // audio service and a load intent for the playlist manager are wrapped in
                        // PendingIntents and given to the cache service.
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(position);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code;
                                        // PendingIntents whose intents differ only in extras would
                                        // otherwise resolve to the same one.
                                        int requestCode = RequestCodeGenerator.next();
                                        String title = track.title;
                                        Intent intentToAutoPlay = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.PLAY", null, this, AudioService.class);
                                        intentToAutoPlay.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", position);
                                        intentToAutoPlay.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            intentToAutoPlay.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        intentToAutoPlay.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_MANAGER_PREFIX", Audio569794_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            intentToAutoPlay.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TITLE", title);
                                        }
                                        // The load intent lets the playlist be reloaded from its
                                        // saved file when the download finishes.
                                        Intent loadIntent = Audio569794_PlaylistManager.createLoadIntent(this, "Audio569794_playlist.json");
                                        intentToAutoPlay.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intentToAutoPlay, 0);
                                        if (autoPlayIntent != null) {
                                            // With the cache service bound the call is direct;
                                            // otherwise a DOWNLOAD intent starts the service with
                                            // the same URI and autoplay intent.
                                            if (cacheService != null) {
                                                cacheService.download(track.uri, false, true, autoPlayIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", track.uri);
                                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                                startService(downloadIntent);
                                            }
                                            getEventName();
                                            getActivityTitleForAnalytics();
                                            Analytics.track("Audio", "Play", "Audio569794");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Group 12 downloads without autoplay, again directly or through an
                            // intent depending on whether the cache service is bound.
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(position);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (cacheService == null) {
                                            Intent downloadIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        } else {
                                            cacheService.requestDownload(track.uri);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Group 13 cancels a download and needs the bound cache service.
                                if (playlist != null && cacheService != null) {
                                    audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            case 14:
                            // Groups 14 and 15 both play the chosen track.
                            case 15:
                                playTrack(position);
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.track("Audio", "Play", "Audio569794");
                                break;
                            // Pause, stop and reset act only when the service plays this playlist
                            // and the row is its current track, and clear retries and any pending
                            // start first.
                            case 16:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.retryCount = 0;
                                        audioService.setPendingStart(false);
                                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(intent);
                                    }
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.retryCount = 0;
                                        audioService.setPendingStart(false);
                                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(intent);
                                    }
                                }
                                break;
                            // Group 18 seeks the current track to 0 and sets the stored size to 0;
                            // for another row only the size is set, and the list is redrawn when
                            // something changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.retryCount = 0;
                                        audioService.setPendingStart(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setItemSize(playlist.getItemKey(position), 0);
                                        }
                                        updated = true;
                                    } else if (cacheService != null) {
                                        // The cache key comes from getItemKey for this position.
                                        cacheService.setItemSize(playlist.getItemKey(position), 0);
                                        updated = true;
                                    }
                                    if (updated) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Group 19 deletes the cached file, directly or through a DELETE
                            // intent when the cache service is not bound.
                            case 19:
                                if (playlist != null) {
                                    audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", audioItem.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            // Unknown groups return at once so the base class can handle them.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else {
                // Stores the track and shows the progress dialog; onPrepareDialog then starts the
                // fetch for pendingTrack.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Parks the request, explains why, and on OK opens the system write-settings screen for this
     * package; onActivityResult resumes with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package: URI takes the user straight to this app's entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the parked request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * From API 23 writing system settings needs the user's grant checked here; on older versions
     * no runtime check applies and this reports true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Second gate before setting a sound: parks the request, asks for WRITE_EXTERNAL_STORAGE if
     * missing, and with it already granted sets the sound at once and clears the parked request.
     */
    private void handleStoragePermissionResult(int eventCode, int trackIndex) {
        pendingRequestCode = eventCode;
        pendingTrackIndex = trackIndex;
        // The request code passed to requestPermissions is the event code, so
        // onRequestPermissionsResult can map the answer back to the sound type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests an explanation, the confirm dialog comes first and OK asks
            // for the permission with the parked code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio569794.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        eventCode);
            }
        } else {
            // Example: REQUEST_CODE_SET_ALARM_SOUND (3) with track 5 calls setAsRingtone(5,
            // TYPE_ALARM).
            switch (eventCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps each of the three request codes to its sound type and applies it to the parked track
     * only when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after every answer, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; back or outside
     * tap goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Treated as having telephony when no TelephonyManager is returned; otherwise only
     * PHONE_TYPE_NONE means no phone radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager;
        manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Only the fully mounted state counts; read-only or missing storage fails.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks storage, playlist, index, live stream and phone radio in that order, showing a toast
     * for the first failure, then hands the item, asset folder and sound type to
     * SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // Out-of-range positions become null and show the "could not get item" toast.
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // The phone-radio check applies only to ringtones; notification and alarm
                    // sounds work without one.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String describeTrack(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveMeta = haveAlbum || haveArtist || haveYear;

                // Builds "title (album, artist, year)" with only the present parts; example: title
                // "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
                if (haveMeta) {
                    itemText = title + " (";
                    if (haveAlbum) {
                        itemText += album;
                        if (haveArtist) {
                            itemText += ", " + artist;
                        }
                        if (haveYear) {
                            itemText += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            itemText += artist;
                            if (haveYear) {
                                itemText += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                itemText += year;
                            }
                        }
                    }
                    itemText += ")";
                } else {
                    itemText = title;
                }

                // A web link adds its URI after a space.
                if (item.isWebLink()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                // Without a title the URI alone is used; with neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        // The result is always the listening_to string, so even a null item gives that format with
        // empty text.
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Class names of the screens that count as parents, read from a string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The layout the base class sets as content for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog whose
     * cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed instance so the next showDialog builds
                        // it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown: fills the info dialog from the trackInfo fields,
     * or starts the fetch for pendingTrack when the progress dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView tv;

        if (id == TRACK_INFO_DIALOG) {
            // Each optional section hides its heading, divider and text when its value is null or
            // empty, so a stream shows only title, stream status and description.
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through post, since
                        // scrollTo before layout has no content to scroll; it is reapplied only
                        // when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // No pending track means nothing to fetch, and an "unable" toast is posted instead.
            AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastHtml; otherwise
                    // the dialog is filled with empty metadata at once.
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        Audio569794_StreamMetadataListener listener = new Audio569794_StreamMetadataListener(this, track);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        pendingTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {
                    pendingTrack = track;
                    Audio569794_TrackInfoCallback listener = new Audio569794_TrackInfoCallback(this, track);
                    // Asset tracks are read from the APK through a file descriptor; other tracks
                    // are read from their URI.
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String uri = track.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            // Example: asset folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String path = (folder == null || "".equals(folder)) ? uri : folder + "/" + uri;
                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                // A missing asset clears the fetch state and posts a runnable for
                                // this track, so the user is not left with the spinner.
                                handler.post(new Audio569794_ShowInfoRunnable(this, track));
                            }
                        }
                    } else {
                        MediaMetadataTask task = new MediaMetadataTask(listener);
                        pendingTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio569794_UnableToastRunnable(this));
                }
            }
        }
    }

    /**
     * Called when a stream metadata fetch finishes; clears the fetch state, then on the handler's
     * looper removes the progress dialog, fills the fields, resets the scroll offset and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            // The handler is created with the activity, so dialog work posted from a task's
            // callback runs on the activity's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setStreamTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream: title plus the metadata details, and a status block of
     * online or offline, current and total listeners, peak, maximum and bitrate, each on its own
     * line.
     */
    private void setStreamTrackInfo(AudioItem track, StreamMetadata metadata) {
        String shoutcast;
        // The empty metadata object is recognised by identity, and then only the title and
        // description are shown.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: details "Live set" give the title, a blank line, then "Live set"; empty
            // details leave the title alone.
            trackInfoTitle = metadata.getDetails().length() > 0
                    ? track.title + separator + separator + metadata.getDetails()
                    : track.title;
            shoutcast = getString(
                    (metadata.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * False for null, and for the same string as lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Selects the track in the activity's list and asks the service to play that index; nothing
     * plays until the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so the index refers to the rows on screen; a missing
        // item skips playback.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPendingStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is looked up again on the next update, so text from the new track is
            // not skipped.
            trackTitleView = null;
            // Only reached after a disconnect, when audioService is still set but serviceBound is
            // false; the play intent also serves to bind again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarUi();
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so it is saved and shown later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Redraws the whole control bar from the service: the idle branch resets it when no service is
     * bound or the service holds another playlist; the active branch sets duration, position,
     * times, title and buttons.
     */
    private void updateSeekBarUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle branch also stops blinking and redraws the rows so none still looks active.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration, so progress values are the same units
                // as getPosition and seekTo.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view was dropped
                    // or the title is missing or the placeholder; an error message shown in the
                    // title stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        time = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        // While playing, the position is polled once a second by progressUpdater,
                        // which reschedules itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener on every redraw replaces the old one; only user drags seek, and
                // only when the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position every 1000 ms while it plays; the chain ends when playback stops,
     * the service reference is null or seekBar is nulled by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String time;
                    int seekPosition = audioService.getPosition();
                    // -1 means no position; the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        time = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    // Returns after a normal tick, so the trailing call runs only when seekBar is
                    // null.
                    return;
                }
                shouldLogProgress();
            }
        }
    };

    /**
     * Looked up once and cached; later calls reuse the view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The blinker may have left the label hidden, so stopping also makes it visible; nothing
     * happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean state = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with activeColor and SHUFFLE with normalColor; any other
     * mode resets icon and tint and returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses the repeat icon and tint for the mode: OFF uses activeColor, ONE_TRACK the
     * single-repeat icon, and unknown modes reset to the plain icon and return.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored; the first call creates the shared toast with empty text
     * and later calls only change its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Bridges the bound audio service to the screen: stores the service, redraws the controls,
     * resumes blinking if paused on this list, reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder, and the service object is read from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            Playlist servicePlaylist;
            updateSeekBarUi();
            shouldLogProgress();
            // Paused on this playlist when the screen appears means the time label starts blinking
            // at once.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                // An empty service receives this activity's playlist; a service holding another
                // non-empty playlist keeps it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPendingStart(shouldResumeOnConnect());
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist the activity adopts the service's object, so its
                    // current index and state show in the list, and the adapter is pointed at it
                    // too.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setPendingStart(shouldResumeOnConnect());
                    shouldResumeOnConnect();
                    PlaylistAdapter adapter;
                    adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                shouldResumeOnConnect();
                // An explicit track index from the launching intent takes priority over plain
                // autoplay. Both are consumed here, so a reconnect never replays them. As in
                // refreshAdapter, they play only on a stopped service, or one paused on another list.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The indicators are drawn only now because the effective modes can fall back to the
            // service's values.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        // audioService stays set and bindRequested stays true, so onStop still unbinds and
        // playTrack can bind again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to the shared cache file, queues the per-activity
     * file to be merged in, and starts a fresh reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the sync task reads records from it.
            cacheService.selectCache(AUDIO_CACHE_FILENAME);
            cacheService.queueMergeAndDelete("Audio569794_cache.dat");
            // A new pass runs on every connection; onStop cancels the previous one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio569794.this;
            cacheSyncTask.execute();
            shouldResumeOnConnect();
        }

        // Only the bound flag and trackTask are cleared; cacheService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackTask = null;
            shouldResumeOnConnect();
        }
    };

    /**
     * Updates the control bar from the audio service's broadcasts, and ignores them all when the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.STATE");
                    intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                    // The state travels as an enum constant name and is turned back with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, switches to the pause button and resets
                        // the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing does a full redraw, which also starts the one-second position
                        // polling.
                        case Playing:
                            shouldRefreshOnPlay();
                            updateSeekBarUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the position and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets position and buttons; a real title is blanked while the
                        // placeholder is left as it is.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change also redraws the rows, which show each item's play state.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates go straight to the bar and label; without a seek bar
                        // nothing is drawn.
                        int position = intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        shouldLogProgress();
                    }
                } else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    shouldShowNowPlaying();
                    String playing = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder; new text while stopped is blanked if a
                    // real title is showing.
                    if (playing == null || playing.length() == 0) {
                        playing = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playing = "";
                        }
                    }
                    setTrackTitle(playing);
                } else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's, a failed load starts an expansion from resources, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean matchesService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            String action = intent.getAction();
            if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service held the old playlist, or none, is decided before the
                // playlist is replaced, so the comparison uses the list the service was given
                // earlier.
                matchesService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                // The new playlist comes from the manager's static slot, not from the intent, and
                // gets the effective modes before anything uses it.
                newPlaylist = Audio569794_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service learns the new object first, keeping its current track, before
                    // the adapter and indicators are redrawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A loaded playlist is written back at once; an expanded one is saved by the
                    // manager because expandPlaylist asked it to.
                    savePlaylist();
                    // Only a service that held the old playlist or none is given the new one again
                    // and has its retries reset.
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    shouldRefreshOnPlay();
                    updateSeekBarUi();
                    shouldLogProgress();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    shouldResumeOnConnect();
                }
            } else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved, or too old, means building the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded case, without saving and ending with the spinner
                // stopped.
                matchesService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                newPlaylist = Audio569794_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    shouldResumeOnConnect();
                }
                // The spinner stops even when the manager's slot held no playlist.
                stopRefreshSpin();
            } else if (!"com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.PrilaTo.TheBestOf.NFRealMusic.Audio569794.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; its status extra is an enum name, and only
                // ERROR_EXPANDING changes anything.
                String statusString = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldResumeOnConnect();
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter once and later only swapping its
     * playlist, then restores the scroll position and runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The activity is passed as the adapter's row click and context menu listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio569794));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay runs here or in onServiceConnected, whichever finds both playlist and service;
        // example: an expanded playlist that arrives after the service connected plays here,
        // because the connection found no playlist.
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist; the request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoplay nothing more is done and the flag keeps its value.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either autoplay branch, so autoplay is considered once.
            autoPlayOnStart = false;
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign the new playlist to the field before calling, so this compares
                // the service's list with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different playlist is left alone and is not given the
                    // new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched for in the new list, first as an item
                    // and then by URI.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            position = newPlaylist.indexOf(current);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index not found, -1, is not applied, and the new list keeps its own
                    // selection.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied so the rows show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached unless returned early above, including when the service has no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean shouldLogProgress() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean shouldResumeOnConnect() {
        return false;
    }
}
