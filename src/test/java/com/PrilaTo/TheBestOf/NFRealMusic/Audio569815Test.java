/*
 * Runs the Audio569815 screen through the same ScreenTestBase helpers, with the storage permission
 * passed as an extra, and checks the list, playback, track info, ringtone setting, sharing,
 * caching, refresh and save and restore. Unlike the Audio569805 tests, it compares the title view
 * with the player's now-playing text and reads trackInfoShoutcast and trackInfoTitle. Its download
 * test replaces the shared server with a slow HttpServer on the same port, so a cancel can be seen
 * while bytes are still arriving.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Tests of the Audio569815 screen, launched by its
 * launcher intent (which plays the first track), with the real services (Host) and the stand-in
 * server. Tracks: 0 and 1 assets, 2 a download, 3 a live stream.
 */
public class Audio569815Test extends ScreenTestBase<Audio569815> {
    public Audio569815Test() {
        // Only the storage permission is given, and the ringtone test here goes straight to the
        // picks with no settings step.
        super(Audio569815.class, R.array.Audio569815_track_titles, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void opensWithTitleAndTracks() {
        assertEquals(app.getString(R.string.Audio569815_activity_title), screen.getSupportActionBar().getTitle().toString());
        assertEquals(titles().length, list().getAdapter().getItemCount());
        assertEquals(titles()[0], ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tapPlaysTrackAndControlsFollow() {
        row(1).performClick();
        Host.until(() -> player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying());
        // The title view must match the player's now-playing text, not the array title.
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoForAssetStreamAndNone() throws Exception {
        final AudioItem item = player().getPlaylist().getItem(0);
        final AssetFileDescriptor fd = app.getAssets().openFd(player().getPlaylist().assetFolder + "/" + item.uri);
        // The host's retriever reads no files: it is told the tags of the asset's bytes
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        fd.close();
        pick(0, 6);
        Host.until(() -> screen.showingTrackInfo);
        assertEquals("Tone Maker", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> !screen.showingTrackInfo);
        pick(3, 6);
        Host.until(() -> screen.showingTrackInfo);
        assertTrue(screen.trackInfoShoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(screen.trackInfoTitle.contains(server.currentSong()));

        // Dialog 3 asked for directly must end in unable_to_get_track_info, a different string
        // from the Audio569805 screen's.
        screen.showDialog(3);
        Host.settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneNotificationAlarmAndLiveStreamError() {
        for (final int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // TYPE_RINGTONE (1) and TYPE_NOTIFICATION (2) are passed as they are; TYPE_ALARM is 4,
            // so its pick uses 3.
            pick(0, type == RingtoneManager.TYPE_ALARM ? 3 : type);
            Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
        // A live stream with 2 must toast the notification-sound error.
        pick(3, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackAndFromMenu() {
        pick(1, 4);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles()[1]));
        shadowOf(screen).clickMenuItem(R.id.share);
        // The menu share text is built from the now-playing text.
        assertEquals(app.getString(R.string.listening_to, player().getNowPlayingText()),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadDeleteAndCancel() throws Exception {
        // Download, then delete: after pick 19 the item leaves DOWNLOADED and no file remains at
        // getItemPath.
        final String url = player().getPlaylist().getItem(2).uri;
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        pick(2, 12);
        Host.until(() -> cache.hasItem(url) && cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        pick(2, 19);
        Host.until(() -> cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED);
        assertTrue(!new java.io.File(cache.getItemPath(url)).exists());
        // A server that sends the track slowly (at most 20 s), so the download is still running
        server.stop();
        final HttpServer slow = Host.onPort(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", StubServer.PORT), 0));
        slow.createContext("/", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 400 × 512 = 204800 bytes, sent in 512-byte blocks with 50 ms between them.
            x.sendResponseHeaders(200, 400 * 512);
            try (OutputStream out = x.getResponseBody()) {
                // The sleep sits in the for-update, so it follows each write and flush.
                for (int i = 0; i < 400; i++, Thread.sleep(50)) {
                    out.write(new byte[512]);
                    out.flush();
                }
            } catch (final IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        slow.start();
        // Row 2 is scrolled into view before each menu call.
        list().scrollToPosition(2);
        menu(2, 12);
        // DOWNLOADING must be seen before the cancel; the slow body keeps it there for seconds,
        // long enough for the cancel to reach it.
        Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        list().scrollToPosition(2);
        menu(2, 13);
        Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        // stop(0) waits no time for exchanges still open.
        slow.stop(0);
    }

    @Test
    public void refreshWithSpinnerGotoCurrentAndStop() {
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        final AudioItem before = item(0);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.until(() -> !refresh.isActionViewExpanded());
        assertNotSame(before, item(0));
        assertEquals("http://127.0.0.1:8089/stream", item(3).uri);
        // After refresh, the playlist manager must report its stored status as SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio569815_PlaylistManager.readStatus(screen));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stop is checked through getPlaybackState rather than isStopped.
        Host.until(() -> player().getPlaybackState() == AudioService.PlaybackState.Stopped);
    }

    @Test
    public void stopSavesRestartReloadsAndRotationKeepsState() {
        final File saved = app.getFileStreamPath("Audio569815_playlist.json");
        assertTrue(saved.delete());
        final AudioItem before = item(0);
        controller.pause().stop();
        Host.until(saved::exists);
        // Waits by identity for a new item object at 0 before checking that playback resumed and
        // the title followed.
        controller.restart().start().resume();
        Host.until(() -> item(0) != before);
        Host.settle();
        assertTrue(player().isPlaying());
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        // Info for track 1 must still be shown after recreate, with the array title.
        pick(1, 6);
        Host.until(() -> screen.showingTrackInfo);
        controller.recreate();
        screen = controller.get();
        Host.settle();
        assertTrue(screen.showingTrackInfo);
        assertEquals(titles()[1], screen.trackInfoTitle);
    }
}
