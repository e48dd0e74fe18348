/*
 * Runs a playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by binding to AudioService and sending it intents.
 * onStart binds AudioService and AudioCacheService and registers local broadcast receivers, and
 * onStop saves an expandable playlist, unbinds both services and unregisters every receiver.
 * Broadcasts from AudioService drive the play and pause buttons, seek bar, elapsed time and title,
 * while broadcasts from Audio569815_PlaylistManager swap in a loaded or expanded playlist and hand
 * it to the service. Context-menu actions on a track set it as a sound, share it, fetch its
 * metadata into a dialog or drive the cache service, and PrefetchTask brings cache states in line
 * with the files on disk in the background.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.PrilaTo.TheBestOf.NFRealMusic.AudioService.PlaybackState;
import com.PrilaTo.TheBestOf.NFRealMusic.Playlist.ExpandMode;
import com.PrilaTo.TheBestOf.NFRealMusic.Playlist.RepeatMode;
import com.PrilaTo.TheBestOf.NFRealMusic.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener of the control buttons and the item-click and context-menu
 * listener of its PlaylistAdapter, so taps on controls and rows all end up in onClick,
 * onTrackSelected and onCreateTrackMenu of this class.
 */
public class Audio569815 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Set only by onToolbarSwatchReady when it receives a body color other than -1; that color is
     * also painted behind the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet read. onCreate fills it from AppInfo.getLabelId once.
     */
    int appLabelId = -1;

    /**
     * -1 means nothing is pending. pendingTrackIndex holds the chosen track position, not a
     * sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * The two pending fields are set together by setSoundWithPermission and
     * requestWriteSettingsPermission. They are reset together when a confirm dialog is declined or
     * cancelled, after a permission result, or after a sound is set, so onActivityResult resumes
     * only when both still hold values.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    /**
     * Looked up lazily by setCurrentTimeText. The blinker toggles its visibility while playback is
     * paused, and stopBlinking turns it back on.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again on every refreshPlaybackUi call and set to null in onStop, so code that may
     * run after onStop checks it for null or looks it up again, as the Stopped branch of
     * AudioServiceReceiver does.
     */
    private SeekBar seekBar;
    /**
     * Phase of the blink: each blinker tick applies the current value, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * updatePlayPauseButtons keeps exactly one of the play and pause buttons visible; both are
     * looked up lazily and may stay null if the layout lacks them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list on screen. It is replaced by the service's own instance when onServiceConnected
     * finds the same playlist there, and by the PlaylistManager's result on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * Track position from the AutoPlayTrack extra, taken on a fresh launch only. Whichever of
     * onServiceConnected or refreshList first runs with both a playlist and a bound service
     * consumes it and resets it to -1, whether or not playback could start.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set on a fresh launch not started from the notification. It is consumed the same way as
     * autoPlayTrackIndex, and it loses to that index when both are set.
     */
    private boolean autoPlayOnStart;
    /**
     * Both colors are replaced by applyThemeColors during onCreate. activeColor tints the playback
     * controls and an enabled shuffle or repeat indicator, and inactiveColor tints a disabled
     * indicator.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean showShareAction = true;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True when the track resources need expanding by Audio569815_PlaylistManager. It is restored
     * from the saved state and decides how onCreate loads, whether onRestart reloads, and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Held only while needsRefresh keeps the refresh item in the menu; null otherwise, which makes
     * startRefreshProgress defer through refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested before the refresh menu item existed; onCreateOptionsMenu
     * replays it and the flag is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set whenever the
     * playlist is expandable.
     */
    private boolean needsRefresh;

    /**
     * Obtained in onServiceConnected and set to null in onDestroy; most uses check it for null
     * first.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set when a bind to AudioService is issued and cleared only in onStop. While it is true,
     * onStart does not bind again, even after onServiceDisconnected has cleared serviceBound.
     */
    private boolean bindRequested;
    /**
     * On connect it takes the service, refreshes the playback UI, reconciles this screen's
     * playlist with the one the service holds, runs any pending autoplay, and finally repaints
     * both mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Most of the code below checks audioService for null before using it;
            // refreshPlaybackUi does its own check.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar, times and title already
            // reflect what the service is doing when the connection arrives.
            refreshPlaybackUi();
            // A service paused on this playlist makes the elapsed time blink at once, as a Paused
            // broadcast would.
            if(audioService != null && isPlayingThisPlaylist())
                if(audioService.getPlaybackState() == PlaybackState.Paused && blinker != null)
                   blinker.start();

            // Three cases follow. If the service already holds the same playlist, this screen
            // adopts the service's instance. If the service holds nothing, it receives this
            // playlist. If it holds a different list, it is left alone.
            if(playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0)
                {
                    // Adopting the service's instance means the current index, shuffle order and
                    // playback state seen by the adapter are the very ones the service changes,
                    // with no copying afterwards.
                    if(playlist.isSamePlaylist(serviceList)) // same playlist
                    {
                        playlist = serviceList;
                        // Retry count and pending start are reset whenever the service's list is
                        // touched here, so a new session does not inherit an earlier retry state.
                        audioService.retryCount = 0;
                        audioService.setPendingStart(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            PlaylistAdapter trackAdapter = (PlaylistAdapter)adapter;
                            trackAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                else // nothing loaded in audioService yet
                {
                    // The service gets this screen's playlist, so prev, next and play act on it
                    // even before any track is chosen.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPendingStart(false);
                }

                // Play the track requested in onCreate, if any. As in refreshList, only a stopped
                // service, or one paused on another playlist, starts it.
                boolean idle = audioService.isStopped() ||
                               (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The explicit track index takes precedence over plain autoplay. Both flags are
                // cleared even when the service is busy, so refreshList does not try again later
                // and interrupt playback from another list.
                if(autoPlayTrackIndex >= 0)
                {
                    if(idle)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if(autoPlayOnStart)
                {
                    if(idle)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // The indicators follow getShuffleMode and getRepeatMode, which read the saved
            // preferences first; the playlist and service are consulted only when no preferences
            // object is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference, and bindRequested
            // stays true, so onStart will not bind again until onStop has reset it.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private AudioCacheApi cacheLoader;
    private boolean cacheServiceBound;
    /**
     * On connect it points the cache service at its data file, queues the per-activity cache file
     * for merging and deletion, and starts a new PrefetchTask; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            // The per-activity cache file name is handed to queueMergeAndDelete on every
            // connection.
            cacheService.queueMergeAndDelete("Audio569815_cache.dat");
            prefetchTask = new PrefetchTask();
            // activity must be set before execute, because doInBackground reads the playlist and
            // both services through it.
            prefetchTask.activity = Audio569815.this;
            prefetchTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // cacheService itself is left as it was, so later null checks on it still pass after a
            // disconnect.
            cacheLoader = null;
        }
    };

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingConfig;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart for five AudioService actions and unregistered in onStop. It updates
     * the player controls only while the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String what = intent.getAction();
            // Broadcasts about another screen's playlist leave this screen's controls untouched.
            if(!isPlayingThisPlaylist())
                return;

            if("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED".equals(what))
            {
                String stateValue = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.STATE");
                intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the extra is missing or names no constant, so
                // the service must always send a valid state name.
                PlaybackState state = PlaybackState.valueOf(stateValue);
                switch(state)
                {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops, and the position resets to 0:00 before any
                    // POSITION_CHANGED broadcast arrives.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Passing true shows the pause button; updatePlayPauseButtons still
                        // requires that the service holds this playlist, which the early return
                        // has already ensured.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlaybackUi reloads duration, position and title and starts the
                    // once-a-second progressUpdater because the service now reports playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinker, which toggles the
                    // elapsed time until stopBlinking runs.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                            blinker.start();
                        break;
                    // seekBar may be null here if onStop cleared it, so it is looked up again
                    // before being reset to zero.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)Audio569815.this.findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked unless it already shows no_track, so the idle
                        // message set by refreshPlaybackUi survives a stop.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change, so the row of the current track shows
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED".equals(what))
            {
                // The position is in the same units as the seek bar maximum, which
                // refreshPlaybackUi takes from getDuration, and TimeFormat turns it into the
                // elapsed time label.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(what))
            {
                String text = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. With the service stopped, any other text is
                // blanked unless the title already shows no_track. For example, a stopped service
                // with statusText "Song" and incoming "Song" leaves the title empty.
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if(audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                setTrackTitle(text);
            }
            else if("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED".equals(what))
            {
            }
            else if("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR".equals(what))
            {
                // Error messages replace the title; a broadcast without a message leaves the title
                // unchanged.
                String msg = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.ERROR_MESSAGE");
                if(msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Registered in onStart for cache status, download, delete and error actions; its onReceive
     * takes no action, so those broadcasts change nothing here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String what = intent.getAction();
            if("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET".equals(what))
            {
            }
            else if("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR".equals(what))
            {
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the outcome of load, expand, save and error requests sent to
     * Audio569815_PlaylistManager. The playlist itself comes through the manager's static
     * getLoadedPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String what = intent.getAction();
            String statusValue;

            if("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(what))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list. It is also true when the service holds no list yet.
                boolean playlistWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are captured before the swap and written onto the loaded
                // playlist, so the user's shuffle and repeat choices win over whatever the stored
                // playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio569815_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylistToService keeps the service's current track selected in the
                    // new list and hands the list over, unless the service is playing a different
                    // playlist.
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist.
                    savePlaylist();

                    // If the loaded playlist is what we are playing, then
                    // we need to update AudioService's playlist as well.
                    if(playlistWasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update the UI with playlist status and the
                    // currently playing track name (if any)
                    refreshPlaybackUi();
                    // A service paused on this playlist makes the elapsed time blink again after
                    // the reload, as onServiceConnected does.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused)
                        if(blinker != null)
                            blinker.start();
                }
            }
            else if("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(what))
            {
                // With no saved playlist to load, the list is expanded from the track resources;
                // expandPlaylist also starts the refresh progress, which PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING error stops.
                expandPlaylist();
            }
            else if("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(what))
            {
                // Same handling as PLAYLIST_LOADED, but without a save here: expandPlaylist
                // already asked the manager to save after expanding.
                boolean playlistWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio569815_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the expanded playlist is what we are playing, then
                    // we need to update AudioService's playlist as well.
                    if(playlistWasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress stops even when the manager offers no playlist, so the refresh action
                // never stays in its busy state.
                stopRefreshProgress();
            }
            else if("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(what))
            {
            }
            else if("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.ERROR".equals(what))
            {
                // The status comes under the PlaylistManager extra key. PlaylistStatus.valueOf
                // throws on an unknown name, and only ERROR_EXPANDING has an effect here.
                statusValue = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS");
                if(statusValue != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A single Toast is created on first use and reused, so each new message updates that one
     * toast.
     */
    private Toast toast = null;
    /**
     * These flags decide both which items onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * True while the track info dialog should be visible; it is saved across recreation and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists. Several paths
     * compare it with the no_track string to decide whether a new title may replace it, and it is
     * saved and restored across recreation.
     */
    private String statusText; // keep here rather than in player UI, which may not be present
    /**
     * These strings feed dialog 2. showTrackInfo fills them, onSaveInstanceState keeps them across
     * recreation, and an empty or null one hides its heading, divider line and text in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched. It is set from the context menu and cleared when
     * results arrive or the fetch is cancelled; it is saved as a parcelable so a recreated
     * activity reopens the progress dialog and fetches again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; saved only while the dialog is showing and applied
     * after the dialog content is laid out.
     */
    int trackInfoScrollY;
    /**
     * volatile gives cross-thread visibility of writes; isNewHtml treats a live-stream uri equal
     * to this value as not worth fetching again.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread after
     * the current call returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The runnable toggles the elapsed time's visibility on each tick. It is started on Paused and
     * stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                // With blinkVisible false the label is hidden and the flag becomes true, so the
                // next tick shows it again; nothing happens before the label has been looked up.
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio569815_activity_title); }
    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * Overridden with an empty body, so the superclass's handling of the user-leave hint does not
     * run for this screen.
     */
    @Override protected void onUserLeaveHint() {}

    /**
     * Before Android M there is no runtime check for writing system settings, so the result is
     * true there; from M on it asks Settings.System.canWrite.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager still returns true. A Wi-Fi-only tablet gets false, which hides the
     * ringtone menu item and makes setAsSound refuse ringtones.
     */
    private boolean hasTelephony()
    {
        boolean success = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            success = false;
        return success;
    }

    /**
     * Returns "audio_event" by lowercasing the fixed prefix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Hands a freshly loaded playlist to the service, keeping the service's
    // current track selected when it plays the same list.
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Both the service and the new list must be present; otherwise nothing is handed over.
        if(audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            // A service with no list skips the index matching and simply receives the new list.
            if(serviceList != null)
            {
                // Playlist.ensureInitialized() runs before the matches() comparison below.
                Playlist.ensureInitialized();
                // At both call sites the field playlist already refers to newPlaylist, so this
                // asks whether the service's list already matches the new one; if it does, only
                // the playback state is copied before the handover.
                if(!serviceList.matches(playlist))
                {
                    // A service playing a different playlist keeps it: the early return also skips
                    // setPlaylist below.
                    if(!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise that item is searched for in the new list, first by
                    // indexOf and then by uri. For example, a current item at position 3 that sits
                    // at position 5 in the reloaded list gives index 5.
                    int index = serviceList.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one beyond the new list, leaves the new list's current
                    // index as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the new list, so rows drawn from it
                // show whether the current track is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Request 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not consulted; canWriteSettings is
     * checked afresh.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        switch(requestCode)
        {
            case 50:
            {
                boolean allowed = canWriteSettings();
                if(allowed)
                {
                    // When the permission is now granted, the stored request resumes through
                    // setSoundWithPermission, which may still ask for storage permission before
                    // the sound is set.
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        // The superclass sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all four receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio569815_activity_title);

        // The music controls stub is inflated once here. Later lookups of R.id.music_controls,
        // such as in onToolbarSwatchReady, find the inflated layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout and is not
            // renamed.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        {
            // Each control is optional: a missing view simply gets no listener, and the later
            // updates skip it through their own null checks.
            if(playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if(playButton != null)
                playButton.setOnClickListener(this);
            if(pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if(pauseButton != null)
                pauseButton.setOnClickListener(this);

            ImageButton prev = (ImageButton)findViewById(R.id.prev);
            if(prev != null)
                prev.setOnClickListener(this);
            ImageButton next = (ImageButton)findViewById(R.id.next);
            if(next != null)
                next.setOnClickListener(this);
            ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
            if(shuffle != null)
                shuffle.setOnClickListener(this);
            ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
            if(repeat != null)
                repeat.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, because several later paths call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appLabelId == -1)
            appLabelId = AppInfo.getLabelId(this);

        boolean restoringTrackInfo = false;
        // Restores the track-info dialog state, the title, the refresh-progress flags and whether
        // the playlist is expandable.
        if(savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml  = savedInstanceState.getString("LastBad7Html");
            // A track still being fetched counts as restoring track info, which makes the playlist
            // load below use a maximum age of 0.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service connection can supply a fresh
            // one.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if(startingIntent != null)
        {
            autoPlayTrackIndex = savedInstanceState == null? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a fresh launch, not on recreation after rotation and not when
        // opened from the notification. The AutoPlayTrack extra, also taken only on a fresh launch,
        // is handled separately through autoPlayTrackIndex.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to the receiver registered in onStart.
        if(!Audio569815_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio569815_track_types,
                                                       R.array.Audio569815_track_files);
            if(playlistExpandable)
            {
                needsRefresh = true;
                // A maximum age of 0 is used while track info is showing or being restored;
                // otherwise it is 86400000 ms, one day. PLAYLIST_NOT_LOADED from the manager falls
                // back to expanding.
                long maxAgeMsecs = showingTrackInfo || restoringTrackInfo? 0L : 86400000L;
                loadPlaylist(maxAgeMsecs);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the resource arrays,
                // with the same id, expand mode and class name that expandPlaylist uses for its
                // list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio569815/playlist_4";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                                                                          R.array.Audio569815_track_files,
                                                                          R.array.Audio569815_track_titles,
                                                                          R.array.Audio569815_track_descriptions,
                                                                          R.array.Audio569815_track_types);
                trackBuilder.expandMode = ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                // In onCreate no service is bound yet, so refreshList only installs the adapter;
                // autoplay waits for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // A recreated activity keeps the restored expandable flag. Only a fresh launch
            // computes it again, and needsRefresh follows it.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio569815_track_types,
                                                           R.array.Audio569815_track_files);
                needsRefresh = playlistExpandable;
            }
            // A running expansion shows progress at once, or defers it through refreshAnimating
            // until the menu exists.
            if(Audio569815_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors use the toolbar theme's text color until onToolbarSwatchReady
        // supplies a title color.
        applyThemeColors(-1);
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 as the body color means no swatch color, leaving the toolbar color and controls
     * background unchanged. The title color is applied either way, and -1 there falls back to the
     * theme.
     */
    @Override protected void onToolbarSwatchReady(int bodyColor, int titleColor)
    {
        if(bodyColor != -1)
        {
            toolbarColor = bodyColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleColor);
    }

    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // PodcastPreferences is read on each start, so a preference changed elsewhere applies when
        // the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start cycle; the PLAYER_TYPE extra 0 matches what the play intents
        // send.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag takes bindService's return value, so a bind that could not start leaves it
        // false and the next onStart tries again.
        if(!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and sets the fields to null, so every start registers exactly one of each.
        if(audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
        }

        if(cacheReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, iFilter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
        }

        // Update the UI with playlist status and the
        // currently playing track name (if any)
        refreshPlaybackUi();
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With this
     * playlist in the service it shows duration and position, starts progress polling if playing
     * and installs the seek listener; otherwise it resets everything to the idle no_track state.
     */
    void refreshPlaybackUi()
    {
        // Looked up on every call, because onStop sets the cached seek bar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only if no title view is cached
                    // yet, no text was set, or the text is no_track, so an error message or
                    // restored title stays in place.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition means no position is known, and the bar and label show
                    // zero.
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        String seekPositionText = TimeFormat.format(seekPosition);
                        setCurrentTimeText(seekPositionText);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        String seekPositionText = "0:00";
                        setCurrentTimeText(seekPositionText);
                    }
                    int trackDuration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    String trackDurationText = trackDuration != -1? TimeFormat.format(trackDuration) : "0:00";
                    setTotalTimeText(trackDurationText);
                    // Starts the once-a-second polling chain; progressUpdater reposts itself while
                    // the service keeps playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // The listener is installed again on every call in this branch, replacing the
                // previous one.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        // these are ignored
                        @Override public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }
                        @Override public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }

                        // Calls to setProgress from progressUpdater and the receiver arrive with
                        // isUser false, so they never feed back into seekTo.
                        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser)
                        {
                            // Only user changes seek the player.
                            if(isUser)
                            {
                                if(audioService == null)
                                    return;
                                // If another playlist took over the service since the listener was
                                // installed, dragging only moves the time label and does not seek.
                                if(isPlayingThisPlaylist())
                                    audioService.seekTo(progress);

                                String elapsedTime = TimeFormat.format(progress);
                                setCurrentTimeText(elapsedTime);
                            }
                        }
                    }
                );

                // The buttons follow isPlaying, further limited inside updatePlayPauseButtons to
                // this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: the bar is disabled and zeroed, the play button shows, both times
                // read 0:00 and the title shows no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn so no row keeps a playing or paused look.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service once a second while it plays. The chain ends as soon as the service is not
     * playing, or when audioService or seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
            if(audioService != null && seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                // An unknown position (-1) is shown as 0:00.
                if(seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    String positionText = TimeFormat.format(seekPosition);
                    setCurrentTimeText(positionText);
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    String positionText = "0:00";
                    setCurrentTimeText(positionText);
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Stops the blinker and forces the label visible, since a tick may have left it hidden.
     * Nothing happens before the label has been looked up.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0)
            return;
        playTrack(position);

        // analytics:
        {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio569815");
        }
    }

    /**
     * The menu group encodes the action and the item id carries the track position;
     * onContextItemSelected decodes both. Group 6 (track info) is offered only when the row's item
     * exists, and nothing is added for an invalid position.
     */
    @Override public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Group 1 sets a ringtone and is offered only on devices with telephony; groups 2, 3
            // and 4 set a notification sound, set an alarm sound and share.
            if(showRingtoneMenu && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track position and the group id selects the action. An id of -1 marks an
     * item this screen did not add, and it goes to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if(position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 records the track and shows progress dialog 3; its onPrepareDialog starts the
        // metadata fetch.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if(track != null)
                {
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean logPlay = false;
        switch(groupId)
        {
            // Groups 1 to 3 first check the write-settings permission. With it,
            // setSoundWithPermission runs now; without it, a confirm dialog leads to the system
            // settings and onActivityResult resumes the request.
            case 1:
                if(showRingtoneMenu)
                {
                    if(canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if(showNotificationMenu)
                {
                    if(canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if(showAlarmMenu)
                {
                    if(canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if(showShareMenu)
                {
                    Intent sendIntent = null;
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if(track != null)
                        {
                            // buildTrackLabel always wraps its text in listening_to, so the
                            // app-label fallback below applies only if that wrapped result is
                            // empty.
                            String link = buildTrackLabel(track);
                            if(link.length() == 0)
                                link = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            // Download and then play. A PLAY intent for AudioService carries the track index,
            // playlist id, manager prefix, title and a PendingIntent that reloads the saved
            // playlist. It is wrapped in a PendingIntent that the cache service fires when the
            // download finishes.
            case 11:
                if(playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Separate calls to RequestCodeGenerator.next() supply the request codes
                        // for the play and load PendingIntents.
                        int requestCode = RequestCodeGenerator.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                        if(playlist != null)
                            playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio569815_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TITLE", title);
                        Intent loadIntent = Audio569815_PlaylistManager.buildLoadIntent(this, "Audio569815_playlist.json");
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        // When the cache service is bound, the download goes straight to it;
                        // otherwise an explicit DOWNLOAD intent starts the cache service with the
                        // same autoplay PendingIntent.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null)
                        {
                            if(cacheService != null)
                                cacheService.download(track.uri, false, true, autoplayIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: the same two routes as group 11, but with AUTOPLAY false and no play
            // intent. Live streams and items that cannot be downloaded are skipped.
            case 12:
                if(playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if(cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            cacheService.requestDownload(track.uri);
                    }
                }
                break;
            // Cancelling works only while the cache service is bound; otherwise the selection does
            // nothing.
            case 13:
                if(playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if(track != null)
                        cacheService.cancelDownload(track.uri);
                }
                break;
            // Groups 14 and 15 both play the selected track and count as a play for analytics.
            case 14:
            case 15:
                playTrack(position);
                logPlay = true;
                break;
            // Pause and stop apply only when the selected row is the current track of the list the
            // service holds, so they cannot act on another screen's playback.
            case 16:
                if(audioService != null && playlist != null &&
                   playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setPendingStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if(audioService != null && playlist != null &&
                   playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setPendingStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart: for the current track the service seeks to 0 and the cached size is reset.
            // For any other track only the cached size is reset, and only when the cache service
            // is bound. Rows redraw only if something changed.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setItemSize(playlist.getItemKey(position), 0);
                        changed = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getItemKey(position), 0);
                        changed = true;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, through the bound cache service if there is one, otherwise
            // through a DELETE intent to AudioCacheService.
            case 19:
                if(playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if(track != null)
                    {
                        if(cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DELETE",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            deleteIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        else
                            cacheService.deleteCachedFile(track.uri);
                    }
                }
                break;
            // Unknown groups go to the superclass and are not logged as plays.
            default:
                return super.onContextItemSelected(item);
        }

        // Only groups 11 (when its PendingIntent was created), 14 and 15 set logPlay.
        if(logPlay)
        {
            // analytics:
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio569815");
        }
        return true;
    }

    /**
     * Builds the share text. The title comes first, followed by album, artist and year in
     * brackets with commas between present parts, and the uri for link items. Example: title
     * "Song", album "A", artist "B" gives "Song (A, B)". With no title, the uri is used alone. The
     * result is always wrapped in the listening_to string, even when empty.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String selectedText = "";
        if(item != null)
        {
            String itemText = item.title;
            if(itemText == null || itemText.length() <= 0)
            {
                itemText = item.uri;
                if(itemText != null && itemText.length() > 0)
                    selectedText = item.uri;
            }
            else
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                // A part counts as present only when it is non-null and non-empty; each present
                // part is joined with ", " in the order album, artist, year.
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                selectedText = itemText;
                // With only an artist, title "Song" and artist "B" give "Song (B)"; with no album,
                // artist or year, no brackets are added.
                if(hasAlbum || hasArtist || hasYear)
                {
                    selectedText += " (";
                    if(hasAlbum)
                    {
                        selectedText += trackAlbum;
                        if(hasArtist)
                            selectedText += ", " + trackArtist;
                        if(hasYear)
                            selectedText += ", " + trackYear;
                    }
                    else if(hasArtist)
                    {
                        selectedText += trackArtist;
                        if(hasYear)
                            selectedText += ", " + trackYear;
                    }
                    else if(hasYear)
                    {
                        selectedText += trackYear;
                    }
                    selectedText += ")";
                }
                // A web link's uri is appended after a space, so a titled link "Song" with uri "u"
                // and no other metadata gives "Song u" before wrapping.
                if(item.isWebLink())
                {
                    if(selectedText.length() > 0)
                        selectedText += " ";
                    selectedText += item.uri;
                }
            }
        }

        selectedText = getString(R.string.listening_to, selectedText);
        return selectedText;
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while metadata is fetched; other ids
     * go to the superclass.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                   {
                                        @Override public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            // OK and cancel both clear showingTrackInfo, so the
                                            // saved state no longer asks to reopen the dialog.
                                            showingTrackInfo = false;
                                        }
                                   })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                   {
                                        @Override public void onCancel(DialogInterface dialog)
                                        {
                                            showingTrackInfo = false;
                                        }
                                   })
                                .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String msg = getString(R.string.getting_track_info);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task, forgets the pending track and removes dialog
                // 3 so the next showDialog(3) builds it anew. All of this happens only when a task
                // exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                                   {
                                                       @Override public void onCancel(DialogInterface dialog)
                                                       {
                                                           if(infoTask != null)
                                                           {
                                                               infoTask.cancel(true);
                                                               infoTask = null;
                                                               pendingTrack = null;
                                                               removeDialog(3);
                                                           }
                                                       }
                                                   });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            // Starts the metadata fetch for pendingTrack. Live streams use StreamMetadataTask. Assets are
            // opened through the asset manager, with assetFolder prefixed when set. Other tracks
            // use MediaMetadataTask. Each path ends in dialog 2.
            case 3:
                if(pendingTrack != null)
                {
                    final AudioItem trackToProcess = pendingTrack;
                    if(trackToProcess.type.isLiveStream())
                    {
                        // A live stream whose uri differs from lastBadHtml is fetched with
                        // StreamMetadataTask; otherwise, including a null uri, the item is shown
                        // with empty metadata and nothing is fetched.
                        if(isNewHtml(trackToProcess.uri))
                        {
                            pendingTrack = trackToProcess;
                            StreamMetadataTask.LoadListener listener = new TrackInfoLoadListener(this, trackToProcess);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            infoTask = task;
                            task.execute(trackToProcess.uri);
                        }
                        else
                        {
                            showTrackInfo(trackToProcess, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = trackToProcess;
                        // Non-stream tracks report through a TrackInfoCallback built for this
                        // activity and the chosen track.
                        InfoCallback listener = new TrackInfoCallback.Audio569815Callback(this, trackToProcess);

                        if(trackToProcess.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try
                            {
                                String assetUrl = trackToProcess.uri;
                                String assetFolder = playlist != null? playlist.assetFolder : null;
                                // A non-empty asset folder is joined with "/", so folder "music"
                                // and uri "a.mp3" open "music/a.mp3".
                                if(assetFolder != null && !"".equals(assetFolder))
                                    assetUrl = assetFolder + "/" + assetUrl;
                                AssetFileDescriptor afd = null;
                                afd = getAssets().openFd(assetUrl);
                                task.execute(afd);
                            }
                            catch(IOException ex)
                            {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // ShowTrackInfoTask is posted for the track, so the progress
                                // dialog is still replaced by a result.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if(uiHandler != null)
                                    uiHandler.post(new ShowTrackInfoTask(this, trackToProcess));
                            }
                        }
                        else
                        {
                            MediaMetadataTask task = new MediaMetadataTask(listener);
                            infoTask = task;
                            task.execute(trackToProcess.uri);
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, for example after a restore without a pending track,
                    // the progress dialog is removed in a post and "unable to get track info" is
                    // shown. That makes the removal run after showDialog has finished.
                    if(uiHandler != null)
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            case 2:
                // Fills dialog 2 only when it should be showing. Each of artist, album, year,
                // stream status and description shows or hides its heading, divider line and text
                // together.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null)
                    {
                        String trackTitle = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title string.
                        if(trackTitle == null || trackTitle.length() <= 0)
                            trackTitle = getString(R.string.track_has_no_title);
                        titleTextView.setText(trackTitle);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if(artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if(artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if(artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if(artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if(albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if(albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if(albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if(albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if(yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if(yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if(yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if(yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if(shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if(shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if(shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if(descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out.
                            // trackInfoScrollY is 0 for a freshly fetched track and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                                scrollView.post(new Runnable()
                                                {
                                                     @Override public void run()
                                                     {
                                                         scrollView.scrollTo(0, trackInfoScrollY);
                                                     }
                                                });
                        }
                    }
                    else
                    {
                        if(descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if(descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if(descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml; any other uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks the file on disk at the path the cache service gives for the name; false when the
     * service is not bound or the name is empty.
     */
    private boolean hasCachedFile(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Requests 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2 and 4, the
     * same mapping used there. pendingTrackIndex holds the track position stored by
     * setSoundWithPermission, so it is passed as the position argument. Both pending fields are
     * cleared afterwards, whatever the result.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, including those handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only or absent makes setAsSound refuse.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The request code doubles as the storage permission request code, so
     * onRequestPermissionsResult gets back the same 1, 2 or 3 and uses the stored track position.
     */
    private void setSoundWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Without storage permission there are two routes: a rationale dialog first, or a direct
        // request. Either way the result arrives later in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                     @Override public void onClick(DialogInterface dialog, int which)
                                     {
                                         switch(which)
                                         {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // Uses the stored pendingRequestCode, which still
                                                 // holds this request's code unless another request
                                                 // replaced it in the meantime.
                                                 ActivityCompat.requestPermissions(Audio569815.this,
                                                                                   new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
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
                                  new DialogInterface.OnCancelListener()
                                  {
                                     @Override public void onCancel(DialogInterface dialog)
                                     {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                     }
                                  });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With permission already granted, the sound is set at once: 1 for ringtone, 2 for
        // notification, 3 for alarm.
        switch(requestCode)
        {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each check, in this order, toasts and returns on failure: storage mounted, playlist present,
     * valid item, not a live stream, and telephony for ringtones. The work itself runs in
     * SetRingtoneService, which gets the item, the asset folder and the sound type.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position)? playlist.getItem(position) : null;
        if(item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.type.isLiveStream())
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        // The ringtone check repeats here because a stored request can also arrive through the
        // permission callbacks, not only from the menu.
        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException. setAsSound passes only those three.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch(type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles; No or cancel drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                             @Override public void onClick(DialogInterface dialog, int which)
                             {
                                 switch(which)
                                 {
                                     case DialogInterface.BUTTON_POSITIVE:
                                     {
                                         Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                         intent.setData(Uri.parse("package:com.PrilaTo.TheBestOf.NFRealMusic"));
                                         startActivityForResult(intent, 50);
                                         break;
                                     }
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                     {
                                         pendingRequestCode = -1;
                                         pendingTrackIndex = -1;
                                         break;
                                     }
                                 }
                             }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                             @Override public void onCancel(DialogInterface dialog)
                             {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                             }
                          });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no title color was supplied, so the toolbar theme's text color is used if the theme
     * resolves; otherwise activeColor keeps its earlier value. inactiveColor is the theme's accent
     * color, falling back to activeColor.
     */
    private void applyThemeColors(int titleColor)
    {
        if(titleColor == -1)
        {
            int toolbarTheme = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeStyle(this, toolbarTheme));
        }
        else
            activeColor = titleColor;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            inactiveColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeStyle(this, toolbarTheme), activeColor);
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later tint them for the current modes.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an always-visible action with the share icon, or removed when
        // showShareAction is false.
        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only while needsRefresh holds. A progress request that arrived
        // before the menu existed is replayed now.
        if(needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, the radio item for the current shuffle and repeat modes is
     * checked. SEQUENTIAL maps to shuffle off and any other mode to on; repeat modes other than
     * ONE_TRACK and ALL_TRACKS map to off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle sub-menu:
        {
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if(item != null)
            {
                SubMenu smenu = item.getSubMenu();
                if(smenu != null)
                {
                    int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL?
                                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    item = smenu.findItem(itemId);
                    if(item != null)
                        item.setChecked(true);
                }
            }
        }
		{
			MenuItem item = menu.findItem(R.id.repeat_mode);
            if(item != null)
            {
                SubMenu smenu = item.getSubMenu();
                if(smenu != null)
				{
                    int itemId = R.id.repeat_mode_off;
					RepeatMode mode = getRepeatMode();
					switch(mode)
					{
						case ONE_TRACK:
							itemId = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							itemId = R.id.repeat_mode_all;
							break;
						default:
							break;
					}

                    item = smenu.findItem(itemId);
                    if(item != null)
                        item.setChecked(true);
                }
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch(item.getItemId())
        {
            // The list scroll position is saved before expanding, so refreshList can scroll back
            // to it when the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                // analytics:
                {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Refresh", "Audio569815");
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            // With a track in the service, the share text is its now-playing text wrapped in
            // listening_to, plus the uri for a web link. Otherwise it is the label of the
            // playlist's current item, and as a last resort the app label.
            case R.id.share:
            {
                String link = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if(text != null && text.length() > 0 &&
                        !text.equals(getString(R.string.no_track)))
                    {
                        link = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isWebLink())
                    {
                        if(link.length() > 0)
                            link += " ";
                        link += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    link = buildTrackLabel(playlist.getCurrentItem());

                if(link.length() == 0)
                {
                    link = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(sendIntent);
                break;
            }
            // Repeat items need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_off:
                if(playlist == null)
                    handled = false;
                else
                    setRepeatMode(RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                if(playlist == null)
                    handled = false;
                else
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                if(playlist == null)
                    handled = false;
                else
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                break;
            // Shuffle items change the mode and then leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }

        return handled? true : super.onOptionsItemSelected(item);
    }

    // Reload or re-expand an expandable playlist when the activity comes back.
    @Override protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            // Only an expandable list is refreshed here. EXPANDED re-expands, SAVED reloads with a
            // one-day maximum age, and any other status does nothing.
            AdHelper.refresh();
            PlaylistStatus status = Audio569815_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, since an
        // expansion saves its own result.
        if(playlistExpandable && !Audio569815_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The background task is cancelled so it stops walking the playlist once the screen is
        // stopped.
        if(prefetchTask != null)
        {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        // A bind still pending is released too. Unbinding resets bindRequested, so onStart binds
        // again next time.
        if(serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so they are looked up again after restart; currentTimeView stays cached.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears refreshAnimating.
        stopRefreshProgress();
    }

    /**
     * Asks Audio569815_PlaylistManager to expand the track resources into a playlist and save it.
     * The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Audio569815_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio569815/playlist_4";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The seed list with the id and current modes is handed over through the manager's static
        // slot before the service is started, so it is in place when the EXPAND request is
        // handled.
        Audio569815_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569815_track_files);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569815_track_titles);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569815_track_descriptions);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569815_track_types);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569815_playlist.json");
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress starts at once if the refresh menu item exists, or is deferred until the menu
        // is created.
        startRefreshProgress();
    }

    /**
     * With the menu item present, its action view is expanded and the deferred flag cleared;
     * without it, refreshAnimating records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    private void stopRefreshProgress()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMsecs. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMsecs)
    {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio569815_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569815_playlist.json");
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * The current playlist goes through the manager's static slot, then SAVE writes it to the
     * playlist file; the PLAYLIST_SAVED broadcast causes no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569815.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Audio569815_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569815_playlist.json");
        Audio569815_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void saveListState()
    {
        if(layoutManager != null)
        {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;

            SharedPreferences sPrefs = getPreferences(Context.MODE_PRIVATE);
            if(sPrefs != null)
            {
                SharedPreferences.Editor prefsEditor = sPrefs.edit();
                if(prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);
                    if(playlist != null)
                    {
                        // The playlist's playback state name and current index are saved with the
                        // scroll position; commit writes them synchronously.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Reads the activity's own preferences, which getPreferences names after this activity, and
     * scrolls to the stored row, or to row 0 when none was stored.
     */
    private void restoreListScroll()
    {
        SharedPreferences sPrefs = getPreferences(Context.MODE_PRIVATE);
        if(sPrefs != null)
        {
            int index = sPrefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Installs the adapter on first use, with this activity as all three listeners, and only swaps
     * the playlist afterwards. It then restores the scroll position and runs any pending autoplay,
     * exactly as onServiceConnected does.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio569815));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        // Autoplay needs both a playlist and a bound service. Whichever of this method and
        // onServiceConnected first sees both consumes the request, and starts playback only if the
        // service is stopped, or paused on a different list.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrackIndex >= 0)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else if(autoPlayOnStart)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(0);
                autoPlayOnStart = false;
            }
       }
    }

    /**
     * The playlist's current index is set first, so the service starts the intended item. The item
     * comes from the adapter, and without an adapter or a service nothing is sent, although the
     * index change remains.
     */
    private void playTrack(int whichTrack)
    {
        if(playlist != null)
            playlist.setCurrentIndex(whichTrack);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null? (AudioItem)((PlaylistAdapter)adapter).getItem(whichTrack) : null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPendingStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", whichTrack);
            startService(intent);

            // Look the title view up again on next use.
            titleView = null;

            // If the service is not bound yet, the same PLAY intent is used to bind, and
            // onServiceConnected then refreshes the UI; otherwise the UI is refreshed at once.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * A delayed ad load shows the ad again in the content ad layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, so the next refreshList returns the list to
        // it.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any metadata fetch and forgets the pending track before the views go away.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        // The blinking time would otherwise go on ticking on the destroyed activity's views.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingTrack is saved only while a fetch is pending, which onCreate uses to reopen the
        // progress dialog.
        if(pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise no offset is
        // stored and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Finishes a metadata fetch. The fetch state is cleared at once, and the UI work is posted to
     * the main thread: it removes progress dialog 3, fills the track info fields and shows dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingTrack = null;
        if(uiHandler != null)
            uiHandler.post(new Runnable()
                          {
                              @Override public void run()
                              {
                                  removeDialog(3);

                                  String status = "";

                                  // The empty-metadata case is detected by identity with the
                                  // shared StreamMetadata.empty() instance, and shows the title
                                  // alone.
                                  if(metadata == null || metadata == StreamMetadata.empty())
                                  {
                                      trackInfoTitle = item.title;
                                  }
                                  else
                                  {
                                      String newLine = System.getProperty("line.separator");
                                      // With details, the title is followed by a blank line and
                                      // the details. The status block then lists online or
                                      // offline, current and total listeners, peak, maximum and
                                      // bitrate, one per line.
                                      if(metadata.getDetails().length() > 0)
                                          trackInfoTitle = item.title + newLine + newLine + metadata.getDetails();
                                      else
                                          trackInfoTitle = item.title;

                                      // Any non-zero online value counts as online.
                                      status = getString(metadata.online != 0 ?
                                                         R.string.metadata_status_online :
                                                         R.string.metadata_status_offline)
                                               + newLine;
                                      status += getString(R.string.metadata_current_listeners,
                                                          metadata.currentListeners, metadata.totalListeners)
                                                + newLine;
                                      status += getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                                + newLine;
                                      status += getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                                + newLine;
                                      status += getString(R.string.metadata_bitrate, metadata.bitrate);
                                  }
                                  trackInfoShoutcast = status;
                                  // Artist, album and year are emptied, so onPrepareDialog hides
                                  // their rows for this track.
                                  trackInfoArtist = "";
                                  trackInfoAlbum = "";
                                  trackInfoYear = "";
                                  trackInfoDescription = item.description;
                                  trackInfoScrollY = 0;

                                  // showingTrackInfo must be true before showDialog(2), because
                                  // onPrepareDialog fills the dialog only when it is set.
                                  showingTrackInfo = true;
                                  showDialog(2);

                                  isNewHtml(item.uri);
                              }
                          });
    }

    /**
     * Play, pause and stop send actions to the service. Prev and next go through the service while
     * it holds this playlist, and otherwise only move this list's selection. Shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override public void onClick(View v)
    {
        if(v == null)
            return;

        int id = v.getId();

        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                            this, audioService.getClass());
                // Play resumes at the playlist's current index, or at 0 when there is no playlist.
                int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                startService(intent);

                // analytics:
                {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio569815");
                }
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
        }
        else if(id == R.id.prev)
        {
            // When the service holds another list, prev and next only move this list's selection
            // and redraw the rows, so no playback starts.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass()));
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass()));
            }
            else
            {
                if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with a toast.
            ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, message);
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, message);
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF and shows a toast for the new mode.
            RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode)
            {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current image. Any other mode
     * restores the shuffle drawable in inactiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(view != null)
        {
            switch(mode)
            {
                case SHUFFLE:
                {
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default:
                {
                    Resources res = getResources();
                    @SuppressWarnings("deprecation")
                    Drawable off = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(off);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, persists it under PLAYLIST_MODE in
     * the shared preferences, and shows the label as a toast when given.
     */
    private void setShuffleMode(ShuffleMode mode, String label)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;

            // Reset the shuffle list now that the shuffle mode has been set
            if(mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's list is reshuffled only when its order differs from this one's. When both
        // are the same instance, as after onServiceConnected, it is therefore not shuffled a
        // second time.
        Playlist serviceList = audioService != null? audioService.getPlaylist() : null;
        if(serviceList != null)
        {
            serviceList.shuffleMode = mode;

            // Reshuffle the service's list unless it matches this one.
            if(mode == ShuffleMode.SHUFFLE)
                if(playlist == null || !serviceList.hasSameOrder(playlist))
                    serviceList.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences sPrefs = getPrefs();
        if(sPrefs != null)
        {
            SharedPreferences.Editor editor = sPrefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(label != null && label.length() > 0)
            showToast(label);
    }

    /**
     * OFF and any unlisted mode show the repeat icon in inactiveColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both in activeColor.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null)
        {
            switch(mode)
            {
                case OFF:
                {
                    Resources res = getResources();
                    @SuppressWarnings("deprecation")
                    Drawable off = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(off);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    Resources res = getResources();
                    @SuppressWarnings("deprecation")
                    Drawable singleDrawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(singleDrawable);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    Resources res = getResources();
                    @SuppressWarnings("deprecation")
                    Drawable allDrawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(allDrawable);
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    Resources res = getResources();
                    @SuppressWarnings("deprecation")
                    Drawable off = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(off);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on this list, repaints the indicator, persists it under
     * REPEAT_MODE and shows the label as a toast when given.
     */
    private void setRepeatMode(RepeatMode mode, String label)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences sPrefs = getPrefs();
        if(sPrefs != null)
        {
            SharedPreferences.Editor editor = sPrefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(label != null && label.length() > 0)
            showToast(label);
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode defaults to OFF, the playlist's or
     * service's mode is used only when no preferences object is available; with nothing saved, the
     * result is OFF even if the playlist carries ALL_TRACKS.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = loadSavedRepeatMode();
        if(mode == null)
        {
            mode = RepeatMode.OFF;
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved value, defaulting to SEQUENTIAL, and then the
     * playlist or the service only when no preferences object is available.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = loadSavedShuffleMode();
        if(mode == null)
        {
            mode = ShuffleMode.SEQUENTIAL;
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
        }
        return mode;
    }

    /**
     * A fixed preferences file, unlike the activity-private one that saveListState uses, so other
     * screens that open the same file share these modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws if the stored name matches no RepeatMode constant.
     */
    private RepeatMode loadSavedRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                      RepeatMode.OFF.name()));
        return mode;
    }

    private ShuffleMode loadSavedShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                       ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped; false without a service or playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        if(audioService == null || playlist == null)
            return false;

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Created on each cache-service connection and cancelled in onStop.
     */
    private PrefetchTask prefetchTask;

    // Brings the cache states of the playlist's tracks in line with the
    // cached files and the player's state.
    final class PrefetchTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set before execute; all reads go through this reference to the activity.
         */
        Audio569815 activity;

        /**
         * For each track the cache knows, a cached flag whose file is gone is cleared, and a
         * DOWNLOADED entry is flagged if its file exists or reset to NONE if not. On an unmetered
         * network a QUEUED entry is downloaded, and a PLAYING or STREAMING entry that is not the
         * service's current track becomes STOPPED. Without a service, only the file checks run.
         */
        @Override protected Object doInBackground(Object[] params)
        {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if(currentList != null && activity.cacheService != null)
            {
                boolean storageMounted = isExternalStorageMounted();
                boolean allowDownloads = !ConnectivityUtils.isMetered();

                if(activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, tracks are compared against the empty
                    // item instead of the service's current one.
                    AudioItem item = isCurrentPlaylist?
                                         activity.audioService.getCurrentItem() :
                                         AudioItem.empty();
                    int numPlaylistItems = activity.playlist.size();
                    for(int i = 0; i < numPlaylistItems && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);

                        if(track != null)
                        {
                            String url = track.uri;
                            boolean trackIsSelected = track.isSameAs(item);

                            if(activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if(cacheItem.cached)
                                {
                                    if(!(storageMounted && activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(storageMounted && activity.hasCachedFile(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // This is the state read before the updates above. For example, a
                                // DOWNLOADED entry just reset to NONE still reads DOWNLOADED here,
                                // so neither branch below fires for it.
                                CacheItem.CacheState state = cacheItem.state;
                                if(allowDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(track.isDownloadable() && !track.type.isLiveStream())
                                        activity.cacheService.requestDownload(track.uri);
                                }
                                else if((state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !trackIsSelected))
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The selected track gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; with the service stopped, continue skips it
                            // without marking a change.
                            if(isCurrentPlaylist && trackIsSelected)
                            {
                                CacheItem.CacheState cacheState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else if(activity.audioService.isPaused())
                                    cacheState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                activity.cacheService.setItemState(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file reconciliation runs. Entries whose flag
                    // already agrees with the disk, and entries neither flagged nor DOWNLOADED,
                    // are skipped and do not count as changes.
                    int numPlaylistItems = activity.playlist.size();
                    for(int i = 0; i < numPlaylistItems && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null)
                        {
                            String url = track.uri;
                            if(activity.cacheService.hasItem(url))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                if(item.cached)
                                {
                                    if(storageMounted && activity.hasCachedFile(item.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if(item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(storageMounted && activity.hasCachedFile(item.fileName))
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        @Override protected void onCancelled()
        {
        }

        @Override protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only if the task was not cancelled and something changed.
            if(!isCancelled())
            {
                if(changed)
                {
                    if(activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when no title view exists yet, so the text survives for
        // onSaveInstanceState and for later comparisons.
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * true asks for the pause button and false for the play button; a service holding another
     * playlist always gets the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
}
