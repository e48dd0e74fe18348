/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService, and offers
 * per-track actions: track info, sharing, download and cache handling, and setting a track as
 * ringtone, notification or alarm sound. onCreate either builds the playlist straight from
 * resource arrays or, when Playlist.isExpandable reports an expandable list, asks
 * Audio569805_PlaylistManager to load, expand or save it, with the results coming back to
 * PlaylistManagerReceiver as local broadcasts. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes all of it, so the service fields are only live
 * between those two calls. The control bar, seek bar and mode icons follow the service state,
 * refreshed when the connection comes up and on each state broadcast for this playlist. Shuffle
 * and repeat modes live in shared preferences and are copied into both the activity's and the
 * service's playlist.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * PlaylistAdapter is built with this activity as its item-click and context-menu listener, so list
 * taps arrive in onTrackSelected and long presses in onCreateTrackMenu, while View.OnClickListener
 * serves the play, pause, previous, next and mode buttons wired in onCreate. Fields such as
 * playlist, audioService and audioCacheService are shared by the lifecycle methods, the receivers,
 * the service connections and CacheSyncTask, whose doInBackground reads them from a background
 * thread.
 */
public class Audio569805 extends AndromoActivity implements
	View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet read. onCreate fills it from AppInfo.getLabelId once.
     */
    int appLabelId = -1;

    /**
     * Request code used in permission request.
     */
    private int permissionRequestCode = -1;

    /**
     * The track index for the pending permission request.
     */
    private int pendingTrackIndex = -1;

    /**
     * The player type to use.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Yields "audio_event": the type name lower-cased with a fixed suffix appended.
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Indicates whether the activity should handle custom window color from preferences.
     * @return true to have the activity handle the custom window color, false otherwise.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /***
     * Retrieves the string array of parent activity class names from
     * resources.
     * @return the string array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Helper that decides whether the parent activity can be reached.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    /**
     * Indicates whether navigation up to parent activity should be enabled.
     * @return true if the parent activity is reachable, false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by all instances of this activity, so the result
        // depends only on this context and the literal key passed in.
        return navHelper.isReachable(this,  "material");
    }

    /**
     * Indicate if this is a detail activity.
     * @return true if this is a detail activity, false otherwise.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Indicates whether this activity uses the Toolbar for the action bar.
     * @return true to configure the Toolbar as the action bar, false otherwise.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The receiver for status broadcasts from the audio service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * The receiver for status broadcasts from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The receiver for status broadcasts from the set-ringtone service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The toast message.
     */
    private Toast toast = null;

    /**
     * The color used for the player controls.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * The color used to tint dimmed icons.
     */
    private int tintColor = 0xdfffffff;

    /**
     * The current toolbar color.
     */
    private int toolbarColor;

    /**
     * Flag indicates if the audio service is connected.
     */
    private boolean serviceBound = false;

    /**
     * Flag indicates if binding to the audio service is in progress.
     */
    private boolean serviceBinding = false;

    /**
     * Indicates if the ringtone menu should be displayed.
     * The default is true.
     */
    private boolean showRingtoneMenu = true;

    /**
     * Indicates if the notification sound menu should be displayed.
     * The default is true.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean showNotificationMenu = true;

    /**
     * Indicates if the alarm sound menu should be displayed.
     * The default is true.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean showAlarmMenu = true;

    /**
     * Indicates if the share track info menu should be displayed.
     * The default is true.
     */
    private boolean showShareMenu = true;

    /**
     * Flag indicates if the share action should be shown as an action item.
     * The default is true.
     */
    private boolean showShareAction = true;

    /**
     * The audio service object.
     */
    private AudioService audioService;

    /**
     * Flag indicates if the audio cache service is bound (from the bind on, before it connects).
     */
    private boolean cacheServiceBound;

    /**
     * The audio cache service object.
     */
    private AudioCacheService audioCacheService;

    /**
     * Flag toggled by the blinker to show or hide the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick first applies blinkVisible and then flips it, so successive ticks alternate the
     * current time text between shown and hidden. Ticks before setCurrentTime has looked up the
     * view do nothing. stopBlinking halts the timer and forces the text visible, so an ended pause
     * never leaves the time hidden.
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
     * Created when the activity is instantiated on the main thread, so runnables posted to it run
     * on the UI thread; onPrepareDialog and onTrackInfoLoaded use it to defer dialog removal,
     * toasts and dialog display.
     */
    private final Handler handler = new Handler();

    /**
     * Runnable to update the seek bar position.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position from the service on each tick. A position of -1 is still written
            // to the seek bar, which clamps it to 0, while the time text shows "0:00" instead of a
            // formatted -1.
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // The loop reposts only while the service reports playing, so it ends on its own
                // after pause or stop without being removed; updatePlayerView starts it again when
                // playback is seen.
                if (audioService.isPlaying()) {
                    // Repeat in one second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Build a label for the given track.
     * @return the track label.
     */
    private String buildTrackLabel(AudioItem item) {
        // Builds "title (details)", where details joins the non-empty album, artist and year with
        // ", " in that order. Example: title "Song", album empty, artist "Band", year "1999" gives
        // "Song (Band, 1999)"; with all three empty it is just "Song".
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    name = title + " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name +=  ")";
                } else {
                    name = title;
                }
                // For a web link the item's uri follows after a single space, for example "Song
                // (Band)" then a space and the uri.
                if (item.isWebLink()) {
                    if (name.length() > 0) name += " ";
                    name += item.uri;
                }
            } else {
                // Without a title the uri alone names the track; with neither, or with a null
                // item, the name stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            }
        }
        // The name, even when empty, is always formatted into the listening_to string, so callers
        // receive the wrapped text rather than the bare label.
        return getString(R.string.listening_to, name);
    }

    /**
     * Remembers the sound type and track in permissionRequestCode and pendingTrackIndex so
     * onActivityResult can resume after the system write-settings screen returns with request code
     * 50. Any answer other than yes, and cancelling the dialog, reset both to -1 so a stale
     * request is not resumed later.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Ask the user to grant the write settings permission.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app directly
                            // instead of the general list.
                            intent.setData(Uri.parse("package:com.PrilaTo.TheBestOf.NFRealMusic"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Accepts only RingtoneManager type constants and throws IllegalArgumentException for anything
     * else. The request codes 1 to 3 used elsewhere in this class are not the same values:
     * TYPE_ALARM is 4, so code 3 must be translated before it reaches here.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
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

    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant only from API 23 (M); earlier versions report
        // true so the storage step runs directly.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? android.provider.Settings.System.canWrite(this)
                : true);
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
        // phone. The result hides the ringtone context entry and makes setSoundFromTrack refuse
        // ringtones with the unable_to_set_ringtone_on_wifi toast.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks if external storage is mounted.
     * @return true if the external storage state is mounted
     */
    private static boolean isStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount reports a different state string
        // and is treated as not mounted by the ringtone and cache-sync paths.
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Set ringtone with check for permission to write.
     * @param type The request code (1 ringtone, 2 notification, 3 alarm).
     * @param index The track index.
     */
    @SuppressLint("NewApi")
    private void setSoundWithPermission(int type, int index) {

        // Save the pending request until the user responds.
        permissionRequestCode = type;
        // The codes stay set while the system permission prompt or the rationale dialog is open;
        // onRequestPermissionsResult and the dialog's negative and cancel paths clear them again.
        pendingTrackIndex = index;

        // If we do not have permission, ask for it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears when the system says an explanation is due, typically
            // after an earlier refusal; its yes button requests the permission with
            // permissionRequestCode, which still holds the type passed in here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a message and request the permission after the message is dismissed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio569805.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult receives 1,
                // 2 or 3 and maps each to its RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }

        } else {
            // Permission is granted, so do the operation now.
            switch (type) {
                // Codes 1, 2 and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
                // other code does nothing.
                case 1: setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setSoundFromTrack(index, RingtoneManager.TYPE_ALARM); break;
            }
            // Cleared at once because the work has already been started and nothing is left
            // waiting.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Set ringtone for selected track.
     * @param type The ringtone type being set.
     * @param trackIndex The playlist index.
     */
    private void setSoundFromTrack(int trackIndex, int type) {
        // The track index comes first and the RingtoneManager type second. Checks run in order:
        // mounted storage, a playlist, a valid index, an item that is not a live stream, then
        // telephony for ringtones only; each failure shows its own long toast and starts nothing.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex)
                    : null;
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        // A ringtone requires a phone. Notification and alarm sounds do not.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Copying and registering the sound happen in SetRingtoneService,
                            // which receives the item, the playlist's asset folder and the type as
                            // extras; SetRingtoneReceiver is registered for its RINGTONE_SET and
                            // ERROR actions.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String soundType = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Reached only when external storage is not mounted; the toast names the sound type
        // through getSoundTypeName, which throws for a value that is not a RingtoneManager type.
        String soundType = getSoundTypeName(type);
        String message = getString(R.string.unable_to_set_no_external_storage, soundType);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Displays a message with yes/no buttons.
     * @param message The message text.
     * @param callback The listener to receive click events.
     * @param onCancel The listener to receive cancel events.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener onCancel) {
        // The same listener serves both buttons, so callbacks must switch on which to tell yes
        // from no. Dismissing the dialog without a button, for example with back, goes to the
        // cancel listener instead, which is why every caller passes one that clears its pending
        // state.
        Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, callback)
            .setNegativeButton(android.R.string.no, callback)
            .setOnCancelListener(onCancel)
            .create();

        alertDialog.show();
    }

    /**
     * Load the playlist.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load this screen's saved JSON file, passing maxAge
        // in milliseconds. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // makes PlaylistManagerReceiver expand the playlist from resources instead.
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.action.LOAD",
            null,
            this,
            Audio569805_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569805_playlist.json");
        intent.putExtra(
            "com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }

    /**
     * Refresh the playlist view.
     */
    private void refreshPlaylistView() {
        // The adapter is created on the first call and afterwards only handed the new playlist;
        // restoreListPosition then scrolls to the row saved by saveListPosition.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio569805));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                // Auto-play happens at most once: a requested track index wins over
                // autoPlayPending, and both are cleared whether or not playback starts. It starts
                // only on a stopped service or one paused on another playlist, so a track of this
                // playlist that is playing or paused is not restarted. Without a service yet the
                // flags stay set and playbackConnection applies the same rule on connect.
                if (autoPlayTrack >= 0) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || audioService.isPaused() && !current ) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)  {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || audioService.isPaused() && !current) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Change the repeat mode and display a toast message.
     * @param mode The new repeat mode,
     * @param msg The toast message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Pushes the mode to the service, the activity's playlist, the icon and the app
        // preferences. The preference is what getRepeatMode reads first, so it decides the mode on
        // later launches; commit writes synchronously before returning.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        //noinspection ConstantConditions
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            //noinspection ConstantConditions
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set the shuffle mode and display a toast message.
     * @param mode The new shuffle mode,
     * @param msg The toast message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The activity's list is shuffled first. The service's list is shuffled too only when its
        // order differs from that result, so a service list already in the new order is left as it
        // is.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                    ) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        //noinspection ConstantConditions
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            //noinspection ConstantConditions
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Updates the shuffle icon to show shuffle mode.
     * @param mode The shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolours with primaryColor and keeps whichever drawable is set; SEQUENTIAL
        // and any other value reset the shuffle drawable and dim it with tintColor.
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat icon to show the repeat mode.
     * @param mode The repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable; OFF, ALL_TRACKS and any other value use
        // the plain repeat drawable, so only the colour tells OFF (tintColor) from ALL_TRACKS
        // (primaryColor).
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line above, so the icon shows
                    // primaryColor with SRC_IN.
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Restore the playlist adapter position.
     */
    private void restoreListPosition() {
        // Reads getPreferences, the activity's own private file rather than getAppPreferences, so
        // the position is kept apart from the mode settings; the index is 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        //noinspection ConstantConditions
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the playlist adapter position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, for example an empty list or a row taller than the screen, so
            // 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            //noinspection ConstantConditions
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                //noinspection ConstantConditions
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state name and current index are stored in the same file as the
                    // scroll position.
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
     * Returns a persistent application preferences object.
     * @return The shared preferences object.
     */
    private SharedPreferences getAppPreferences() {
        // The fixed file name means every instance reads and writes the same REPEAT_MODE and
        // PLAYLIST_MODE keys.
        return getSharedPreferences("com.PrilaTo.TheBestOf.NFRealMusic.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Show a toast message.
     * @param msg The message.
     */
    private void showToast(String msg) {
        // One Toast object is reused with its text replaced, so quick successive mode changes
        // update a single message instead of queueing several; null or empty text shows nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Determine if the currently loaded playlist is the one in the audio service.
     * @return true if it is, false otherwise.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSamePlaylist with this one, in any
        // playback state; false before the service connects or while no playlist exists.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Update the play controls.
     * @param playing Flag indicates if playing.
     */
    private void updatePlayControls(boolean playing) {
        // When both buttons exist exactly one is visible. Pause shows only if the caller reports
        // playing and the service holds this playlist, so playback of another playlist still shows
        // a play button here.
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * The preference wins. readShuffleMode returns SEQUENTIAL when the key is missing and null
     * only when no preferences object comes back, so the playlist, service and SEQUENTIAL
     * fallbacks below apply only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored preference first, which defaults to OFF when unset.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name,
     * so only names written by applyShuffleMode belong under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        String name = null;
        SharedPreferences preferences = getAppPreferences();
        //noinspection ConstantConditions
        if (preferences != null) {
            name = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
        }
        return name != null
                ? Playlist.ShuffleMode.valueOf(name)
                : null;
    }

    /**
     * Same contract for REPEAT_MODE, whose values are written by applyRepeatMode.
     */
    private Playlist.RepeatMode readRepeatPref() {
        String name = null;
        SharedPreferences preferences = getAppPreferences();
        //noinspection ConstantConditions
        if (preferences != null) {
            name = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
        }
        return name != null
                ? Playlist.RepeatMode.valueOf(name)
                : null;
    }

    /**
     * The display rotation when the activity was created.
     */
    private int initialRotation = -1;

    /**
     * The playlist track to auto-play.
     */
    private int autoPlayTrack = -1;

    /**
     * Indicates that the first track should be played once the playlist and the service are ready.
     */
    private boolean autoPlayPending;

    /**
     * Flag indicates that this activity is using a downloadable auto-refresh playlist.
     */
    private boolean playlistExpandable;

    /**
     * Looks the seek bar up on every call because onStop clears the field. With this playlist in
     * the service it copies duration, position, times and title from the service, installs the
     * seek listener and, while playing, starts the one-second progress loop; in every other case
     * it disables the bar, shows 0:00 for both times and the no_track title, and stops blinking.
     */
    void updatePlayerView() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Check if a track has been loaded.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the progress bar position.
                    int currentPos = audioService.getPosition();
                    String text;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        text = TimeFormat.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    // Set the total time field.
                    int len = audioService.getDuration();
                    // A duration of -1 shows as "0:00", the same rule as for the position above.
                    text = len != -1
                            ? TimeFormat.format(len)
                            : "0:00";
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set the progress bar position change event to seek to the selected position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is false for the setProgress calls this class makes, so only
                        // drags seek. The time text follows the thumb even when seeking is skipped
                        // because another playlist has taken over the service.
                        if (fromUser && audioService != null) {
                            // Send the progress change to the audio service to actually change the position.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }
                });

                // Set the play/pause button state.
                updatePlayControls(audioService.isPlaying());

            } else {
                // Without the service, or with another playlist in it, the bar is disabled so
                // drags cannot seek, and the list is redrawn to reflect the reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Start the playlist manager service to expand the playlist.
     */
    private void expandPlaylist() {
        // Publishes a playlist carrying the fixed id, the current modes and this class name
        // through the manager's static setCurrentPlaylist, then sends the four resource array ids
        // for the manager to build tracks from and asks it to save the result. The outcome comes
        // back as PLAYLIST_EXPANDED or ERROR; showRefreshAction shows progress until
        // hideRefreshAction ends it.
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio569805_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio569805/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio569805_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569805_track_files);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569805_track_titles);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569805_track_descriptions);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569805_track_types);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569805_playlist.json");
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
     * so it is set just before startService; the reply is PLAYLIST_SAVED, which the receiver
     * passes over.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.action.SAVE",
            null,
            this,
            Audio569805_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.FILENAME", "Audio569805_playlist.json");
        Audio569805_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * statusText mirrors what was last shown and is saved across recreation; other code compares
     * it with the no_track string to tell whether a real title is up.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) { titleView = (TextView)findViewById(R.id.track_title); }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    private void stopBlinking() {
        // Does nothing until setCurrentTime has looked up currentTimeView, since until then the
        // blinker cannot have hidden it.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The main content view.
     */
    protected RecyclerView recyclerView;

    /**
     * The recycler layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * configChanging is set when a configuration change retains state and cleared in onPause.
     * refreshPending records that refresh progress should show once refreshItem exists, and
     * needsRefresh keeps the refresh entry in the options menu; both refresh flags are saved in
     * onSaveInstanceState and read back in onCreate.
     */
    private boolean configChanging;
    private boolean refreshPending;
    private boolean needsRefresh;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio569805_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio569805_activity_title);
        // The control bar is inflated from a stub; inflating replaces the stub in the hierarchy,
        // and setInflatedId(NO_ID) leaves the inflated root with whatever id its own layout
        // declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) stub.setVisibility(View.GONE);
        }

        // The buttons exist only after the stub has been inflated, so these lookups must come
        // after it.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since it is used without a null check here and in
        // several handlers. setHasFixedSize tells RecyclerView that adapter changes do not alter
        // its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance; the share handlers use it to build a fallback text from the app
        // label.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean showingTrackInfo = false;

        // Check if this is not the first time we have created this activity.
        if (savedInstanceState != null) {

            // Get indication of whether the track info dialog is showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Copies the restored dialog flag into the field; the local copy is widened below, so
            // the two can differ.
            this.showingTrackInfo = showingTrackInfo;

            // Get the last objectionable HTML.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the audio item that was pending to show track information.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The local flag also becomes true when a track info lookup was interrupted, and
            // together with the field it decides the max age passed to loadPlaylist further down.
            showingTrackInfo |= pendingItem != null;

            // Get the track information.
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Get the track information scroll position.
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get current status text.
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text that was showing, before any service state arrives.
            if (statusText != null) setTrackTitle(statusText);

            // Get state of refresh progress indicator flag.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Get state of need refresh action flag.
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            // Get state of playlist expandable.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if this activity was started in response to a notification.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no specific track was requested. A restored activity does not take it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is wanted only on a fresh launch not started from the
        // notification; refreshPlaylistView or playbackConnection consumes it once both a playlist
        // and the service exist.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already busy no second request is made; its running load or
        // expansion reports to PlaylistManagerReceiver, which then sets the playlist.
        if (!Audio569805_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio569805_track_types, R.array.Audio569805_track_files);
            if (playlistExpandable) {
                // Enable refresh action.
                needsRefresh = true;
                // Load the playlist.
                boolean expired = !this.showingTrackInfo && !showingTrackInfo;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. expired is true only when neither flag is
                // set, so restoring a track info dialog or an interrupted lookup passes 0 instead.
                loadPlaylist(expired ? 24 * 60 * 60 * 1000 : 0); // if older than 24 hours.

            } else {
                // Construct the playlist from the encapsulated array.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A fixed playlist is built synchronously here and shown at once, without a round
                // trip through the manager.
                builder.id = "Audio569805/playlist_3";
                builder = builder.fromResources(
                        this,
                        R.array.Audio569805_track_files,
                        R.array.Audio569805_track_titles,
                        R.array.Audio569805_track_descriptions,
                        R.array.Audio569805_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {
            if (savedInstanceState == null) {
                // Only on a fresh launch; a recreated activity already restored both flags from
                // the bundle.
                needsRefresh = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio569805_track_types, R.array.Audio569805_track_files);
            }

            // Check if the playlist is being expanded.
            if (Audio569805_PlaylistManager.isExpanding(this)) {
                // An expansion started by an earlier instance is still running, so progress is
                // shown now, or deferred through refreshPending until the menu exists.
                showRefreshAction();
            }
        }

        // Initialize the volume control stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure the ads container.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad container is filled now and again in onDelayedAdLoad.
        AdHelper.showAd(this, adLayout);

        // Get the initial rotation value.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Apply the tint colors to the controls.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The SeekBar control to display and modify the current playing position.
     */
    private SeekBar seekBar;

    /**
     * The play and pause buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Handle a click event on one of the player controls.
     * @param view the View object.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            String msg;
            int id = view.getId();
            // Play hands the activity's playlist to the service first, so TRACK_INDEX refers to
            // this list, and asks it to play the playlist's current index, or 0 without a
            // playlist; retryCount is reset for the new request.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio569805");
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
                // When the service holds another list, previous and next only move this playlist's
                // selection and redraw the rows; playback from the other list is not touched.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio569805.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio569805.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and shows the matching toast through
                // applyShuffleMode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    msg = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other mode
                // leaves it unchanged.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;

                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;

                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        applyRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The adapter onItemClick event handler.
     * @param itemPosition The selected item position.
     */
    @Override
    public final void onTrackSelected(int itemPosition) {
        // Negative positions, such as -1, are ignored.
        if (itemPosition >= 0) {
            // Play the selected track.
            playTrack(itemPosition);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio569805");
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, final int position) {
        // Each entry's group id names the action and its item id carries the track position;
        // onContextItemSelected decodes them that way, so both must change together. Track info is
        // offered only when the item exists, and the ringtone entry only on a device with
        // telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Unique ID for the Set Ringtone context menu item.
     */
    private static final int MENU_RINGTONE = 1;

    /**
     * Unique ID for the Set Notification context menu item.
     */
    private static final int MENU_NOTIFICATION = 2;

    /**
     * Unique ID for the Set Alarm context menu item.
     */
    private static final int MENU_ALARM = 3;

    /**
     * Unique ID for the Share context menu item.
     */
    private static final int MENU_SHARE = 4;

    /**
     * Unique ID for the Show Track Info context menu item.
     */
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Unique ID for the Download and Play This Track context menu item.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;

    /**
     * Unique ID for the Download This Track context menu item.
     */
    private static final int MENU_DOWNLOAD_THIS = 12;

    /**
     * Unique ID for the Cancel Download This Track context menu item.
     */
    private static final int MENU_CANCEL_THIS = 13;

    /**
     * Unique ID for the Play This Track context menu item.
     */
    private static final int MENU_PLAY_THIS = 14;

    /**
     * Unique ID for the second Play This Track context menu item.
     */
    private static final int MENU_PLAY_ALL = 15;

    /**
     * Unique ID for the Pause context menu item.
     */
    private static final int MENU_PAUSE_THIS = 16;

    /**
     * Unique ID for the Stop context menu item.
     */
    private static final int MENU_STOP_THIS = 17;

    /**
     * Unique ID for the Rewind This Track context menu item.
     */
    private static final int MENU_REWIND_THIS = 18;

    /**
     * Unique ID for the Delete This Track context menu item.
     */
    private static final int MENU_DELETE_THIS = 19;

    /**
     * Handle a click event on one of the context menu items.
     * @param item The selected context menu item.
     * @return true if the selection was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc;

        // The item id is the track position; an id of -1 goes to the base class like any group not
        // handled here.
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to start the lookup task.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(IDD_AUDIO_GETTING_INFO);
                    }
                }
                rc = true;
                break;

            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Only downloadable items that are not live streams are fetched. The play
                    // intent is wrapped in a PendingIntent handed to the cache service with the
                    // download; it carries the playlist id and manager prefix plus a second
                    // PendingIntent for loading the playlist file.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Create the playback intent.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent(
                            "com.PrilaTo.TheBestOf.NFRealMusic.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", id);
                        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                        // Player needs title and playlist info to recreate playlist.
                        if (playlist != null) {
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio569805_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TITLE", title);
                        }

                        // Build the playlist load intent.
                        Intent loadIntent = Audio569805_PlaylistManager.createLoadIntent(this, "Audio569805_playlist.json");

                        // The load intent gets its own request code from RequestCodeGenerator.next(). A
                        // PendingIntent that matches an earlier one in component, action and
                        // request code, with extras ignored, is handed back as the existing one.
                        // Sharing a code could therefore carry stale extras into this request.
                        intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0 ));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode,
                            intent,
                            0);

                        if (pendingIntent != null) {
                            // Request download of the item first; the audio cache service
                            // runs the intent after the download.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Create download request intent.
                                Intent downloadIntent = new Intent(
                                    "com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.track("Audio", "Play", "Audio569805");
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                rc = true;
                break;

            case MENU_DOWNLOAD_THIS:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Uses the bound cache service when present; otherwise the DOWNLOAD intent
                        // with AUTOPLAY false starts the service for the same uri.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            // Start the audio cache service.
                            Intent intent = new Intent(
                                "com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                rc = true;
                break;

            case MENU_CANCEL_THIS:
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // nothing happens before it connects.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                rc = true;
                break;

            case MENU_PLAY_THIS:
            case MENU_PLAY_ALL:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Play", "Audio569805");
                rc = true;
                break;

            case MENU_PAUSE_THIS:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so a menu on another row cannot pause or stop what is
                // playing. retryCount and the pending start are reset before the intent is sent.
                if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setPendingStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                rc = true;
                break;

            case MENU_STOP_THIS:
                if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setPendingStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                rc = true;
                break;

            case MENU_REWIND_THIS:
                // For this playlist's current track in the service it seeks to 0 and also resets
                // the cached size; for any other row only the cached size is reset, which needs
                // the cache service. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                rc = true;
                break;

            case MENU_DELETE_THIS:
                // Deleting uses the bound cache service or, before it connects, the DELETE intent
                // for the same uri.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Start the audio cache service.
                            Intent intent = new Intent(
                                "com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                rc = true;
                break;

            case MENU_RINGTONE:
                // canWriteSettings picks the route: with write access the storage-permission step
                // runs now, otherwise the user first visits the write-settings screen and
                // onActivityResult continues from there. Codes 1, 2 and 3 stand for ringtone,
                // notification and alarm.
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                rc = true;
                break;

            case MENU_NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                rc = true;
                break;

            case MENU_ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                rc = true;
                break;

            case MENU_SHARE:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String title = buildTrackLabel(audioItem);
                            // The app-label text is used only when the formatted track label comes
                            // out empty.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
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
                rc = true;
                break;

            default:
                rc = super.onContextItemSelected(item);
                break;
            }
        } else {
            rc = super.onContextItemSelected(item);
        }
        return rc;
    }

    /**
     * Displayed in the track info dialog.
     */
    String infoTitle;

    /**
     * Displayed in the track info dialog.
     */
    String infoAlbum;

    /**
     * Displayed in the track info dialog.
     */
    String infoArtist;

    /**
     * Displayed in the track info dialog.
     */
    String infoYear;

    /**
     * Displayed in the track info dialog.
     */
    String infoDescription;

    /**
     * Displayed in the track info dialog.
     */
    String infoShoutcast;

    /**
     * The scroll position of the track info dialog.
     */
    int infoScrollY;

    /**
     * Show track information dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so all fields are reapplied from infoTitle and
        // the other info fields each time the dialog appears. Each optional section shows its
        // heading, line and text together, or hides all three when its value is null or empty.
        if (id == IDD_TRACK_INFO) {
            // infoView exists only once onCreateDialog has built the track info dialog;
            // showingTrackInfo turns false once the user closes it.
            if (showingTrackInfo && infoView != null) {
                TextView view;
                View labelView;
                View lineView;

                view = (TextView) infoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                labelView = infoView.findViewById(R.id.artist_heading);
                lineView = infoView.findViewById(R.id.artist_line);
                view = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(infoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                labelView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                view = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(infoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                labelView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                view = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(infoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                labelView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                view = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(infoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                labelView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                view = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(infoDescription);
                        view.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done.
                        final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posting waits for layout; ScrollView.scrollTo clamps to the current
                            // content height, so scrolling before the description is measured
                            // could land short of infoScrollY.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }

        } else if (id == IDD_AUDIO_GETTING_INFO) {
            // The progress dialog starts the lookup for pendingItem: stream metadata for live
            // streams, asset metadata for packaged files, media metadata for everything else.
            // infoTask holds the running task so cancelling the dialog or onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network lookup and goes
                    // straight to onTrackInfoLoaded with empty metadata.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio569805_StreamMetadataListener callback = new Audio569805_StreamMetadataListener(this, item);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, StreamMetadata.empty());
                    }

                } else {
                    pendingItem = item;
                    Audio569805_TrackInfoCallback callback = new Audio569805_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            // A non-empty asset folder prefixes the file name, e.g. folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the
                            // uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(afd); // Read the metadata of the asset.

                        } catch (IOException e) {
                            // On a failed open the lookup state is cleared at once, while removing
                            // the dialog and showing the toast are posted to the handler so they
                            // run after onPrepareDialog returns.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(IDD_AUDIO_GETTING_INFO);
                                        String fmt = getString(R.string.audio_getting_asset_failure_msg);
                                        String msg = String.format(fmt, item.title);
                                        Toast.makeText(Audio569805.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        MediaMetadataTask metadataTask = new MediaMetadataTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri); // Get audio file or stream metadata.
                    }
                }
            } else if (handler != null) {
                // With no pending item the progress dialog is removed and an error toast shown,
                // again after onPrepareDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio569805.this.removeDialog(IDD_AUDIO_GETTING_INFO);
                        String msg = getString(R.string.audio_getting_selected_track_failure_msg);
                        Toast.makeText(Audio569805.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Called when the track information has been retrieved.
     * Fills the fields of the track information dialog and shows it.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        // Clears the lookup state at once and posts all dialog work to the handler, so the UI work
        // runs on the UI thread whichever thread calls this. With stream metadata, infoTitle gets
        // the details appended and infoShoutcast a multi-line status block; otherwise only the
        // title is set and infoShoutcast is emptied.
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(IDD_AUDIO_GETTING_INFO);

                    // Construct the track info string.
                    String newline = System.getProperty("line.separator");
                    // empty() is compared by reference, so only that shared instance counts as no
                    // metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        StringBuilder sb = new StringBuilder();

                        // Display the stream title after the track title if it is not blank.
                        String tagTitle = metadata.getDetails();
                        // Example: title "Radio" with details "Live set" gives "Radio", a blank
                        // line, then "Live set"; empty details keep the plain title.
                        if (tagTitle.length() > 0) {
                            sb.append(item.title);
                            sb.append(newline);
                            sb.append(newline);
                            sb.append(metadata.getDetails());
                            infoTitle = sb.toString();
                        } else {
                            infoTitle = item.title;
                        }
                        sb.setLength(0);

                        // Display online/offline status next.
                        if (metadata.online != 0) {
                            // A non-zero online value shows the online text. Listener counts,
                            // peak, maximum and bit rate follow, one per line, with no line break
                            // after the bit rate.
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(newline);

                        // Display current listeners next.
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners));
                        sb.append(newline);

                        // Display peak listeners next.
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(newline);

                        // Display max listeners next.
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(newline);

                        // Display bit rate last.
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        infoShoutcast = sb.toString();

                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Empty values hide the artist, album and year sections in onPrepareDialog, so
                    // nothing from an earlier track shows; infoScrollY 0 starts the description at
                    // the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    // Create track information dialog.
                    showingTrackInfo = true;
                    showDialog(IDD_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ids of the two managed dialogs, built in onCreateDialog and refilled in onPrepareDialog.
     */
    private final static int IDD_TRACK_INFO = 2;
    private final static int IDD_AUDIO_GETTING_INFO = 3;

    /**
     * lastBadHtml is saved to and restored from the bundle, and a stream uri equal to it skips the
     * metadata lookup; volatile makes a write from another thread visible here. pendingItem and
     * infoTask are set together while a lookup runs and cleared together when it ends, fails or is
     * cancelled.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    private View infoView;
    TrackInfoTask infoTask;

    /**
     * A null uri counts as not new, so a live item without a uri shows empty metadata without a
     * lookup.
     */
    private boolean isNewHtml(String contentItemUrl) {
        return contentItemUrl != null && !contentItemUrl.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case IDD_TRACK_INFO: {
            // The activity caches the built dialog per id, so infoView stays the view of that one
            // dialog; onPrepareDialog and onSaveInstanceState read its fields and scroll view
            // through it.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
            return dialog;
        }

        case IDD_AUDIO_GETTING_INFO: {
            // An indeterminate spinner shown while pendingItem's metadata is fetched; it is
            // removed rather than dismissed when the lookup ends, so the next request builds a
            // fresh dialog.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancel only acts while a task is running; cancel(true) may interrupt the
                        // task's background thread.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio569805.this.removeDialog(IDD_AUDIO_GETTING_INFO);
                        }
                    }
                }
            );
            return dialog;
        }

        default:
            break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the share action item.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only for a downloadable playlist.
        if (needsRefresh) {
            // refreshItem is stored only while the refresh entry is kept. A showRefreshAction call
            // that came before the menu existed left refreshPending set, and it is honoured here.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private MenuItem refreshItem;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the sub menu items that match the current shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // One sub-item per group is checked, from the same mode lookups the control bar
                // uses, so the menu and the icons agree.
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any other mode not listed below check the off item.
                int modeItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;  // Return code.
        // Items returning false fall through to the base class: the shuffle items always do, the
        // repeat items only when there is no playlist.
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                rc = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                rc = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                rc = true;
                break;

            case R.id.refresh:
                // The position is saved first so that, when the expanded list arrives,
                // refreshPlaylistView scrolls back to the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio569805");
                rc = true;
                break;

            case R.id.share:
                String title = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the uri for web links; otherwise the selected item of this playlist; otherwise
                // the app label. The service text is used even when it belongs to another
                // playlist.
                if (audioService != null && audioService.hasTrack()) {
                    // Create message based on playing stream.
                    String tagTitle = audioService.getNowPlayingText();
                    if (tagTitle != null && tagTitle.length() > 0 && !tagTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, tagTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (title.length() > 0) title += " ";
                        title += audioItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    // Create message based on selected item.
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = buildTrackLabel(audioItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                rc = true;
                break;

            default:
                rc = false;
                break;
        }

        if (!rc) {
            rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    /**
     * Checks that the cached file with the given name exists.
     */
    private static boolean cachedFileExists(Audio569805 activity, String fileName) {
        // Null or empty names count as missing, as does any name while the cache service is not
        // bound.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Synchronizes the audio cache states with the playlist.
     */
    @SuppressWarnings("WeakerAccess")
    final static class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist is synchronized.
         */
        Audio569805 activity;

        /**
         * Check that audio files are in the cache directory or
         * externally cached.
         * @param o The object arguments.
         * @return true if any cache state changed
         */
        @SuppressWarnings("unused")
        @Override
        protected final Object doInBackground(Object[] o) {
            // Runs on a background thread and returns true when any cache record changed, so
            // onPostExecute redraws the list. It reads the activity's fields directly; onStop
            // cancels it, and each loop checks isCancelled between items.
            boolean rc = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Files count as present only while external storage is mounted, so an unmounted
                // card clears every cached flag the loop meets.
                boolean externallyCached = isStorageMounted();
                boolean networkAvailable = ConnectivityUtils.isConnected();
                if (activity.audioService != null) {
                    // Determine if this playlist is loaded in the audio service.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSelected = item.isSameAs(selectedItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged cached whose file is gone loses the flag; a
                                // DOWNLOADED record gains the flag if its file exists and
                                // otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    boolean fileExists = externallyCached && cachedFileExists(activity, cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        rc = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =  externallyCached && cachedFileExists(activity, cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    rc = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only with a network connection
                                // and only for downloadable items that are not live streams.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    // Restart the queued download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row left in PLAYING or STREAMING that is not the service's
                                    // current track of this playlist is marked STOPPED.
                                    if (!isPlaying || !isSelected) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        rc = true;
                                    }
                                }
                            }
                            // The current item's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other service state
                            // leaves the record as it is through continue.
                            if (isPlaying && isSelected) {
                                // Match the state of the current item to the audio service.
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(uri, state);
                                rc = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run and playback states are
                    // left alone. Records already consistent are skipped with continue; every
                    // other record with a cache entry sets rc.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (externallyCached && cachedFileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externallyCached && cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                rc = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return rc;
        }

        /**
         * The cancel event handler.
         */
        @Override
        protected final void onCancelled() {

        }

        /**
         * Process the sync task result.
         * @param o The object result.
         */
        @Override
        protected final void onPostExecute(Object o) {
            // The result is unboxed from Boolean; a cancelled task or one that changed nothing
            // leaves the list as drawn.
            boolean result = (boolean)o;
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    // Refresh the status.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    public void onDestroy() {
        // The running track info task is cancelled before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The binding itself was released in onStop; here only the reference is dropped.
        audioService = null;
        // The blinking time would otherwise go on ticking on the destroyed activity's views.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int lightVibrant) {
        // -1 means no vibrant swatch, and the control bar keeps its background. lightVibrant goes
        // to applyToolbarColors, where -1 falls back to the toolbar theme's text colour.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(lightVibrant);
    }

    private void applyToolbarColors(int color) {

        // Use the foreground color of the toolbar theme when no color is given.
        if (color == -1) {
            // Without a toolbar theme reference (0), primaryColor keeps its previous value.
            int resId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
            if (resId != 0) {
                android.content.res.Resources.Theme themeContext = ThemeAttrs.getThemeStyle(this, resId);
                color = ThemeAttrs.getTextColor(themeContext);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // tintColor starts as primaryColor and is replaced by the theme's accent value when the
        // theme reference resolves.
        tintColor = primaryColor;

        int resId = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
        if (resId != 0) {
            android.content.res.Resources.Theme themeContext = ThemeAttrs.getThemeStyle(this, resId);
            // Dim the tint color for the mode indicators.
            tintColor = ThemeAttrs.getAccentColor(themeContext, primaryColor);
        }

        ImageView icon;
        TextView text;
        // Play, pause, previous, next and the title and time texts use primaryColor; the two mode
        // indicators use tintColor, and updateShuffleIcon and updateRepeatIcon later recolour them
        // by mode.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) icon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) icon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) icon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) icon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

    }

    /**
     * Hands a new playlist to the audio service. The current track is kept when the service
     * already holds the same playlist; nothing is handed over when the service holds another one.
     * @param newPlaylist The new playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list already matches, only the playback state is copied over.
                // Otherwise, for the same playlist, the current track is carried across: the old
                // current index is kept if it still names the service's current item, else the
                // item is searched in the new list by identity and then by uri.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: old index 3 still names the playing item, so 3 is selected in the
                    // new list; if it does not and the item now sits at 5, indexOf finds 5. A
                    // result of -1 leaves the new list's selection unchanged.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whether or not an index was
                // carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist at all also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    //---------------------- Receiver Classes -------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither the ringtone-set nor the error broadcast needs handling here.
            String action = intent.getAction();
            if (!"com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from Audio569805_PlaylistManager. LOADED and EXPANDED both swap in the
     * manager's current playlist, keep the modes read before the swap and refresh the list and
     * icons; LOADED also saves and refreshes the player view, EXPANDED ends the refresh progress.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // samePlaylist is taken before playlist is replaced. It is false with no service,
            // which keeps the later audioService call from running on null, and true when the
            // service has no list or one that isSamePlaylist with the old one.
            if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine if the audio service holds no playlist or this one.
                boolean samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so preferences, or the old playlist when
                // preferences are unavailable, decide them rather than the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio569805_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager straight away.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerView();
                    // A paused track of this playlist starts the time blinking, as a Paused
                    // broadcast would.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist is not available.
                expandPlaylist();

            } else if ("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine if the audio service holds no playlist or this one.
                boolean samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio569805_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress ends whether or not a playlist came back.
                hideRefreshAction();

            } else if (!"com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle the error.
                String statusMsg = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.PlaylistManager.extra.STATUS");
                // valueOf throws IllegalArgumentException for a status name PlaylistStatus does
                // not define. Only ERROR_EXPANDING has an effect, ending the refresh progress;
                // PLAYLIST_SAVED and other statuses are passed over.
                if (statusMsg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing.
        }
    }

    /**
     * Mirrors service broadcasts onto the control bar and the rows; every broadcast is ignored
     * unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // Do nothing if this playlist is not currently loaded.
            } else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.STATE");
                intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException if the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                // Pause shows as soon as preparing starts, and the position resets to 0:00 for the
                // new track.
                case Preparing:
                    if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayControls(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayControls(false);
                    stopBlinking();
                    // The title is blanked after a stop unless it already shows no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlayerView();
                    updatePlayControls(true);
                    stopBlinking();
                    break;

                // The progress loop ends by itself here, since it reposts only while playing; the
                // time blinks until playback resumes or stops.
                case Paused:
                    updatePlayControls(false);
                    if (blinker != null) {
                        // Blink the current time while paused.
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change of this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while seekBar is set; between onStop and the next
                // updatePlayerView they are dropped.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. With the service stopped, a real title is
                // replaced by an empty one instead, matching the Stopped case, unless no_track is
                // already shown.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString( R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if (!"com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED".equals(action)
                    && "com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR".equals(action)) {
                String errmsg = intent.getStringExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.ERROR_MESSAGE");
                if (errmsg != null) {
                    setTrackTitle(errmsg);
                }
            }
        }
     }

    /**
     * Handle the result of the write settings permission screen.
     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param data The result data.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        switch (requestCode) {
            // Code 50 is the one requestWriteSettingsPermission starts. With write access granted,
            // the stored request continues into setSoundWithPermission, which may still ask for
            // storage permission.
            case 50:    // From Write Settings permission request.
                if (canWriteSettings()) {
                    // Check if we are waiting for a permission request to complete.
                    if (permissionRequestCode != -1 &&  pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Clear the pending request.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:    // Not handled
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle permissions request result.
     * @param requestCode The request code.
     * @param permissions The requested permissions.
     * @param grantResults The grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from setSoundWithPermission and map to RingtoneManager types; an
        // empty result array from a cancelled request does nothing.
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the pending request.
        permissionRequestCode = -1;
        // Cleared for every code, including ones handed to the base class.
        pendingTrackIndex = -1;
    }

    private void showRefreshAction() {
        // Indicate that an expansion is in progress, or remember to do so once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        // Indicate that the expansion has ended.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info pending state.
        if (pendingItem != null) {
            // Saving pendingItem lets onCreate treat an interrupted lookup as an open track info
            // dialog. The key names written here must match those read in onCreate, including
            // "LastBad7Html".
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Save last bad HTML.
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the track info dialog state.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        // Save track info panel text fields.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // Save the refresh flags and the status text.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The status text
     */
    private String statusText;

    /**
     * Called when the user switches back from another activity.
     * If the playlist is expandable, expands or reloads it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: EXPANDED re-runs the expansion, SAVED reloads
        // the file with a 24-hour max age, and other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio569805_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000); // if older than 24 hours.
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Always call the superclass method first
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check for bound service.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while one is in flight; onServiceConnected sets
        // serviceBound, and onStop unbinds when either is set and resets both.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.PrilaTo.TheBestOf.NFRealMusic.audio.action.START",
                null,
                this,
                AudioService.class);
            // BIND_AUTO_CREATE creates the service if needed, and the binder is delivered to
            // playbackConnection.
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the audio cache service. The connection sets audioCacheService and selects the cache files.
        if (!cacheServiceBound) {
            // bindService returns whether the bind was started, and that becomes
            // cacheServiceBound, so the flag is true before the connection arrives.
            cacheServiceBound = bindService(new Intent("com.PrilaTo.TheBestOf.NFRealMusic.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect audio service receiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // Inner-class receivers hold this activity; onStop unregisters and nulls them, so each
            // onStart registers a fresh set.
            audioReceiver = this.new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Connect set-ringtone receiver.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = this.new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Connect playlist manager receiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.PrilaTo.TheBestOf.NFRealMusic.Audio569805.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = this.new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Until the connection arrives this shows the idle state: a disabled bar, 0:00 and
        // no_track.
        updatePlayerView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved only when the manager is not already saving or expanding, so two writes are not
        // started together.
        if (playlistExpandable) {
            if (!Audio569805_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled because it reads this activity's fields and the services that
        // are about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service connection.
        if (serviceBound || serviceBinding) {
            // A bind still in progress, or one whose service disconnected, is released too, and
            // serviceBinding is reset together with serviceBound.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbind audio cache service connection.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references.
        titleView = null;
        // Cleared views are looked up again by setTrackTitle and updatePlayerView on next use.
        seekBar = null;
        hideRefreshAction();
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the audio service.
            ServiceBinder binder = (ServiceBinder) service;
            // The service is read through the binder's serviceRef, which assumes the service
            // runs in this process.
            audioService = (AudioService) binder.serviceRef.get();
            // serviceBound is set here, but serviceBinding stays true until onStop resets both.
            serviceBound = true;

            updatePlayerView();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if  (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Determine if a playlist is already available.
            if (playlist != null && audioService != null) {
                // An empty service takes this list. A service already holding the same playlist
                // keeps its instance, which the activity and adapter adopt so both share one
                // object and its current index. A service holding a different list is left alone.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPendingStart(false);
                } else if (playlist.isSamePlaylist(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.retryCount = 0;
                    audioService.setPendingStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                // When the service connects, a pending auto-play follows refreshPlaylistView's rule:
                // it starts only on a stopped service, or one paused on a different playlist.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)  {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn from the mode lookups now that the service can serve as their
            // fallback.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the audio cache service.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, and the per-screen file name is passed to
            // queueMergeAndDelete; the sync task then matches cache records to this playlist's
            // files.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.queueMergeAndDelete("Audio569805_cache.dat");
            // A new task is assigned to the field each time the cache service connects.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio569805.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        }
    };

    private void playTrack(int index) {
        // Select the track.
        if (playlist != null) {
            // The selection is set first, so the chosen row is selected even when playback does
            // not start; playing needs both an adapter item at index and a connected service.
            playlist.setCurrentIndex(index);
        }

        // Load the track indicated by the user.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null
            ? (AudioItem) adapter.getItem(index)
            : null;
        // retryCount 0 and setPendingStart(false) prepare the service for this user-started play
        // of index.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPendingStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.PrilaTo.TheBestOf.NFRealMusic.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the cached title view.
            titleView = null;

            // Bind the service if it is not bound.
            if (!serviceBound) {
                // If the connection was lost, a new bind is made with the play intent; otherwise
                // the player view is refreshed at once.
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerView();
            }
        }
     }
}
