/*
 * Runs one MediaPlayer at a time for the current item of a Playlist. It is driven by start intents
 * (play, pause, stop, previous, next) and by the player's prepared, completion and error
 * callbacks. Every change goes through setState, which mirrors the state into the playlist,
 * broadcasts it, starts or stops the one-second position ticker and updates the notification. A
 * PLAY for a playlist the service does not hold is parked in the pending fields until a
 * PlaylistManager reports the loaded or expanded list through the static hooks, which post to the
 * main thread. Bound clients read state, position and modes through the getters.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over with android.media.MediaPlayer (assets from the
 * playlist's asset folder, files and http URLs), moves on at the end of a track by the playlist's
 * repeat and shuffle modes, and reports by local broadcasts. While a track is prepared or played
 * it runs in the foreground with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.PrilaTo.TheBestOf.NFRealMusic.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 569001;
    /**
     * Period of the POSITION_CHANGED broadcasts, sent only while Playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, for the PlaylistManagers' static calls. */
    private static AudioService instance;

    /** Retries left for a stream that failed; the screens reset it to 0 on every hand-over. */
    int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Echoed in every STATE_CHANGED broadcast. A PLAY without the extra keeps the previous value.
     */
    private int playerType;
    /** A PLAY for a playlist not yet here waits for the manager to load it. */
    private boolean pendingStart;
    /**
     * The id the parked PLAY asked for; startPending compares each loaded playlist's id against
     * it.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no index was given. startPending then uses 0, as it does for any index not valid in
     * the loaded list.
     */
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler. The position ticker and the posted playlist hand-overs both run on it,
     * so they touch fields on the same thread as onStartCommand.
     */
    private Handler handler;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The ticker is removed first so no tick outlives the service.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        // Only cleared when it still points at this object, so the teardown of an older service
        // never clears a newer one's reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // An unbind while Stopped ends the service. While preparing, playing or paused it keeps
        // running as a started service. Returning true asks for onRebind on a later bind.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which none of the branches match, so the call only
        // returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 asks play() for the current track, or the first.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without a playlist id, or whose id equals the held playlist's id, goes
            // straight to play(). Only the id is compared, not the items.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Started for a playlist this service does not hold (e.g. by a finished download):
                // the manager loads it and onPlaylistLoaded starts the track.
                pendingStart = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // Without a load intent nothing asks the manager to load. The PLAY then stays
                // parked until a matching onPlaylistLoaded or onPlaylistExpanded arrives, or
                // setPendingStart(false) drops it.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent means no load will come, so the parked PLAY is
                        // dropped. pendingPlaylistId and pendingIndex stay, but they are ignored
                        // while pendingStart is false.
                        pendingStart = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() always lands on a valid index in a non-empty list. At the first item with
            // repeat OFF it stays there, so the first track is restarted.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL ignores ONE_TRACK. At the end of the order without ALL_TRACKS, advance
            // returns false and the current track goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: after the process is killed the service is not recreated until a new
        // start command arrives.
        return START_NOT_STICKY;
    }

    /** Called by a PlaylistManager (on its worker thread) once it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        postToService(playlist);
    }

    /** Called by a PlaylistManager with the playlist it has just expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        postToService(playlist);
    }

    private static void postToService(final Playlist playlist) {
        // instance is read once, so the posted runnable keeps the service it saw. With no running
        // service or a null playlist the call is dropped. Posting moves the hand-over off the
        // manager's worker thread onto the main thread.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.startPending(playlist);
                }
            });
        }
    }

    private void startPending(Playlist loaded) {
        // Only a parked PLAY whose id equals the loaded playlist's id, in a list with at least one
        // item, takes the playlist. Any other load or expand leaves the current playlist and
        // pendingStart unchanged. Example: pendingIndex 7 on a 5-item list starts index 0.
        if (pendingStart && loaded.size() > 0 && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingStart = false;
            setPlaylist(loaded);
            startTrack(loaded.isValidIndex(pendingIndex) ? pendingIndex : 0);
        }
    }

    /** false drops a PLAY that waits for its playlist. */
    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The newly held playlist takes the service's current state, because setState only
            // updates the playlist held at the time it runs.
            playlist.playbackState = state;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A live stream is being prepared or played. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return state != PlaybackState.Stopped && item != null && item.type.isLiveStream();
    }

    /** A track is prepared, so position and duration are known. */
    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Ignored while Stopped or Preparing. The new position is broadcast at once rather than at
        // the next tick.
        if (hasTrack()) {
            player.seekTo(ms);
            broadcastPosition();
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index (-1: the current one, or the first). A paused track at that index
     * resumes; the track already playing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // Example: a playlist at index 3 plays 3 for index -1; one with no current index (-1)
            // plays 0.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        // sameTrack needs a live player, the same index, and an item still equal to the one last
        // started. So a playlist swapped in with a different track at the same index counts as a
        // new track.
        boolean sameTrack = player != null && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playingItem, playlist.getItem(index));
        // A paused same track resumes without preparing again. A different track starts through
        // startTrack. The same track while Preparing or Playing goes on untouched.
        if (sameTrack && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            startTrack(index);
        }
    }

    /**
     * The item last given to startTrack, kept apart from the playlist's index so play() can tell
     * whether that index still names the same track.
     */
    private AudioItem playingItem;

    private void startTrack(int index) {
        // Releasing first makes callbacks from the old player fail the mp == player checks, so
        // they are ignored.
        releasePlayer();
        // setCurrentIndex turns an out-of-range index into -1. getCurrentItem is then null and
        // playback stops.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        playingItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback; it needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A null title falls back to the uri, both for the notification and for the NOW_PLAYING
        // broadcast.
        nowPlayingText = item.title != null ? item.title : item.uri;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        try {
            if (item.isAsset()) {
                // Assets open from assetFolder plus "/" plus uri: assetFolder
                // "Audio569150/playlist_0" and uri "a.mp3" give "Audio569150/playlist_0/a.mp3".
                // The player gets the descriptor's offset and length because the asset lies inside
                // the APK file.
                AssetFileDescriptor afd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The caller owns the descriptor and may close it once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // The state moves to Preparing, and the notification goes to the foreground, before
            // the asynchronous prepare starts. onPrepared then moves it to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item.uri + ": " + e.getMessage());
        }
    }

    private void pause() {
        // Pausing while Preparing does nothing, so the track still starts once it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been replaced or released are ignored.
        if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Under ONE_TRACK, AUTOMATIC keeps the same index, so startTrack prepares the same track
        // again. Past the end without ALL_TRACKS, playback stops.
        if (playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            AudioItem item = getCurrentItem();
            // A stream error restarts the track once: retryCount goes from 0 to 1, and every later
            // error fails while it stays 1. Other track types fail at once.
            if (item != null && item.type.isLiveStream() && retryCount < 1) {
                retryCount++;
                startTrack(playlist.getCurrentIndex());
            } else {
                fail(getString(R.string.audio_error_playing, item != null ? item.title : "", what));
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Stopping first releases the player and drops the foreground notification before the
        // error is broadcast.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Any queued tick is removed before deciding, so repeated Playing transitions never leave
        // two tick chains running.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        if (newState == PlaybackState.Stopped) {
            // Stopped removes the notification. Paused keeps it visible but not in the foreground.
            // Preparing and Playing run in the foreground.
            stopForeground(true);
        } else {
            showNotification(newState != PlaybackState.Paused);
        }
    }

    private void broadcastPosition() {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification reopens the screen of the playlist, with fromNotification set. */
    private void showNotification(boolean foreground) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. Creating the same channel id on each call
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        String screen = playlist.className;
        // Example: id "Audio569150/playlist_0" with no className opens the package name plus
        // ".Audio569150".
        if (screen == null && playlist.id != null && playlist.id.contains("/")) {
            // An expanded or loaded playlist keeps only its id, which starts with the screen name.
            screen = getPackageName() + "." + playlist.id.substring(0, playlist.id.indexOf('/'));
        }
        // With no screen name, the target class is named like the package itself.
        open.setClassName(this, screen != null ? screen : getPackageName());
        open.putExtra("fromNotification", true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras
        // each time.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(foreground ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentIntent(content)
                .setOngoing(foreground);
        if (foreground) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            // stopForeground(false) leaves the notification up, and notify with the same id
            // refreshes it for the paused state.
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
