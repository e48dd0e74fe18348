/*
 * Shared setup, helpers and tests for each screen: a subclass supplies the activity class, its
 * track-titles array and the permissions to grant, and inherits every test here. setUp starts the
 * server and Host, grants permissions, launches the screen and waits until its list shows rows and
 * the player plays, then until the expanded list is saved, then settles. Tests reach the screen's
 * views, the adapter's items and the shared AudioService, and drive work through Host.until and
 * Host.settle after each action. tearDown ends the activity before the server and services go,
 * then clears the registered cache map.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * What the screen tests share: the screen launched by its launcher intent, with the real
 * services (Host) and the stand-in server, and the ways they reach its list and player.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase<A extends AndromoActivity> {
    protected static final String P = "com.PrilaTo.TheBestOf.NFRealMusic.";
    private final Class<A> type;
    private final int titles;
    private final String[] permissions;
    protected Application app;
    protected StubServer server;
    protected ActivityController<A> controller;
    protected A screen;

    /** The screen's class, its track_titles array and the permissions the device has granted. */
    protected ScreenTestBase(final Class<A> type, final int titles, final String... permissions) {
        this.type = type;
        this.titles = titles;
        this.permissions = permissions;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Taken before prepare(); it can wait up to two minutes while another run holds the port.
        server = Host.server();
        Host.prepare();
        // Granted before the activity is built, so its permission checks at launch see them.
        shadowOf(app).grantPermissions(permissions);
        controller = Robolectric.buildActivity(type,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type)).setup();
        screen = controller.get();
        // The list is filled and playback started only by broadcasts and services, so Host.until
        // pumps both.
        Host.until(() -> list().getChildCount() > 0 && player().isPlaying());
        // The expanded list is saved in the background; its broadcasts are let in before a test acts.
        Host.until(() -> app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
        Host.settle();
    }

    @After
    public void tearDown() throws Exception {
        // The activity goes first, so its receivers are removed before Host.done() destroys the
        // services.
        leave();
        server.stop();
        Host.done();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Its receivers go, so this run's screen hears no later run's broadcasts. */
    protected void leave() {
        controller.pause().stop().destroy();
    }

    protected RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    protected View row(final int position) {
        // Returns the view only for a laid-out row; an off-screen position throws a
        // NullPointerException, which is why pick() scrolls first.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    protected AudioItem item(final int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    protected String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected AudioService player() {
        // The same instance the screen binds, so the screen's changes show here.
        return Host.service(AudioService.class);
    }

    protected String[] titles() {
        return app.getResources().getStringArray(titles);
    }

    protected void click(final int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    /** Taps the row and waits until the player plays its track. */
    protected void tap(final int position) {
        row(position).performClick();
        // Waits on both the playing state and the index, since playback of the old track can still
        // report playing.
        Host.until(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == position);
    }

    /** Scrolls to the row and picks the item of the group from its context menu, settling before and after. */
    protected void pick(final int position, final int group) {
        // Scrolling and settling give the row a view holder before row() reads it.
        list().scrollToPosition(position);
        Host.settle();
        menu(position, group);
        Host.settle();
    }

    /** Builds the row's context menu as a long press does and picks the item of the group; nothing settles. */
    protected void menu(final int position, final int group) {
        screen.onContextItemSelected(entry(position, group));
    }

    /** The item of the group in the row's context menu as a long press builds it. */
    protected MenuItem entry(final int position, final int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own context-menu listener fills the builder, as a long press would.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item whose group id matches is returned; a missing group fails with an
            // AssertionError.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu group " + group);
    }

    /** Next, Previous, Pause, Play, the seek bar and the menu's Stop drive the player. */
    @Test
    public void transportButtonsDriveThePlayer() {
        click(R.id.next);
        Host.until(() -> player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying());
        click(R.id.prev);
        Host.until(() -> player().getPlaylist().getCurrentIndex() == 0 && player().isPlaying());
        click(R.id.pause);
        Host.until(() -> player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        Host.until(() -> player().isPlaying());
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and progress 5000, then the test
        // waits for the player to reach at least 5000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        Host.until(() -> player().getPosition() >= 5000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.until(() -> player().isStopped());
    }

    /** The shuffle and repeat buttons toast and set the player; the menu sets both back and they are stored. */
    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        // One tap of each indicator sets SHUFFLE and ONE_TRACK, each confirmed by a toast.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // The menu clicks are settled before the player's modes are read.
        Host.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        // Both modes are stored in the "AudioActivity" preferences under REPEAT_MODE and
        // PLAYLIST_MODE.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    /**
     * A download that an older install left DOWNLOADED, its file gone: when the user comes back
     * and the screen binds its cache service, its sync task resets the entry and the row offers
     * Download again. Track 2 is a download on every screen (arrays.xml).
     */
    @Test
    public void staleDownloadIsResetWhenCacheBinds() {
        final String url = item(2).uri;
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Points the entry at a file in the cache directory that is never created.
        cache.setItemPath(url, new File(app.getCacheDir(), "gone.mp3").getPath());
        cache.setState(url, CacheItem.CacheState.DOWNLOADED);
        // Before the restart the row's menu has group 19; after the entry is reset it has group
        // 12.
        assertEquals(19, entry(2, 19).getGroupId());
        // Stopping, then restarting and resuming makes the screen bind its cache service again.
        controller.pause().stop();
        Host.settle();
        controller.restart().resume();
        Host.until(() -> cache.getItem(url).state == CacheItem.CacheState.NONE);
        Host.settle();
        assertEquals(12, entry(2, 12).getGroupId());
    }

    /** Launched to play a track and rotated once the player is stopped: the player stays stopped. */
    @Test
    public void rotationDoesNotReplayTheLaunchTrack() {
        // The extra goes on the controller's intent, which the recreated activity receives.
        controller.getIntent().putExtra("AutoPlayTrack", 1);
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.until(() -> player().isStopped());
        // recreate() runs the configuration-change lifecycle; the reference is replaced so later
        // lookups use the new activity.
        screen = controller.recreate().get();
        Host.until(() -> list().getChildCount() > 0);
        // Settling before the assert gives any replay the time to start.
        Host.settle();
        assertTrue(player().isStopped());
    }

    /**
     * Back on the screen while a track plays (its list reloaded from the saved file), the player
     * stays on that track and Next goes on from there.
     */
    @Test
    public void playerKeepsItsTrackWhenTheScreenComesBack() {
        tap(1);
        // Kept to detect when the returning screen hands the player a newly loaded list object.
        final Playlist before = player().getPlaylist();
        controller.pause().stop();
        Host.settle();
        controller.restart().resume();
        Host.until(() -> player().getPlaylist() != before);
        Host.settle();
        // The new list keeps index 1, and Next continues from there to 2.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        click(R.id.next);
        Host.until(() -> player().getPlaylist().getCurrentIndex() == 2);
    }
}
