/*
 * Drives AudioService straight through onStartCommand and checks its state, with Robolectric's
 * MediaPlayer shadow told that three local URLs each last 10 s. setUp registers those sources,
 * builds a three-track playlist whose className names a screen class, then creates the service and
 * hands it the list. send() delivers one action and idles the main looper so the player's queued
 * callbacks run before the asserts. endTrack() moves the looper clock past the track length so
 * completion fires. The two tests cover the transport actions and what repeat and shuffle do when
 * a track ends.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** AudioService over Robolectric's MediaPlayer shadow, which stands for the device's player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String URL = "http://127.0.0.1:8089/tracks/t";
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            // MediaInfo(10000, 0) gives each source a 10000 ms duration and no preparation delay;
            // endTrack's 10500 ms is measured against that duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        playlist = new Playlist.PlaylistBuilder("Audio569150/playlist_0", "List").addTracks(
                new String[]{URL + "0.mp3", URL + "1.mp3", URL + "2.mp3"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"url", "url", "url"}).build();
        // The notification's content intent targets this class, as the assert on the last
        // foreground notification checks.
        playlist.className = AudioService.class.getPackage().getName() + ".Audio569150";
        service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Flags 0 and startId 1 on every call; callers pass -1 as the index where the action takes
        // no track.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        // 10500 ms is the 10000 ms track plus 500 ms, so exactly one completion happens per call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
    }

    @Test
    public void transportCommands() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(AudioService.class.getPackage().getName() + ".Audio569150", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Idling after seekTo lets the shadow's seek complete before the position is read.
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Playing the paused track again resumes at 4000 rather than restarting, as the next
        // assert shows.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(4000, service.getPosition());
        send(service.getNextAction(), -1);
        assertEquals("C", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        // Index 2 is the last of three tracks, so with repeat off its completion leaves the player
        // stopped.
        send(service.getPlayAction(), 2);
        endTrack();
        assertTrue("repeat off stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        // Under ALL_TRACKS the end of track 2 wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // Three completions under shuffle with repeat ALL_TRACKS must visit three distinct
        // indices, so each track plays once before any repeats.
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            endTrack();
        }
        assertEquals(3, played.size());
        assertTrue(service.isPlaying());
    }
}
