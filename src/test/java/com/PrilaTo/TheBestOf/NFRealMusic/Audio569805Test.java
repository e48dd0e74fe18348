/*
 * Drives the Audio569805 screen end to end in Robolectric: each test acts on list rows or menus,
 * then waits on Host until the player, the cache service or a dialog reaches the state it checks.
 * The constructor hands ScreenTestBase the screen class and its title array; screen, controller,
 * app, server and the row, pick and menu helpers are inherited. Playlist positions come from the
 * constants. leave() adds Host.settle() after the base class leaves, and point() rewrites a
 * track's port so a download can be aimed at another local server.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Tests of the Audio569805 screen, launched by its
 * launcher intent, with the real services (Host) and the stand-in server.
 */
public class Audio569805Test extends ScreenTestBase<Audio569805> {
    /**
     * Playlist positions: 1 is opened as a packaged asset, 2 is fetched by the cache service and 3
     * is the live stream whose info the server answers. Position 0 is what a fresh launch selects,
     * so tests that need a change of track use ASSET.
     */
    private static final int ASSET = 1, DOWNLOAD = 2, LIVE = 3;

    public Audio569805Test() {
        // The track_titles array is what every title assertion below compares the rows and dialogs
        // against.
        super(Audio569805.class, R.array.Audio569805_track_titles);
    }

    /** Leaves the screen as the user does, so nothing of it runs into the next test. */
    @Override
    protected void leave() {
        super.leave();
        // Called after the base class has left, so callbacks posted while the screen closed have
        // finished before the next test builds its own screen.
        Host.settle();
    }

    /** Points the track's URL at the port of a server on this machine and returns the URL. */
    private String point(final int position, final int port) {
        final AudioItem item = player().getPlaylist().getItem(position);
        item.uri = item.uri.replaceFirst(":\\d+/", ":" + port + "/");
        return item.uri;
    }

    @Test
    public void opensWithTitleAndTracks() {
        assertEquals(app.getString(R.string.Audio569805_activity_title), screen.getSupportActionBar().getTitle().toString());
        assertEquals(titles().length, list().getAdapter().getItemCount());
        // getChildAt(0) needs the list laid out; the first row must show the first title.
        assertEquals(titles()[0], ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());
        // A fresh launch plays the first track
        assertEquals(0, player().getPlaylist().getCurrentIndex());
    }

