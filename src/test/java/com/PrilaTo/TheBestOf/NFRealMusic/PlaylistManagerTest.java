/*
 * Exercises each of the six screens' playlist manager services in turn, calling their
 * onHandleIntent directly on the test thread and recording every local broadcast as "ACTION" or
 * "ACTION:STATUS". Per screen, LOAD runs against a missing, an old, a broken and then an accepted
 * file, then EXPAND with saving, then CANCEL followed by another LOAD and EXPAND; the recorded
 * sequence is compared whole. A started AudioService receives a PLAY for track 2 of the screen's
 * list before that list exists, and it must play the expanded list at index 2 afterwards. The
 * saved file is read back and the last status stored in shared preferences is checked.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Each of the six PlaylistManagers: LOAD (fresh, stale, missing, broken), EXPAND + SAVE (a waiting PLAY starts on the expanded list), CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.PrilaTo.TheBestOf.NFRealMusic.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Each name yields the manager class name + "_PlaylistManager", its action prefix and its
     * resource arrays name + "_track_*".
     */
    private static final String[] SCREENS = {"Audio569150", "Audio569760", "Audio569794", "Audio569805", "Audio569815", "Audio569829"};
    /**
     * Shared by all screens; cleared at the end of each loop pass.
     */
    private final List<String> received = new ArrayList<>();

    @Test
    public void managersLoadExpandSaveAndCancel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubServer server = Host.server();
        try {
            // The server is stopped in finally so a failed assert does not keep the port held.
            expandEachScreen(context, Robolectric.setupService(AudioService.class));
        } finally {
            server.stop();
        }
    }

    private void expandEachScreen(Context context, AudioService player) throws Exception {
        for (String screen : SCREENS) {
            String pm = P + screen + ".PlaylistManager.";
            String file = screen + "_playlist.json";
            Class<? extends IntentService> cls = Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
            IntentService manager = Robolectric.setupService(cls);
            IntentFilter filter = new IntentFilter();
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(pm + "broadcast." + b);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    String status = i.getStringExtra(X + "STATUS");
                    // For example action pm + "broadcast.PLAYLIST_NOT_LOADED" with STATUS
                    // "NOT_FOUND" is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND"; without a status
                    // only the suffix is kept.
                    received.add(i.getAction().replace(pm + "broadcast.", "") + (status != null ? ":" + status : ""));
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

            // With no file the LOAD reports NOT_FOUND; the timestamp-1000 file under a max age of
            // 86400000 reports STALE; "{broken" reports ERROR_LOADING; the same timestamp-1000
            // file under max age 0 is LOADED, per the expected list.
            handle(manager, load(pm, file, 86400000L));
            writeFile(context, file, "{\"timestamp\":1000,\"id\":\"" + screen + "\",\"tracks\":[]}");
            handle(manager, load(pm, file, 86400000L));
            writeFile(context, file, "{broken");
            handle(manager, load(pm, file, 86400000L));
            writeFile(context, file, "{\"timestamp\":1000,\"id\":\"" + screen + "\",\"tracks\":[]}");
            handle(manager, load(pm, file, 0L));
            // PLAY arrives before the list is expanded; the asserts after EXPAND show it waited
            // and then started on track 2 of the new four-track list.
            player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, screen)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 2), 0, 1);
            // SAVE_AFTER_EXPANDING makes one EXPAND report both PLAYLIST_EXPANDED and
            // PLAYLIST_SAVED; the resource ids are looked up by name per screen.
            Intent expand = new Intent(pm + "action.EXPAND").putExtra(X + "FILENAME", file)
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(X + "FILES_RES_ID", res(context, screen + "_track_files"))
                    .putExtra(X + "TITLES_RES_ID", res(context, screen + "_track_titles"))
                    .putExtra(X + "DESCRIPTIONS_RES_ID", res(context, screen + "_track_descriptions"))
                    .putExtra(X + "TRACK_TYPES_RES_ID", res(context, screen + "_track_types"));
            handle(manager, expand);
            assertEquals(screen, 4, player.getPlaylist().size());
            assertEquals(screen, 2, player.getPlaylist().getCurrentIndex());
            // CANCEL goes through onStartCommand rather than handle(); the LOAD and EXPAND handled
            // after it report CANCELLED_LOADING and CANCELLED_EXPANDING.
            manager.onStartCommand(new Intent(pm + "action.CANCEL"), 0, 9);
            handle(manager, load(pm, file, 0L));
            handle(manager, expand);
            assertEquals(screen, "[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_NOT_LOADED:STALE, "
                    + "PLAYLIST_NOT_LOADED:ERROR_LOADING, PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, "
                    + "ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING]", received.toString());

            // Reads back the file saved by the first EXPAND: four items, the first a local file
            // name and the last a live stream on the local server.
            Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
            saved.open(context, file);
            Playlist playlist = saved.read(context);
            assertEquals(screen, 4, playlist.size());
            assertEquals("tone1.wav", playlist.getItem(0).uri);
            assertEquals("http://127.0.0.1:8089/stream", playlist.getItem(3).uri);
            assertTrue(playlist.getItem(3).type.isLiveStream());
            // The manager's preferences keep the last status, here the cancelled expand.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
                    context.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null));
            // Unregistered so this screen's receiver stays out of the process-wide
            // LocalBroadcastManager used by the next screen.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            received.clear();
        }
    }

    /** A remote playlist that cannot be fetched fails the build. */
    @Test
    public void builderFailsOnUnreachablePlaylist() {
        // One single-element array serves as both titles and descriptions.
        String[] one = {""};
        assertNull(new Playlist.PlaylistBuilder("A/p", "t")
                .addTracks(new String[]{"http://127.0.0.1:1/none.m3u"}, one, one, new String[]{"stream"}).build());
    }

    private static Intent load(String pm, String file, long maxAge) {
        return new Intent(pm + "action.LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private static void handle(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is reached by reflection and runs synchronously here,
        // not on the IntentService's worker thread.
        Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
        // Idling delivers the broadcasts the manager posted to the main looper before the next
        // step runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int res(Context context, String name) {
        // getIdentifier returns 0 when the screen has no such array.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    private static void writeFile(Context context, String name, String text) throws Exception {
        // Mode 0 is private and replaces the file's previous content.
        try (FileOutputStream out = context.openFileOutput(name, 0)) {
            out.write(text.getBytes());
        }
    }
}
