/*
 * Drives the Audio569150 screen through its list rows, row context menus and toolbar. Each test
 * checks what follows in the player, the cache service, started intents and toasts. Every test
 * begins only after saved() has seen the playlist reach SAVED. Waits go through Host.until on an
 * observable condition, and Host.settle runs pending work. Tracks are addressed by fixed indexes
 * that follow the arrays' order.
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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * Tests of the Audio569150 screen, launched by its
 * launcher intent, with the real services (Host) and the stand-in server. Tracks: 0, 1 assets,
 * 2 a download, 3 a live stream (arrays.xml).
 */
public class Audio569150Test extends ScreenTestBase<Audio569150> {
    private static final int ASSET = 0;
    private static final int FILE = 2;
    private static final int LIVE = 3;

    public Audio569150Test() {
        super(Audio569150.class, R.array.Audio569150_track_titles,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    @Before
    public void saved() {
        // Waiting for SAVED means each test starts with the playlist loaded and written. A later
        // delete of the saved file then tests a new save rather than the first one.
        Host.until(() -> Audio569150_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        Host.settle();
    }

    /** Scrolls to the row and picks the item of the group, settling only before. */
    @Override
    protected void pick(final int position, final int group) {
        list().scrollToPosition(position);
        Host.settle();
        menu(position, group);
    }

    @Test
    public void opensWithTitleAndTracks() {
        assertEquals(app.getString(R.string.Audio569150_activity_title), screen.getSupportActionBar().getTitle().toString());
        assertEquals(titles().length, list().getAdapter().getItemCount());
        // Reading row 1 through getChildAt assumes the list still starts at the top, so that child
        // 1 is adapter position 1.
        assertEquals(titles()[1], ((TextView) list().getChildAt(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tapPlaysTrackAndControlsFollow() {
        row(1).performClick();
        Host.until(() -> player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoForAssetStreamAndNone() throws Exception {
        final AudioItem item = player().getPlaylist().getItem(ASSET);
        final AssetFileDescriptor fd = app.getAssets().openFd("Audio569150/playlist_0/" + item.uri);
        // The host's retriever reads no files: it is told the tags of the asset's bytes
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // The transform maps any descriptor to "asset@" plus its offset. Keying the metadata by
        // the asset's start offset inside the package therefore matches what the screen's
        // retriever is given.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        pick(ASSET, 6);
        Host.until(() -> screen.showingTrackInfo);
        assertEquals("Tone Maker", screen.trackInfoArtist);
        // The flag is cleared by hand, so the next Host.until waits for the live stream's dialog
        // instead of passing at once on the asset's.
        screen.showingTrackInfo = false;

        pick(LIVE, 6);
        Host.until(() -> screen.showingTrackInfo);
        assertTrue(screen.trackInfoShoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        // The live title comes from the server's status page, read through StreamMetadataTask, so
        // it holds the server's current song.
        assertTrue(screen.trackInfoTitle.contains(server.currentSong()));
        screen.showingTrackInfo = false;

        // The download has no tags: the box shows the title and description alone
        pick(FILE, 6);
        Host.until(() -> screen.showingTrackInfo);
        assertEquals(titles()[FILE], screen.trackInfoTitle);
        assertEquals("", screen.trackInfoArtist);
    }

    @Test
    public void ringtoneNotificationAlarmAndLiveStreamError() {
        for (final int group : new int[] {1, 2, 3}) {
            pick(ASSET, group);
            final Intent started = shadowOf(app).peekNextStartedService();
            // Groups 1 and 2 expect their own number, and group 3 expects 4. These are
            // RingtoneManager's ringtone, notification and alarm types.
            assertEquals(group == 3 ? 4 : group, started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            // Settling lets the started service run before the next group is picked.
            Host.settle();
        }
        pick(LIVE, 2);
        // A live stream cannot be set as a sound, so group 2 on it ends in a toast naming the
        // notification sound.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackAndFromMenu() {
        pick(ASSET, 4);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles()[ASSET]));
        shadowOf(screen).clickMenuItem(R.id.share);
        // The check formats listening_to with an empty argument. It holds only while the string's
        // placeholder comes last, leaving just the prefix.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(app.getString(R.string.listening_to, "")));
    }

    @Test
    public void downloadCancelAndDelete() throws Exception {
        final String url = player().getPlaylist().getItem(FILE).uri;
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        // Group 12 downloads the track through the real cache service. Group 19 then takes it out
        // of DOWNLOADED, so the next group 12 starts afresh.
        pick(FILE, 12);
        Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        pick(FILE, 19);
        Host.until(() -> cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED);
        // A download still running when cancelled: the track's server trickles its body
        server.stop();
        // The new listening socket takes the port freed by server.stop(), so the track's URL now
        // reaches the thread below.
        final ServerSocket slow = Host.onPort(() -> new ServerSocket(StubServer.PORT, 50, InetAddress.getByName("127.0.0.1")));
        final CountDownLatch connected = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket socket = slow.accept(); OutputStream out = socket.getOutputStream()) {
                connected.countDown();
                // The header announces 1,000,000 bytes, but the thread sends at most 500 × 100 =
                // 50,000, at 100 bytes per 20 ms. The transfer therefore runs about 10 s and is
                // still going when the cancel arrives.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 1000000\r\n\r\n".getBytes());
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[100]);
                    Thread.sleep(20);
                }
            } catch (final Exception e) {
                // The downloader hung up
            }
        }).start();
        pick(FILE, 12);
        // The downloader takes a cancel once it is on the download
        Host.until(() -> connected.getCount() == 0 && cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        menu(FILE, 13); // no settling: the download goes on
        Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        // This closes the listening socket. The accepted socket closes in the thread's
        // try-with-resources once its writes end.
        slow.close();
    }

    @Test
    public void refreshWithSpinnerGotoCurrentAndStop() {
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        final AudioItem before = item(0);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the playlist reloads, and collapses
        // when the reload is done.
        assertTrue(refresh.isActionViewExpanded());
        Host.until(() -> !refresh.isActionViewExpanded());
        // A reload creates new item objects, so the same reference would mean that no reload
        // happened.
        assertNotSame(before, item(0));
        assertEquals("http://127.0.0.1:8089/stream", item(LIVE).uri);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // No track was started in this test, so the menu item only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.until(() -> player().getPlaybackState() == AudioService.PlaybackState.Stopped);
    }

    @Test
    public void stopSavesAndRestartReloads() {
        row(1).performClick();
        Host.until(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 1);
        final File saved = app.getFileStreamPath("Audio569150_playlist.json");
        // The file is deleted after playback starts, so its reappearance proves that the stop
        // wrote it.
        assertTrue(saved.delete());
        final AudioItem before = item(0);
        controller.pause().stop();
        Host.until(saved::exists);
        controller.restart().start().resume();
        Host.settle();
        // The restart reloads the saved playlist into new objects and keeps both the list size and
        // the now-playing label.
        assertNotSame(before, item(0));
        assertEquals(titles().length, list().getAdapter().getItemCount());
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
    }
}
