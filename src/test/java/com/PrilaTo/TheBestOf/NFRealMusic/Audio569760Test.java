/*
 * Drives the Audio569760 screen through taps, row context menus, toolbar items and lifecycle
 * changes. It checks the player, the cache service, RingtoneManager, dialogs, started intents and
 * toasts. Tracks are found by kind with track(), so the tests follow whatever order the playlist
 * has. Each step waits with Host.until on an observable result, and Host.settle is used where no
 * single condition marks the end.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Tests of the Audio569760 screen, launched by its
 * launcher intent, with the real services (Host) and the stand-in server.
 */
public class Audio569760Test extends ScreenTestBase<Audio569760> {
    public Audio569760Test() {
        super(Audio569760.class, R.array.Audio569760_track_titles,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    /** Index of the first track whose type matches (stream or not) and that is an asset or not. */
    private int track(final boolean stream, final boolean asset) {
        // The scan starts at 0 and has no end bound, so a caller must ask only for a kind of track
        // the playlist holds.
        for (int i = 0; ; i++) {
            final AudioItem item = player().getPlaylist().getItem(i);
            if (item.type.isLiveStream() == stream && item.isAsset() == asset) {
                return i;
            }
        }
    }

    @Test
    public void opensWithTitleAndTracks() {
        assertEquals(app.getString(R.string.Audio569760_activity_title), screen.getSupportActionBar().getTitle().toString());
        assertEquals(titles().length, list().getAdapter().getItemCount());
        final View row = list().getChildAt(0);
        assertEquals(titles()[0], ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tapPlaysTrackAndControlsFollow() {
        // The list is scrolled and settled first so that row 1 has a view to click.
        list().scrollToPosition(1);
        Host.settle();
        row(1).performClick();
        Host.until(() -> player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoForAssetStreamAndNone() throws Exception {
        final int asset = track(false, true);
        final AudioItem item = player().getPlaylist().getItem(asset);
        final String folder = player().getPlaylist().assetFolder;
        // With no asset folder the item's uri is the asset path itself. Otherwise the two are
        // joined: folder "x" and uri "a.wav" give "x/a.wav".
        final AssetFileDescriptor fd = app.getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        // The host's retriever reads no files: it is told the tags of the asset's bytes
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        pick(asset, 6);
        Host.until(() -> screen.showingTrackInfo);
        // The test reads the dialog's own view, not only the screen's field, to prove the artist
        // text reached the shown dialog.
        final View info = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals("Tone Maker", ((TextView) info).getText().toString());

        pick(track(true, false), 6);
        // The wait is on the shoutcast text because showingTrackInfo is still true from the
        // asset's dialog and would pass at once.
        Host.until(() -> screen.trackInfoShoutcast != null && screen.trackInfoShoutcast.length() > 0);
        assertTrue(screen.trackInfoShoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(screen.trackInfoTitle.contains(server.currentSong()));

        // A direct call to showDialog(3), outside the menu flow, must end in the
        // unable_to_get_track_info toast.
        screen.showDialog(3);
        Host.settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackAndFromMenu() {
        pick(0, 4);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles()[0]));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(app.getString(R.string.listening_to, "")));
    }

    @Test
    public void menuRefreshesWithSpinnerGotoCurrentAndStop() {
        final MenuItem refresh = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        final AudioItem before = item(0);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.until(() -> !refresh.isActionViewExpanded());
        assertNotSame(before, item(0));
        assertEquals("http://127.0.0.1:8089/stream", item(3).uri);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.until(() -> player().getPlaybackState() == AudioService.PlaybackState.Stopped);
    }

    @Test
    public void stopRestartAndRotationKeepState() {
        // The test waits for playback without tapping a row first.
        Host.until(() -> player().isPlaying());
        final File saved = app.getFileStreamPath("Audio569760_playlist.json");
        // The file is deleted first, so its reappearance proves that the stop wrote it.
        assertTrue(saved.delete());
        final AudioItem before = item(0);
        controller.pause().stop();
        Host.until(saved::exists);
        controller.restart().start().resume();
        Host.settle();
        assertNotSame(before, item(0));
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        pick(0, 6);
        Host.until(() -> screen.showingTrackInfo);
        // recreate builds a new activity instance, so screen is fetched again. The track info flag
        // and title must survive the recreation.
        controller.recreate();
        screen = controller.get();
        Host.settle();
        assertTrue(screen.showingTrackInfo);
        assertEquals(titles()[0], screen.trackInfoTitle);
    }

    @Test
    public void ringtoneNotificationAlarmAndLiveStreamError() {
        final int file = track(false, true);
        for (final int group : new int[] {1, 2, 3}) {
            // Menu group 3 maps to the alarm type, while groups 1 and 2 are already
            // RingtoneManager's ringtone and notification types.
            final int type = group == 3 ? RingtoneManager.TYPE_ALARM : group;
            pick(file, group);
            // The test waits for RingtoneManager's actual default of that type to be set, not for
            // a started intent.
            Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
        pick(track(true, false), 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadDeleteAndCancel() throws Exception {
        final int file = track(false, false);
        final String url = player().getPlaylist().getItem(file).uri;
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        pick(file, 12);
        Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(new File(cache.getItemPath(url)).isFile());
        pick(file, 19);
        Host.until(() -> cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED);
        // The track's server now holds the download after its first bytes, until it is cancelled
        server.stop();
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Try-with-resources closes the held socket when the block ends, which also ends a thread
        // still blocked in accept.
        try (ServerSocket held = Host.onPort(() -> new ServerSocket(StubServer.PORT, 50, InetAddress.getByName("127.0.0.1")))) {
            new Thread(() -> {
                try (Socket client = held.accept()) {
                    final byte[] body = StubServer.wavFile(440, 3);
                    final OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                    // The thread sends the headers and the first 1000 bytes, then blocks until the
                    // test counts down. The 10 s bound stops the thread from hanging if the cancel
                    // never comes.
                    out.write(body, 0, 1000);
                    out.flush();
                    cancelled.await(10, TimeUnit.SECONDS);
                    // If the client has gone by now, this write fails and the catch ends the
                    // thread.
                    out.write(body, 1000, body.length - 1000);
                } catch (final Exception e) {
                    // The client went away
                }
            }).start();
            pick(file, 12);
            // Cancel is picked only once the cache reports DOWNLOADING, and the latch is released
            // after it, so the cancel lands while the body is held mid-transfer.
            Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
            pick(file, 13);
            cancelled.countDown();
            Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        }
    }
}
