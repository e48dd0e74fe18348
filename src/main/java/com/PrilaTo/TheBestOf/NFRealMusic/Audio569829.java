/*
 * Runs an audio playlist screen: a track list with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and time labels, all driven through a bound AudioService, with per-track
 * downloads handled by a bound AudioCacheService. onCreate either builds the playlist at once from
 * resource arrays or asks Audio569829_PlaylistManager to load a saved JSON file, and the loaded
 * list comes back later as a local broadcast handled by PlaylistManagerReceiver. onStart binds
 * both services and registers four local receivers, and onStop saves the playlist, unbinds and
 * unregisters, so service updates reach the views only between those two calls. Shuffle and repeat
 * modes are stored in shared preferences and copied into both the activity's playlist and the
 * service's playlist. Setting a track as ringtone, notification or alarm sound first passes a
 * write-settings check and a storage-permission request, and two pending fields hold the choice
 * until those results return.
 */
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

public class Audio569829 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Navigation helper
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();

    /**
     * Last text given to setTrackTitle. It is stored even when the title view is missing, saved in
     * onSaveInstanceState and shown again in onCreate, and several handlers compare it with the
     * "no track" string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    private static boolean enabled = true;

    /**
     * Set in onCreate; onStart and onStop register and unregister every receiver through it, so it
     * must be assigned before onStart, which the activity lifecycle ensures.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Values shown by the track info dialog (id 2). showTrackInfo fills them, onSaveInstanceState
     * stores them, and onCreate reads them back so onPrepareDialog can refill a dialog that the
     * system recreates after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is read from the view only
     * while that dialog is showing, and onPrepareDialog scrolls back to it after the description
     * text is set.
     */
    int trackInfoScrollY;

    /**
     * Root view of dialog 2, inflated in onCreateDialog. It stays null until that dialog is first
     * created, which is why onPrepareDialog and onSaveInstanceState check it before looking up
     * child views.
     */
    private View trackInfoView;

    /**
     * Cached track title view. onStop and playTrack set it to null so the next setTrackTitle finds
     * the view again, and refreshPlaybackUi reads a null value as a sign that the shown title may
     * be stale and should be replaced.
     */
    private TextView titleView;

    /**
     * Track whose details dialog 3 is fetching. It is set before showDialog(3), cleared by
     * showTrackInfo or when the load is cancelled or fails, and saved as a Parcelable so a
     * recreated activity can start the fetch again.
     */
    AudioItem pendingTrack;

    /**
     * Primary swatch color from onToolbarSwatchReady, applied as the background of the music
     * controls panel.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next icons and the color of the title and time texts;
     * applyToolbarColors replaces the start value with the toolbar theme's text color or with the
     * swatch accent.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; the active states use
     * accentColor so the two can be told apart.
     */
    private int iconColor = 0xdfffffff;

    /**
     * Background cache check started each time the cache service connects; onStop cancels it and
     * sets this to null so a finished check cannot redraw a stopped screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and the asset fallback use it to run dialog changes on that thread.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Makes the current time text blink while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick that fires
            // before any time text was set does nothing. Each later tick flips blinkOn,
            // alternating VISIBLE and INVISIBLE while the blinker runs.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Because the phase alternates, a stop can land while the text is invisible;
                // stopTimeBlink therefore forces VISIBLE after stopping the blinker.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Found in onCreate and looked up again by updatePlayPauseButtons if still null; that method
     * keeps exactly one of play and pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * The activity's own playlist. It is null until the manual list is built or the manager
     * finishes loading. It may be replaced by the service's instance in onServiceConnected when
     * both describe the same playlist, and by the manager's list on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * Compared by isNewBadHtml with a live stream URI: when they are equal, dialog 3 skips the
     * network metadata fetch and shows empty stream metadata. It survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while refreshPending is true. While it is null,
     * showRefreshAction cannot expand it and records the request in refreshSpinning instead.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for playlists that the
     * manager expands, and saved across recreation under "NeedRefreshAction".
     */
    private boolean refreshPending;
    /**
     * True when the playlist comes from the manager rather than straight from resources. Only then
     * does onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null, so no receiver is ever registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while dialog 2 is meant to be visible. Both dialog buttons clear it, and in onCreate it
     * forces a fresh playlist load with maxAge 0 so a restored dialog is not shown over an
     * outdated list.
     */
    boolean showingTrackInfo;
    /**
     * Set just before bindService and cleared on unbind. Together with serviceBound it stops
     * onStart from binding a second time while a connection is still pending, and lets onStop
     * release a bind whose connection never arrived.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in audioConnection. It is null before the first connection and after
     * onDestroy, and nearly every control path checks it before sending intents.
     */
    private  AudioService audioService;
    private  AudioCacheService cacheService;
    private AudioCacheApi dialogTask;
    /**
     * Starts as the return value of bindService in onStart, becomes true on connection, and false
     * after unbindService or a disconnect.
     */
    private boolean cacheBound;
    /**
     * The metadata fetch running for dialog 3. Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * A single Toast reused by showToast, so quick taps on shuffle or repeat replace the shown
     * text instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches: shareEnabled, ringtoneEnabled, notificationEnabled and alarmEnabled gate
     * the context menu entries and their actions, and shareVisible decides whether
     * onCreateOptionsMenu shows share as a toolbar action or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean serviceBound = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * True on a fresh launch that did not come from a notification. The first track is played once
     * both the service and the playlist are ready; refreshAdapter and onServiceConnected clear it
     * after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, or -1 for
     * none. When set, it takes precedence over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation recorded in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Current blink phase: when true, the next tick makes the current time text visible.
     */
    private boolean blinkOn = false;

    // Used to track permission requests while they are being processed
    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType is 1 for ringtone, 2 for notification sound and 3 for alarm, and the
     * same number is used as the permission request code; pendingPermissionTrack is the playlist
     * index. Both are -1 when no request is pending.
     */
    private int pendingPermissionTrack = -1;

    /**
     * -1 means not yet read. onCreate fills it from AppInfo.getLabelId once.
     */
    int appLabelId = -1;

    /**
     * Request code 50 is what requestWriteSettingsPermission passes when it opens the system
     * write-settings screen. The result code is not used; canWriteSettings checks the real
     * permission state, and the next step runs only if a choice is still pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Example: ringtone (type 1) for track 4 was pending; if the user allowed writing
        // settings, the chain continues with requestWriteStoragePermission(1, 4), otherwise both
        // pending fields are reset to -1. super.onActivityResult still runs for every request
        // code.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        requestWriteStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons wired in onCreate. Playback actions go to the service
     * as startService intents built from its own action strings, so with no bound service those
     * buttons do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            // Hands this activity's playlist to the service before starting it, so the play action
            // applies to the list shown here; retryCount is reset so earlier failures do not count
            // against this start.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist
                    // yet.
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio569829");
                }

                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // isPlayingPlaylist is true only with a non-null service that holds this playlist, and
            // the intent below depends on that service. Otherwise only the local current index
            // moves and the list redraws, and nothing starts playing.
            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Mirrors previous: the service steps to the next track when it owns this playlist;
            // otherwise the local playlist advances with MANUAL mode and the list redraws to show
            // the new current row.
            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Toggles between the two shuffle modes. getShuffleMode reads the saved preference
            // first, so the toggle follows the last saved choice even if the playlist object holds
            // something else.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            // Cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for each step; any other mode is left unchanged.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Dispatches context menu picks for list rows. The item id carries the row position, and the
     * group id chooses the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are track positions set by onCreateTrackMenu, and group ids pick the action.
        // An item id of -1 is not a track entry and goes to the superclass.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Groups 1 to 3 set a sound, 4 shares, 6 shows info, and 11 to 19 download, play, pause,
        // stop, reset a position or delete a cached file. An action whose feature switch is off
        // still returns true below, so the pick is consumed without effect.
        switch (groupId)
        {
            // The three sound types share one chain: if settings are already writable it goes
            // straight to the storage permission, otherwise it first asks for write-settings
            // access; both calls record the type and track as pending.
            case 1:
                // Set sound as ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                // Set sound as notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                // Set sound as alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // On a missing playlist or item, intent stays null and messageId names the error shown
            // in the toast instead of starting a share.
            case 4:
                // Share current selected track
                if (shareEnabled)
                {
                    Intent intent = null;
                    int messageId = 0;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String shareText = buildTrackTitle(audioItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        messageId = R.string.error_no_playlist;
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Stores the item and opens progress dialog 3; the metadata fetch itself starts in
            // onPrepareDialog for that dialog, which is also what lets it restart after
            // recreation.
            case 6:
                // Show track info for selected track
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Builds a PendingIntent that tells the service to play this track index once the
            // download finishes. It carries the playlist id, the manager prefix, the title when
            // there is one, and a pending intent that loads the saved playlist file.
            case 11:
                // Download selected track and play it when done
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // PendingIntents with flags 0 are matched on request code and intent,
                        // ignoring extras, so each one takes a fresh code here to avoid reusing
                        // one built earlier for a different track.
                        int nextCode = RequestCodeGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);

                        if (list != null)
                        {
                            playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_MANAGER_PREFIX", Audio569829_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio569829_PlaylistManager.createLoadIntent(this, "Audio569829_playlist.json");
                        PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this,
                                RequestCodeGenerator.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, nextCode,
                                playIntent, 0);

                        // With a bound cache service the download is requested directly; without
                        // one, the same request goes to AudioCacheService as a DOWNLOAD intent
                        // carrying the URI, the autoplay flag and the play intent.
                        if (pendingPlayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", true);
                                intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.track("Audio", "Play", "Audio569829");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Same download path as group 11 but with no play intent; live streams and items that
            // are not downloadable are skipped.
            case 12:
                // Download selected track without autoplay
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent fallback when it is not bound.
            case 13:
                // Cancel download for selected track
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Both groups play the row through playTrack, which moves the playlist's current index
            // and sends a play action to the service.
            case 14:
            case 15:
                // Play selected track
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Play", "Audio569829");
                break;

            // Pauses only when the service holds this playlist and the row is its current track; a
            // pause for any other row is ignored.
            case 16:
                // Pause selected track
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setPendingStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 17:
                // Stop selected track
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setPendingStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            // For the current track, the service seeks to 0 and the cache entry's stored value is
            // reset; for any other track only the cache entry is reset, which needs the bound
            // cache service.
            case 18:
                // Clear saved position of selected track
                if (audioService != null && playlist != null)
                {
                    // Set only when something was reset, so the list redraws only when a row's
                    // display may have changed.
                    boolean updateAdapter = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setPendingStart(false);

                        // If this is the current track, reset cached position to 0.
                        audioService.seekTo(0);

                        // Also clear the cached position in the cache entry.
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getItemKey(index), 0);
                        }

                        updateAdapter = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getItemKey(index), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes through the bound cache service when there is one, otherwise through a
            // DELETE intent to AudioCacheService carrying the item URI.
            case 19:
                // Delete cache file for downloaded item
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group ends here, so the pick is consumed even when a null playlist or
        // service made the action a no-op.
        return true;
    }

    /**
     * Setup order matters: inflate the controls and wire the buttons, prepare the list, restore
     * saved state, read the launch intent, and then build or load the playlist, because the
     * restored showingTrackInfo and pendingTrack choose the cache age of that load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(this);
        localBroadcastManager = local;

        setToolbarTitle(R.string.Audio569829_activity_title);

        // The stub is replaced by the controls layout. An inflated id of -1 (View.NO_ID) lets the
        // inflated root keep the id given in its own layout; when inflation returns no view the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View panel = stub.inflate();

            if (panel == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are held in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need a click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip relayout of itself when adapter contents change;
        // the linear layout manager is also kept in a field for saving and restoring the scroll
        // position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is read only while the field is still -1; it is used as the fallback share
        // text.
        if (appLabelId == -1)
        {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean restored = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pendingTrack means a track info fetch was running when the old instance
            // was destroyed; restored then makes the playlist load below skip any cached file.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                restored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown again at once, before any service connection can
            // supply a fresh title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Refresh spinner and menu state are restored so onCreateOptionsMenu can rebuild the
            // toolbar as it was.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // An auto-play track is taken only on a fresh start; after recreation it stays -1, so
            // rotating the screen does not restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from a notification sets fromNotification, so autoPlayPending is false
        // and reopening the screen does not restart playback from the first track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the list to PlaylistManagerReceiver.
        if (!(Audio569829_PlaylistManager.isLoading(this)))
        {
            // The manager is not loading or expanding a playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio569829_track_types, R.array.Audio569829_track_files);

            if (playlistExpandable)
            {
                // Automatic playlist; expand it
                refreshPending = true;

                // Use cached playlist file unless we show track info dialog or there's a pending track info load in progress
                long maxAge = showingTrackInfo || restored ? 0L : 86400000L;

                // On a plain start a saved file no older than 86400000 ms, one day, may be used;
                // the dialog and restore cases pass 0 instead. The list arrives later through
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(maxAge);
            }
            else
            {
                // Manual playlist; load it
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // Uses the same playlist id that expandPlaylist gives its builder. The list is
                // built on this thread from the four resource arrays, with modes taken from the
                // saved preferences.
                expander.id = "Audio569829/playlist_5";

                Playlist.PlaylistBuilder tracks = expander.fromResources(
                        this,
                        R.array.Audio569829_track_files,
                        R.array.Audio569829_track_titles,
                        R.array.Audio569829_track_descriptions,
                        R.array.Audio569829_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                // Installs the adapter for the new list; if the service is already connected this
                // can also start auto-play.
                refreshAdapter();
            }
        }
        else
        {
            // The manager is loading or expanding a playlist already
            if (savedInstanceState == null)
            {
                // Allow playlist expansion if appropriate
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio569829_track_types, R.array.Audio569829_track_files);

                // Refresh playlist if applicable
                refreshPending = playlistExpandable;
            }

            // Shows the refresh spinner, or records it in refreshSpinning to be shown once the
            // menu exists.
            if (Audio569829_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, ad);

        // getDefaultDisplay is deprecated but still returns the display whose rotation is
        // recorded.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        //noinspection deprecation
        Display dpy = wm.getDefaultDisplay();

        if (dpy != null)
        {
            displayRotation = dpy.getRotation();
        }

        // Set accent color here to default
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they
     * load. With managed dialogs these views are built once per id, and onPrepareDialog fills them
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it; both OK
            // and cancel clear showingTrackInfo so the dialog is not restored later.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder
                        builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                Dialog dialog = builder.create();
                return dialog;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress cancels the running fetch and removes dialog 3, so the
                // next showDialog(3) builds a fresh dialog; without a running task the cancel
                // leaves the fields untouched.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, shows share as a toolbar action or removes it, and keeps the
     * refresh item only while refreshPending. A spinner requested before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item as an action if enabled
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshPending)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass variant that takes the inflater and menu, passing true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows the content ad again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, ad);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference, so any later callback on
     * this instance finds no service to act on.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        // The blinking time would otherwise go on ticking on the destroyed activity's views.
        timeBlinker.stop();

        super.onDestroy();
    }

    /**
     * consumed decides whether the superclass also sees the item. The shuffle items set their mode
     * and still report false, so the superclass handles them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;
        switch (item.getItemId())
        {
            // Shows a toast only; no scrolling to the current track happens here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Saves the list's scroll position first, then asks the manager to expand the playlist
            // again, which also shows the refresh spinner.
            case R.id.refresh:
                // Aggressive playlist refresh
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio569829");
                break;

            // Share text comes from the service's now-playing text when it has a track, from the
            // playlist's current item otherwise, and from the app label as a last resort.
            case R.id.share:
            {
                String shareText = "";

                // Example: now-playing text "Song" for a web link item gives the "listening to"
                // string for "Song", then a space and the item URI. A now-playing text equal to
                // "no track" is not used.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isWebLink())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildTrackTitle(audioItem);
                    }
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            default:
                consumed = false;
                break;
        }

        if (consumed)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, playback state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListIndex();
        retainingConfig = false;
    }

    /**
     * Dialog 2 gets its text from the trackInfo fields; dialog 3 starts the metadata fetch for
     * pendingTrack. This method runs on every show, including when the system recreates a managed
     * dialog after a configuration change.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (text != null)
                        {
                            // An empty or null title shows the "track has no title" text instead.
                            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        // Artist, album, year, stream info and description each have a heading, a
                        // divider line and a value; when the value is null or empty all three are
                        // GONE, so no empty section is left.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (valueView != null)
                            {
                                valueView.setText(trackInfoArtist);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }

                            if (valueView != null)
                            {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (valueView != null)
                            {
                                valueView.setText(trackInfoAlbum);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }

                            if (valueView != null)
                            {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (valueView != null)
                            {
                                valueView.setText(trackInfoYear);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }

                            if (valueView != null)
                            {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (valueView != null)
                            {
                                valueView.setText(trackInfoShoutcast);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }

                            if (valueView != null)
                            {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (valueView != null)
                            {
                                valueView.setText(trackInfoDescription);
                                valueView.setVisibility(View.VISIBLE);

                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scroll != null)
                                {
                                    // Scrolling is posted so it runs after the new description has
                                    // been laid out; scrolling earlier would be limited by the old
                                    // content height.
                                    scroll.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }

                            if (valueView != null)
                            {
                                valueView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Chooses a fetcher by item kind: live streams use StreamMetadataTask unless the URI
            // equals lastBadHtml, other non-asset items use MediaMetadataTask on the URI, and
            // bundled assets use AssetMetadataTask on an opened file descriptor.
            case 3:
                if (pendingTrack != null)
                {
                    final AudioItem item = pendingTrack;
                    // For a URI equal to lastBadHtml, showTrackInfo gets empty metadata straight
                    // away, so the dialog shows only the title and description.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrack = item;
                            StreamMetadataTask.LoadListener listener = new Audio569829_StreamMetadataListener(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = item;
                        InfoCallback listener = new Audio569829_TrackInfoCallback(this, item);

                        if (!item.isAsset())
                        {
                            MediaMetadataTask task = new MediaMetadataTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;

                            try
                            {
                                String assetPath = item.uri;

                                String folder = playlist != null ? playlist.assetFolder : null;

                                // Asset URLs are relative to the playlist folder, when it has one.
                                // For example, folder "music" and URL "a.mp3" open "music/a.mp3".
                                // A playlist still loading after a restore gives no folder.
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }

                                // openFd throws IOException, for example when the asset is missing
                                // or stored compressed, which leads to the catch below.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            }
                            catch (IOException ex)
                            {
                                // Clears the task and pending track, then posts a fallback that
                                // runs on the main thread after this method returns.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio569829_AssetInfoFallback(this, item));
                                }
                            }
                        }
                    }
                }
                else
                {
                    // There is no track to query, for example after a restore where the load was
                    // abandoned, so the progress dialog is removed at once and a toast says so.
                    if (handler != null)
                    {
                        handler.post(new Audio569829_NoTrackInfo(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes before the menu is
     * shown; an unknown repeat mode leaves OFF checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(menuId);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (currentMode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(menuId);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed to requestPermissions. On a grant the sound
     * is set for the pending track; a denial does nothing. The pending fields are reset after
     * every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only manager-backed playlists react on restart: an EXPANDED status re-expands from
     * resources, and a SAVED status reloads the saved file, accepting one up to one day old. Any
     * other status leaves the current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio569829_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending track is stored only while a fetch
     * runs, and the scroll offset is read from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scroll = trackInfoView.findViewById(R.id.scrollview);

                if (scroll != null)
                {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with its START action unless bound or binding already, binds the
     * cache service, registers the four receivers, then refreshes the controls from whatever
     * service state is known.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService's return value marks the cache as bound at once, so onStop unbinds it even
        // if the connection never arrives.
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers use the local broadcast manager, so only broadcasts sent through it inside
        // this app reach them.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.DELETED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this shows the "no track" state; audioConnection calls it
        // again once the service is known.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves a manager-backed playlist unless a save is already running,
     * cancels the cache check, unbinds both services, unregisters all receivers and drops the
     * cached title and seek bar views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio569829_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding covers a connection that never completed, so an onStop during binding
        // releases the bind too.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null, progressUpdater stops rescheduling itself, so the once-per-second
        // loop ends while the screen is stopped.
        titleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears refreshSpinning, so a stopped screen never
        // restarts a spinner on its own.
        hideRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio569829_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * A tap on a row plays it; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio569829");
    }

    /**
     * Each item's id is the row position and its group is the action number that
     * onContextItemSelected reads back. Entries exist only for a valid index, and the ringtone
     * entry needs a device with telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A primary value of -1 means no swatch color, and the controls keep their background. The
     * accent is passed on, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        if (primary != -1)
        {
            toolbarColor = primary;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets accentColor and iconColor, then tints every control that exists. The transport icons
     * and time and title texts use accentColor; shuffle and repeat use iconColor.
     */
    private void applyToolbarColors(int swatchAccentColor)
    {
        if (swatchAccentColor == -1)
        {
            int toolbarTheme = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeStyle(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = swatchAccentColor;
        }

        // iconColor starts equal to accentColor and becomes the theme's accent when a toolbar
        // theme resolves, with accentColor passed as the default.
        iconColor = accentColor;
        int toolbarTheme = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            iconColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeStyle(this, toolbarTheme), accentColor);
        }

        ImageView buttonIcon = (ImageView) findViewById(R.id.play);

        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonIcon = (ImageView) findViewById(R.id.pause);

        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView buttonText = (TextView) findViewById(R.id.track_title);

        if (buttonText != null)
        {
            buttonText.setTextColor(accentColor);
        }

        buttonText = (TextView) findViewById(R.id.time_current);

        if (buttonText != null)
        {
            buttonText.setTextColor(accentColor);
        }

        buttonIcon = (ImageView) findViewById(R.id.prev);

        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonIcon = (ImageView) findViewById(R.id.next);

        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        buttonIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        buttonText = (TextView) findViewById(R.id.time_total);

        if (buttonText != null)
        {
            buttonText.setTextColor(accentColor);
        }
    }

    /**
     * Runs only after both permissions are settled. It checks external storage, the playlist, the
     * index and the item kind in turn, and shows a toast for the first check that fails before
     * handing the item to SetRingtoneService.
     */
    private void setAsSound(int track, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Example: a device reporting PHONE_TYPE_NONE asking for TYPE_RINGTONE
                        // gets the Wi-Fi toast; notification and alarm sounds are still allowed
                        // there.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service receives the item, the playlist's asset folder for
                            // resolving asset paths, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item from the adapter; with no
     * adapter or no item at that index nothing plays. The service gets this playlist and a play
     * intent for the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setPendingStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", index);
                startService(intent);

                // The title view is dropped so the next setTrackTitle looks it up again.
                titleView = null;

                // If the service is not bound yet, the play intent is also used to bind it, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException; the callers here pass only the three types.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Hands the manager an empty playlist shell with this screen's id and current modes through
     * its static setter, then the resource array ids and file name. The expanded list is read back
     * from getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio569829_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio569829/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio569829_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569829_track_files);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569829_track_titles);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569829_track_descriptions);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569829_track_types);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569829_playlist.json");
        // Asks the manager to save the expanded list to the JSON file, so the next start can load
        // it instead of expanding again.
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * loadSavedShuffleMode returns a mode whenever preferences exist, because it defaults to
     * SEQUENTIAL; the playlist and service fallbacks apply only when getPrefs returns null.
     * Example: nothing saved gives SEQUENTIAL even if the service's list is shuffled.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode: the saved preference, defaulting to OFF, wins, and the playlist
     * and service are consulted only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mode preferences live in a named file; the scroll position uses getPreferences, a separate
     * per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a constant name;
            // setRepeatMode writes mode.name(), which valueOf accepts.
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in iconColor; SHUFFLE keeps the drawable and tints
     * it accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turning shuffle on, then to the
     * service's playlist, updates the indicator, saves the choice and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist can be a different object from the local one, so it gets the same
        // mode and is shuffled only when its order differs from the local list.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Don't shuffle the same playlist twice
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so a getShuffleMode call right after already sees the new
        // mode.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor, and
     * ALL_TRACKS the repeat icon, which ends up tinted accentColor by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so playback follows it at once, then the local playlist, the
     * indicator and the saved preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The toast is created once with empty text and reused; an empty or null message shows
     * nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, restores the
     * scroll position, then may start auto-play when both the playlist and the service exist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio569829));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved scroll position each time the playlist is installed or replaced.
        restoreListIndex();

        // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays and
        // both flags clear. If the service is playing some other list, nothing plays, but the
        // flags still clear.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Start playing the track requested by the launching intent
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                // Start playing first track
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Neither auto-play request is pending, so there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Before Android M there is no runtime write-settings permission, so this reports true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending choice, then either asks for WRITE_EXTERNAL_STORAGE, showing a rationale
     * dialog first when the system suggests one, or, if it is already granted, sets the sound at
     * once and clears the pending fields.
     */
    private void requestWriteStoragePermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The dialog's OK button issues the request with pendingPermissionType as its code;
            // Cancel, any other button or dismissing the dialog clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                boolean cancel = false;
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio569829.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        cancel = true;
                                        break;

                                    default:
                                        cancel = true;
                                        break;
                                }

                                if (cancel)
                                {
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );

                return;
            }
            else
            {
                // The type doubles as the request code, which onRequestPermissionsResult maps back
                // to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // An unknown type falls through the switch without setting anything, but the pending
            // fields are still cleared.
            switch (type)
            {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult continues the chain from there. Cancelling clears the pending
     * choice.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        boolean cancel = false;
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.PrilaTo.TheBestOf.NFRealMusic"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                cancel = true;
                                break;

                            default:
                                cancel = true;
                                break;
                        }

                        if (cancel)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Only the file name and maximum age go to the manager; the answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter leads to an expansion from resources.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.action.LOAD", null, this, Audio569829_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569829_playlist.json");
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With a menu item, its action view is expanded as the spinner; without one, refreshSpinning
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, the playlist's playback state name and its current
     * index to the activity's own preferences.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example an empty list, is stored as row 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Pause is shown only when the service is playing and holds this playlist; in every other case
     * play is shown, so a service busy with another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean play = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (play)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (play)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved and compared even
     * when the title view is not available.
     */
    private void setTrackTitle(String format)
    {
        statusText = format;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(format);
        }
    }

    /**
     * setCurrentTimeText and setTotalTimeText look their views up once and then keep them in
     * fields.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; the
     * cancel listener covers dismissal with back or an outside tap.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Example: title "A", artist "B", album empty and year "1999" give "A (B, 1999)". A web link
     * then adds a space and the URI, and an item without a title uses its URI alone. The result is
     * always wrapped in the "listening to" string.
     */
    private String buildTrackTitle(AudioItem item)
    {
        String itemText = "";

        if (item != null && item.title != null && item.title.length() > 0)
        {
            itemText = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear)
            {
                itemText += " (";

                if (hasArtist)
                {
                    itemText += artist;

                    if (hasAlbum)
                    {
                        itemText += ", " + album;
                    }

                    if (hasYear)
                    {
                        itemText += ", " + year;
                    }
                }
                else
                {
                    if (hasAlbum)
                    {
                        itemText += album;

                        if (hasYear)
                        {
                            itemText += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            itemText += year;
                        }
                    }
                }

                itemText += ")";
            }

            // Web links get their URI appended so the shared text carries the link.
            if (item.isWebLink())
            {
                if (itemText.length() > 0)
                {
                    itemText += " ";
                }

                itemText += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            // With neither a title nor a URI the text stays empty, but the "listening to" wrapper
            // below still applies.
            itemText = item.uri;
        }

        return getString(R.string.listening_to, itemText);
    }

    /**
     * The playlist travels through the manager's static setter, and only the file name goes in the
     * intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.action.SAVE", null, this, Audio569829_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569829_playlist.json");
        Audio569829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; CacheSyncTask also calls this from
     * its background thread.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);

    }

    /**
     * Needs the time view to be known; it then stops blinking and leaves the text visible whatever
     * phase it was in.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist list)
    {
        // Keeps the service on the track it is playing while handing it a freshly loaded copy of
        // the same playlist. If the service holds a playlist that neither matches the local one
        // nor is the same playlist as list, it returns without handing over.
        if (audioService != null && list != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                Playlist.ensureInitialized();

                // Example: the service plays URI X at index 2 of its old list; in the new list X
                // sits at index 5. If index 2 no longer names the service's current item, it is
                // found by item and then by URI, and list's current index becomes 5.
                if (!current.matches(playlist))
                {
                    if (!current.isSamePlaylist(list))
                    {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    if (index == -1 || !(AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = list.indexOf(item);

                            if (index == -1)
                            {
                                index = list.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (list.isValidIndex(index))
                    {
                        list.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service had a playlist, so the new
                // list shows the same playing or paused state.
                list.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or a compatible one; the service then plays
            // from list and its retry count starts from zero.
            audioService.setPlaylist(list);
            audioService.retryCount = 0;
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. When the service does not
     * hold this playlist, everything resets to the "no track" state and the list redraws.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (!audioService.hasTrack())
                {
                    seekBar.setProgress(0);
                }
                else
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unknown or shows "no track", so a
                    // title or error text set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String text = "";

                    // A position or duration of -1 means none is known; the bar shows 0 and the
                    // text "0:00". Otherwise TimeFormat formats the value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        text = TimeFormat.format(duration);
                    }
                    else
                    {
                        text = "0:00";
                    }

                    setTotalTimeText(text);

                    // Starts the once-per-second progress loop; progressUpdater keeps rescheduling
                    // itself while the service is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // Only user drags seek, and only while the service still holds this playlist; the
                // time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar view, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Runs at the end of the playing branch, so the buttons match the service's
                // playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The reset path also stops the blink and redraws the list so no row still looks
                // active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a bound service whose playlist is the same playlist as the one shown here;
     * most controls and the service receiver depend on this check.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler, so it runs on the
     * main thread whichever thread the metadata callback uses.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata stats)
    {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String format;

                    // Non-empty stream metadata puts its details under the title after a blank
                    // line and builds the stream block; empty metadata leaves only the title.
                    if (stats != null && stats != StreamMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        if (stats.getDetails().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + stats.getDetails();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the system line separator: online or offline,
                        // current and total listeners, peak listeners, maximum listeners and
                        // bitrate.
                        format = getString(stats.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.totalListeners) + newline +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        format = "";
                    }

                    trackInfoShoutcast = format;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those sections, and the scroll offset resets for the new content.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URI is never new; otherwise any URI different from lastBadHtml is.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs once per second while playing, updating the bar and current time. It stops rescheduling
     * when the service or seek bar is null or playback stops, so onStop and a pause both end the
     * loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String text = TimeFormat.format(position);
                        setCurrentTimeText(text);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }

                    // 1000 ms is the update interval; each run posts the next one only while the
                    // service reports it is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000); // 1sec.
                    }
                }
            }
        }
    };

    /**
     * On connection, takes the service from the binder, refreshes the controls, starts the blink
     * for a paused track of this playlist, reconciles the two playlists and then handles pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; its get() result is checked for null by
            // the code that follows.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                {
                    timeBlinker.start();
                }
            }

            // An empty or missing service playlist is replaced by the local one. When both are the
            // same playlist, the activity adopts the service's instance so both share one current
            // index and state.
            if (playlist != null && audioService != null)
            {
                Playlist list = audioService.getPlaylist();

                if (list == null || list.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPendingStart(false);
                }
                else if (playlist.isSamePlaylist(list))
                {
                    playlist = list;
                    audioService.retryCount = 0;
                    audioService.setPendingStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(list);
                    }
                }

                // This is the same autoplay rule as in refreshAdapter: the track starts only when the
                // service is stopped, or paused on a different list. Both flags are cleared so the
                // request runs only once.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                if (autoPlayTrack >= 0)
                {
                    // Start playing the track requested by the launching intent
                    if (idle)
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Start playing first track
                    if (idle)
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }

            // The indicators are set after connecting because the service may affect
            // getShuffleMode and getRepeatMode when no preferences exist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the shared cache file, queues the per-screen cache file for merging
     * and deletion, and starts CacheSyncTask to check this playlist against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.queueMergeAndDelete("Audio569829_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio569829.this;
            cacheTask.execute();
        }

        // Clears the bound flag and dialogTask; cacheService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            dialogTask = null;
        }
    };

    /**
     * Checks every playlist item against its cache entry in the background and reports whether any
     * entry changed, so onPostExecute can redraw the list. It reads the activity's fields through
     * the activity field set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio569829 activity;

        @Override
        protected Boolean doInBackground(Object...params)
        {
            // Stays false when no entry changed, and then onPostExecute skips the redraw.
            boolean changed = false;

            // With no playlist or no cache service there is nothing to check, and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean mounted = isExternalStorageMounted();
                boolean canDownload = ConnectivityUtils.isConnected();

                // With a bound audio service, the check also corrects playing states and restarts
                // queued downloads; without one, only the file checks below run.
                if (activity.audioService != null)
                {
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, current is the empty item, and the
                    // matches checks below keep playing states from being set for this list.
                    AudioItem current = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            // Entries are keyed by item URI; items without an entry are skipped
                            // except for the current track handling below.
                            if (activity.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                if (cacheItem.cached)
                                {
                                    // Verify existence of cache entry file
                                    boolean hasCacheFile = mounted &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!hasCacheFile)
                                    {
                                        // Cache file does not exist; unlock the item
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Verify existence of cache entry file
                                        boolean hasCacheFile = mounted &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                        if (hasCacheFile)
                                        {
                                            // Lock available cache entry that is not locked
                                            activity.cacheService.setItemFlag(key, true);
                                        }
                                        else
                                        {
                                            // Downloaded state without a cache file; reset the cache status
                                            activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are requested again only while connected, and
                                // only for downloadable items that are not live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Track was queued for download
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Track is in playing state but playlist doesn't match the active playlist,
                                    // or track does not match the item currently playing in the active list,
                                    // so correct the current state back to stopped
                                    if (!matches || !isCurrent)
                                    {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track of this playlist gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves its entry
                            // unchanged.
                            if (matches && isCurrent)
                            {
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;

                                if (activity.audioService.isPlaying())
                                {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemState(key, state);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setItemState(key, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service, entries get only the file checks; playing states
                    // and queued downloads are left as they are.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;

                            if (activity.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                if (cacheItem.cached)
                                {
                                    // Verify existence of cache entry file
                                    boolean hasCacheFile = mounted &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!hasCacheFile)
                                    {
                                        // Cache file does not exist; unlock the item
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Verify existence of cache entry file
                                        boolean hasCacheFile = mounted &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                        if (hasCacheFile)
                                        {
                                            // Lock available cache entry that is not locked
                                            activity.cacheService.setItemFlag(key, true);
                                        }
                                        else
                                        {
                                            // Downloaded state without a cache file; reset the cache status
                                            activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The result goes to onPostExecute on the main thread.
            return changed;
        }

        /**
         * Redraws only when the task was not cancelled, an entry changed and the list view exists.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the manager's results. A loaded list replaces the local one, is synced to the
     * service and saved again; when no saved list exists the playlist is expanded; an expanded
     * list replaces the local one and hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isPlaying is computed before the field is replaced, so it tests the service
                // against the old list; a service with no playlist also counts as playing this
                // one.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio569829_PlaylistManager.getCurrentPlaylist();

                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Saved modes are applied before syncing, so the service's copy carries the
                    // current preferences.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();

                    // When the service was on the old list or had none, it switches to the new one
                    // even if syncServicePlaylist returned without handing it over.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list exists, so the playlist is rebuilt from resources;
                // PLAYLIST_EXPANDED follows when that finishes.
                expandPlaylist();
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as the loaded case, without saving again and without refreshing
                // the controls, followed by hiding the spinner.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio569829_PlaylistManager.getCurrentPlaylist();

                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when the manager returned no list, so the spinner cannot stay on after
                // an expansion.
                hideRefreshAction();
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569829.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING reacts, by hiding the spinner. valueOf throws
                // IllegalArgumentException for a status string that names no PlaylistStatus
                // constant.
                String statusString = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored while the service
     * does not hold this playlist, so another screen's playback never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.STATE");
                intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlaybackState constant; it throws for
                // any other string.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the position to 0.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows play and starts blinking the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }

                        break;

                    // The seek bar is looked up again if onStop cleared it, so the reset reaches
                    // the view.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Example: after a stop with "Song" as title, the title becomes empty; a
                        // title already showing "no track" is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Redraws the list after every state change so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position comes from the SEEK_POSITION extra, 0 when absent; it is applied
                // only while the seek bar is known.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows "no track". Example: while stopped, a non-empty text
                // with a title other than "no track" blanks the title instead of showing the new
                // text.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR".equals(action))
            {
                // The error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String error = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }
}
