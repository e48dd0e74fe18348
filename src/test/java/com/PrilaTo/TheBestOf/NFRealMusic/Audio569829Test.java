/*
 * Exercises the Audio569829 screen with the storage and write-settings permissions given to the
 * constructor, so its ringtone test shows no grant dialog. ASSET, DOWNLOAD and LIVE name playlist
 * positions 0, 2 and 3. The download test checks that a cancel reaches FileDownloader as the last
 * started service intent, instead of waiting on the cache state. A separate test recreates the
 * activity while the asset's info is still being fetched.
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
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/**
 * Tests of the Audio569829 screen, launched by its
 * launcher intent, with the real services (Host) and the stand-in server. Its tracks: two assets,
 * a download and a live stream.
 */
public class Audio569829Test extends ScreenTestBase<Audio569829> {
    /**
     * Position 0 is both the first asset and the track a fresh launch selects, as the first test
     * checks.
     */
    private static final int ASSET = 0;
    private static final int DOWNLOAD = 2;
    private static final int LIVE = 3;

    public Audio569829Test() {
        super(Audio569829.class, R.array.Audio569829_track_titles,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void opensWithTitleAndTracksAndAutoplaysFirst() {
        assertEquals(app.getString(R.string.Audio569829_activity_title), screen.getSupportActionBar().getTitle().toString());
        assertEquals(titles().length, list().getAdapter().getItemCount());
        assertEquals(titles()[0], ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(0, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void tapPlaysTrackAndControlsFollow() {
        row(1).performClick();
        Host.until(() -> player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying());
        // Settled after the wait so the controls reflect the new track before they are read.
        Host.settle();
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoForAssetStreamAndNone() throws Exception {
        final AssetFileDescriptor fd = app.getAssets().openFd(player().getPlaylist().assetFolder + "/" + item(ASSET).uri);
        // The host's retriever reads no files: it is told the tags of the asset's bytes
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // The transform maps any descriptor to "asset@" plus its offset. The artist registered for
        // that key is what the screen's retriever must return.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        pick(ASSET, 6);
        Host.until(() -> screen.showingTrackInfo);
        assertEquals("Tone Maker", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        // For an asset, the info title is the array title.
        assertEquals(titles()[ASSET], screen.trackInfoTitle);

        // showingTrackInfo is reset by hand, so the following wait passes only once the live
        // track's info is shown.
        screen.showingTrackInfo = false;
        pick(LIVE, 6);
        Host.until(() -> screen.showingTrackInfo);
        assertTrue(screen.trackInfoShoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        // The live title starts with the array title, followed by what the server reports.
        assertTrue(screen.trackInfoTitle.startsWith(titles()[LIVE]));

        screen.showDialog(3);
        Host.settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneNotificationAlarmAndLiveStreamError() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        for (final int group : new int[] {1, 2, 3}) {
            // Maps group 3 to TYPE_ALARM, which is 4; groups 1 and 2 are already TYPE_RINGTONE and
            // TYPE_NOTIFICATION.
            final int type = group == 3 ? RingtoneManager.TYPE_ALARM : group;
            pick(ASSET, group);
            Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
        // A live stream with 2 must toast the notification-sound error.
        pick(LIVE, 2);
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
        // Only the listening_to prefix is checked, formatted with an empty name.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(app.getString(R.string.listening_to, "")));
    }

    @Test
    public void downloadDeleteAndCancel() {
        final String url = item(DOWNLOAD).uri;
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        // The picks start only once getCacheMap returns a map for audio_cache.dat.
        Host.until(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null);
        pick(DOWNLOAD, 12);
        Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        pick(DOWNLOAD, 19);
        Host.until(() -> cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED);
        // Cancel is offered while queued and goes to the downloader (whose cancel its own test covers)
        menu(DOWNLOAD, 12);
        // The last intent in the started-service list must be FileDownloader's cancel, carrying
        // the track URL in FROM_URI.
        menu(DOWNLOAD, 13);
        final List<Intent> started = shadowOf(app).getAllStartedServices();
        final Intent cancel = started.get(started.size() - 1);
        assertEquals(FileDownloader.ACTION_CANCEL_DOWNLOAD, cancel.getAction());
        assertEquals(url, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void menuRefreshesWithSpinnerGotoCurrentAndStop() {
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        final AudioItem before = item(ASSET);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.until(() -> !refresh.isActionViewExpanded());
        assertNotSame(before, item(ASSET));
        assertEquals("http://127.0.0.1:8089/stream", item(LIVE).uri);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.until(() -> player().isStopped());
    }

    /** Rotated while an asset's track info is fetched: the progress dialog comes back before the list. */
    @Test
    public void rotationWhileAssetInfoIsFetched() {
        // menu(ASSET, 6) starts the info fetch, and recreate() is called before it finishes;
        // screen becomes the new activity.
        menu(ASSET, 6);
        screen = controller.recreate().get();
        // Android restores the open dialog; the host does not
        screen.showDialog(3);
        Host.until(() -> screen.showingTrackInfo);
        // The fetch begun before the rotation must still finish into the new activity, with the
        // asset's title.
        assertEquals(titles()[ASSET], screen.trackInfoTitle);
    }

    @Test
    public void stopSavesRestartReloadsAndRotationKeepsState() {
        final File saved = app.getFileStreamPath("Audio569829_playlist.json");
        // Deleting the file first means its reappearance proves that stopping the activity saved
        // it.
        assertTrue(saved.delete());
        final AudioItem before = item(ASSET);
        controller.pause().stop();
        Host.until(saved::exists);
        controller.restart().start().resume();
        Host.settle();
        // A new object at ASSET shows the list was read back after restart.
        assertNotSame(before, item(ASSET));
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        pick(ASSET, 6);
        Host.until(() -> screen.showingTrackInfo);
        // recreate() replaces the activity; screen is reassigned and the info state must carry
        // over.
        controller.recreate();
        screen = controller.get();
        Host.settle();
        assertTrue(screen.showingTrackInfo);
        assertEquals(titles()[ASSET], screen.trackInfoTitle);
    }
}
