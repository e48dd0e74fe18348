/*
 * Drives the Audio569794 screen with the real services and checks lifecycle cleanup as well as
 * playback, track info, sounds, sharing, downloads and refresh. Its overrides change the base
 * helpers: row forces a synchronous layout, pick opens the row menu without scrolling or settling,
 * and leave does nothing. Because pick does not settle, each test waits with Host.until or
 * Host.settle before checking what a started service did.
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
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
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
import java.time.Duration;
import java.util.List;

/**
 * Tests of the Audio569794 screen, launched by its
 * launcher intent, with the real services (Host) and the stand-in server. Its list is expanded
 * from its arrays: two assets, a download and a live stream (from a remote .m3u).
 */
public class Audio569794Test extends ScreenTestBase<Audio569794> {
    private static final int ASSET = 0, DOWNLOAD = 2, STREAM = 3;

    public Audio569794Test() {
        super(Audio569794.class, R.array.Audio569794_track_titles,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    /** The screen is left as it is. */
    @Override
    protected void leave() {
    }

    @Override
    protected View row(final int position) {
        final RecyclerView list = list();
        list.scrollToPosition(position);
        // Lays the list out at once (a changed list has no holders until then), running no service
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Picks the item of the group from the row's context menu; the services it starts get their
     * intents when the caller next waits.
     */
    @Override
    protected void pick(final int position, final int group) {
        menu(position, group);
    }

    @Test
    public void opensWithTitleAndTracks() {
        assertEquals(app.getString(R.string.Audio569794_activity_title), screen.getSupportActionBar().getTitle().toString());
        assertEquals(titles().length, list().getAdapter().getItemCount());
        assertEquals(titles()[0], ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    /** A second screen stopped before its services connect leaves no bind behind. */
    @Test
    public void stopBeforeConnectReleasesTheBinds() {
        // The second activity goes through its whole life with no looper run in between, so its
        // services never connect. The bound count must return to what the first screen holds.
        final int bound = shadowOf(app).getBoundServiceConnections().size();
        Robolectric.buildActivity(Audio569794.class).create().start().stop().destroy();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Closed while paused: its time label stops blinking. */
    @Test
    public void closingWhilePausedStopsTheBlinking() {
        click(R.id.pause);
        Host.until(() -> player().isPaused());
        Host.settle();
        final View time = screen.findViewById(R.id.time_current);
        // The visibility is sampled after destroy, then 500 ms of main-looper time runs every
        // callback due in that span. A blink still scheduled would flip the visibility and fail
        // the check.
        controller.pause().stop().destroy();
        final int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void tapPlaysTrackAndControlsFollow() {
        tap(1);
        assertEquals(player().getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Play and pause swap places, so only pause shows while a track plays.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoForAssetStreamAndNone() throws Exception {
        // This screen's assets sit in its playlist_2 folder, joined with the item's uri.
        final AssetFileDescriptor fd = app.getAssets().openFd("Audio569794/playlist_2/" + player().getPlaylist().getItem(ASSET).uri);
        // The host's retriever reads no files: it is told the tags of the asset's bytes
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        pick(ASSET, 6);
        Host.until(() -> screen.showingTrackInfo);
        assertEquals("Tone Maker", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());

        pick(STREAM, 6);
        // The wait is on the shoutcast text because showingTrackInfo is still true from the
        // asset's dialog.
        Host.until(() -> screen.trackInfoShoutcast.length() > 0);
        assertTrue(screen.trackInfoShoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(screen.trackInfoTitle.contains(server.currentSong()));

        // A direct call to showDialog(3) must end in the unable_to_get_track_info toast.
        screen.showDialog(3);
        Host.settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneNotificationAlarmAndLiveStreamError() {
        // Registers the MediaStore provider class from SetRingtoneServiceTest under
        // MediaStore.AUTHORITY, so MediaStore calls made during the test reach that provider.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The loop runs over RingtoneManager types 1, 2 and 4: ringtone, notification and alarm.
        // The alarm uses menu group 3, and the others share their number.
        for (final int type : new int[] {1, 2, 4}) {
            pick(ASSET, type == 4 ? 3 : type);
            Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
        pick(STREAM, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackAndFromMenu() {
        pick(DOWNLOAD, 4);
        // The test settles first because pick leaves the share to start on the next wait.
        Host.settle();
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title, a space, and then the download's URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles()[DOWNLOAD] + " http://"));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(app.getString(R.string.listening_to, "")));
    }

    @Test
    public void downloadCancelAndDelete() throws Exception {
        final String url = player().getPlaylist().getItem(DOWNLOAD).uri;
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        pick(DOWNLOAD, 12);
        Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        pick(DOWNLOAD, 19);
        Host.until(() -> cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED);
        // Cancel is offered while queued and goes to the downloader (whose cancel its own test covers)
        pick(DOWNLOAD, 12);
        pick(DOWNLOAD, 13);
        final List<Intent> started = shadowOf(app).getAllStartedServices();
        final Intent cancel = started.get(started.size() - 1);
        assertEquals(FileDownloader.ACTION_CANCEL_DOWNLOAD, cancel.getAction());
        assertEquals(url, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void refreshWithSpinnerGotoCurrentAndStop() {
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        final AudioItem before = item(0);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.until(() -> !refresh.isActionViewExpanded());
        assertNotSame(before, item(0));
        assertEquals("http://127.0.0.1:8089/stream", item(STREAM).uri);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.until(() -> player().isStopped());
    }

    @Test
    public void stopSavesRestartReloadsRotationKeepsTrackInfo() {
        tap(1);
        final File saved = app.getFileStreamPath("Audio569794_playlist.json");
        assertTrue(saved.delete());
        final AudioItem before = item(0);
        controller.pause().stop();
        Host.until(saved::exists);
        controller.restart().start().resume();
        // The test waits for both the reloaded item and the pause button, since the restart leaves
        // the list and the controls to update later.
        Host.until(() -> item(0) != before && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(player().getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        pick(ASSET, 6);
        Host.until(() -> screen.showingTrackInfo);
        // recreate returns the controller, whose get gives the new activity. Its list has no
        // children until laid out, hence the wait.
        screen = controller.recreate().get();
        Host.until(() -> list().getChildCount() > 0);
        assertTrue(screen.showingTrackInfo);
        assertEquals(titles()[ASSET], screen.trackInfoTitle);
    }
}
