package com.PrilaTo.TheBestOf.NFRealMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * PENDING (kept out of the build in pom.xml, not yet passing): ringtone needs a look at
 * SetRingtoneService under the host; cancel needs a download still queued when the menu is built.
 * The jobs of the Audio569760 screen, through the screen as the app joins it: launched by its
 * launcher intent, with the real services (Host) and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio569760PendingTest {
    private static final String P = "com.PrilaTo.TheBestOf.NFRealMusic.";
    private Application app;
    private StubServer server;
    private ActivityController<Audio569760> controller;
    private Audio569760 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(StubServer.PORT);
        Host.prepare();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        controller = Robolectric.buildActivity(Audio569760.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio569760.class)).setup();
        screen = controller.get();
        Host.until(() -> list().getChildCount() > 0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Host.done();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private String[] titles() {
        return app.getResources().getStringArray(R.array.Audio569760_track_titles);
    }

    /** Index of the first track whose type matches (stream or not) and that is an asset or not. */
    private int track(final boolean stream, final boolean asset) {
        for (int i = 0; ; i++) {
            final AudioItem item = player().getPlaylist().getItem(i);
            if (item.type.isLiveStream() == stream && item.isAsset() == asset) {
                return i;
            }
        }
    }

    /** Builds the row's context menu as a long press does and picks the item of the group. */
    private void pick(final int position, final int group) {
        pick(position, group, true);
    }

    private void pick(final int position, final int group, final boolean settle) {
        list().scrollToPosition(position);
        Host.settle();
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                if (settle) {
                    Host.settle();
                }
                return;
            }
        }
        throw new AssertionError("no menu group " + group);
    }

    @Test
    public void ringtoneNotificationAlarmAndLiveStreamError() {
        final int file = track(false, true);
        for (final int group : new int[] {1, 2, 3}) {
            final int type = group == 3 ? RingtoneManager.TYPE_ALARM : group;
            pick(file, group);
            Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
        pick(track(true, false), 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadCancelAndDelete() {
        final int file = track(false, false);
        final String url = player().getPlaylist().getItem(file).uri;
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        pick(file, 12);
        Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        pick(file, 19);
        Host.until(() -> cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED);
        pick(file, 12, false);
        pick(file, 13);
        Host.until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED
                || cache.getCacheItem(url).state == CacheItem.CacheState.NONE);
    }
}