    /** Reopened from the launcher while a track plays, its saved list in before the player connects. */
    @Test
    public void reopeningKeepsThePlayingTrack() {
        // Plays ASSET, then leaves, so the first activity is gone before the second launch.
        tap(ASSET);
        leave();
        // A new activity built from the same MAIN and LAUNCHER intent a launcher sends, only
        // created and started.
        controller = Robolectric.buildActivity(Audio569805.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio569805.class)).create().start();
        // PLAYLIST_LOADED is sent by hand, so the screen takes in its saved list before anything
        // else moves the index. The check then expects ASSET to still be current, not the 0 of a
        // fresh launch.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio569805.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.settle();
        assertEquals(ASSET, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void tapPlaysTrackAndControlsFollow() {
        row(ASSET).performClick();
        // Both the index and the playing flag are waited for before the controls are read, because
        // the tap alone does not finish playback setup.
        Host.until(() -> player().getPlaylist().getCurrentIndex() == ASSET && player().isPlaying());
        assertEquals(titles()[ASSET], text(R.id.track_title));
        // While playing, pause is shown and play is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoForAssetStreamAndNone() throws Exception {
        final AudioItem item = player().getPlaylist().getItem(ASSET);
        // Opens the asset at assetFolder/uri only to learn its start offset inside the packaged
        // assets.
        final AssetFileDescriptor fd = app.getAssets().openFd(player().getPlaylist().assetFolder + "/" + item.uri);
        // The host's retriever reads no files: it is told the tags of the asset's bytes
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // The transform turns any descriptor into "asset@" plus its offset. The metadata
        // registered here therefore matches whatever descriptor the screen passes to its
        // retriever, as long as the offset agrees.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        // Only the offset was needed, so the descriptor is closed before the screen opens its own.
        fd.close();
        pick(ASSET, 6);
        Host.until(() -> screen.showingTrackInfo);
        assertEquals("Tone Maker", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());

        // For the live track the info comes from the server. infoShoutcast must begin with the
        // online status string, and infoTitle must contain the song the server reports.
        pick(LIVE, 6);
        Host.until(() -> screen.infoShoutcast != null && screen.infoShoutcast.length() > 0);
        assertTrue(screen.infoShoutcast.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(screen.infoTitle.contains(server.currentSong()));

        // Asking for dialog 3 directly, outside the pick path, is expected to end in the failure
        // toast, not a dialog.
        screen.showDialog(3);
        Host.settle();
        assertEquals(app.getString(R.string.audio_getting_selected_track_failure_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneNotificationAlarmAndLiveStreamError() {
        // Without the write-settings grant the screen asks for it and opens the app's settings page
        final AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op set to MODE_ERRORED the screen must ask first. The positive
        // button must open ACTION_MANAGE_WRITE_SETTINGS with a package: URI naming this app.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(ASSET, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        final Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Granting the op and the storage permission, and registering a provider under
        // MediaStore.AUTHORITY, lets the three ringtone picks below write their entries.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        for (final int group : new int[] {1, 2, 3}) {
            pick(ASSET, group);
            // Groups 1 and 2 equal RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION. Group 3 is
            // checked against 4 because TYPE_ALARM is 4, not 3.
            Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, group == 3 ? 4 : group) != null);
        }
        // A live stream cannot become the alarm sound; the toast must name the alarm sound.
        pick(LIVE, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackAndFromMenu() {
        // Sharing a row sends ACTION_SEND whose text contains that row's title. Sharing from the
        // menu names track 0, the one a fresh launch plays.
        pick(ASSET, 4);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles()[ASSET]));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles()[0]),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCancelAndDelete() throws Exception {
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        // A server that does not answer keeps the download running until it is cancelled
        final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final String cancelled = point(DOWNLOAD, silent.getLocalPort());
        pick(DOWNLOAD, 12);
        pick(DOWNLOAD, 13);
        // accept() blocks until the downloader connects; closing both sockets then ends that
        // connection. Either CANCELLED or NONE counts as the end of the cancelled download.
        silent.accept().close();
        silent.close();
        Host.until(() -> cache.getCacheItem(cancelled).state == CacheItem.CacheState.CANCELLED
                || cache.getCacheItem(cancelled).state == CacheItem.CacheState.NONE);
        // Aimed back at StubServer.PORT, the same item must now reach DOWNLOADED.
        final String url = point(DOWNLOAD, StubServer.PORT);
        pick(DOWNLOAD, 12);
        Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        // After pick 19 the item must leave DOWNLOADED. Pick 11 must then make DOWNLOAD the
        // current, playing track.
        pick(DOWNLOAD, 19);
        Host.until(() -> cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED);
        pick(DOWNLOAD, 11);
        Host.until(() -> player().getPlaylist().getCurrentIndex() == DOWNLOAD && player().isPlaying());
    }

    @Test
    public void refreshWithSpinnerGotoCurrentAndStop() {
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        final AudioItem before = item(0);
        // The refresh item's action view is expanded while the list reloads and collapses when
        // done. A new object at position 0 shows the list was rebuilt, and LIVE's URI comes from
        // the refreshed playlist.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.until(() -> !refresh.isActionViewExpanded());
        assertNotSame(before, item(0));
        assertEquals("http://127.0.0.1:8089/stream", item(LIVE).uri);
        // goto_current_track after the refresh is expected to toast no_current_track.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.until(() -> player().isStopped());
    }

    @Test
    public void stopSavesRestartReloadsRotationKeepsInfo() {
        row(ASSET).performClick();
        Host.until(() -> player().getPlaylist().getCurrentIndex() == ASSET && player().isPlaying());
        final File saved = app.getFileStreamPath("Audio569805_playlist.json");
        // The saved file is deleted first, so its reappearance proves that stopping the activity
        // wrote it.
        assertTrue(saved.delete());
        final AudioItem before = item(0);
        controller.pause().stop();
        Host.until(saved::exists);
        // After restart, a new object at 0 shows the list was read back, and the title must still
        // be ASSET's.
        controller.restart().resume();
        Host.settle();
        assertNotSame(before, item(0));
        assertEquals(titles()[ASSET], text(R.id.track_title));
        pick(ASSET, 6);
        Host.until(() -> screen.showingTrackInfo);
        // recreate() replaces the activity, so screen is taken again from the controller. The open
        // track info and its title must survive.
        controller.recreate();
        screen = controller.get();
        Host.settle();
        assertTrue(screen.showingTrackInfo);
        assertEquals(titles()[ASSET], screen.infoTitle);
    }
}
