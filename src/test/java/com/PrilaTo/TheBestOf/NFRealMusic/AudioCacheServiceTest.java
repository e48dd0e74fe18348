/*
 * Tests AudioCacheService against a local HttpServer on an ephemeral port, with services driven by
 * hand through Robolectric controllers. The server answers /missing with 404, /page as text/html
 * and /slow with 1000 bytes before blocking on release; anything else gets the 3000-byte SONG.
 * Every broadcast from the cache service and FileDownloader is recorded in sent. until() delivers
 * intents the app started to their services, keeping one controller per class, and idles the main
 * looper while polling a condition. tearDown opens the latch before stopping the server,
 * unregisters the receiver and destroys every controller created.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Tests of AudioCacheService, with FileDownloader and the loader, saver and updater services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action and extra; extra keys are this plus "extra." plus the name.
     */
    private static final String P = "com.PrilaTo.TheBestOf.NFRealMusic.";
    /**
     * 3000 zero bytes, compared byte for byte against the cached file.
     */
    private static final byte[] SONG = new byte[3000];
    /**
     * A /slow request blocks on this after its first 1000 bytes until the slow test or tearDown
     * counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One controller per service class, so later starts of a class reach the same instance, as
     * they do for a running service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Destroyed in tearDown. start() puts its cache services first, so they are destroyed before
     * the services until() started.
     */
    private final List<ServiceController<? extends Service>> created = new ArrayList<>();
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Appends every matching broadcast; sent(...) searches this list in arrival order.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // SONG.length is declared for every path, so the 404 and the HTML page also carry a
            // 3000-byte body. The cache must fail them on status or content type, not on length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(SONG, 0, 1000);
                    out.flush();
                    // The remaining 2000 bytes follow only after release opens, giving the cancel
                    // test a download that is running but unfinished.
                    release.await();
                    out.write(SONG, 1000, SONG.length - 1000);
                } else {
                    out.write(SONG);
                }
            } catch (InterruptedException e) {
                // The handler cannot throw the checked exception, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.PROGRESS"}) {
            // Only these six actions are recorded; the filter also carries CATEGORY_DEFAULT.
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opened first so a handler thread still blocked on /slow returns instead of staying
        // parked after the test.
        release.countDown();
        server.stop(0);
        // The broadcast manager outlives a test: no receiver may reach into the next one
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : created) {
            controller.destroy();
        }
    }

    /** Hands each service start to its service, as the system does, and runs the main looper until the condition holds. */
    private void until(BooleanSupplier condition) throws Exception {
        // Ten-second deadline for the whole wait.
        long end = System.currentTimeMillis() + 10000;
        for (;;) {
            shadowOf(getMainLooper()).idle();
            Intent intent;
            // Drains every service start the app has made; each intent's component class name
            // picks the service class.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = running.get(cls);
                // The first start of a class builds and creates its service and records it for
                // tearDown; later starts reuse it.
                if (controller == null) {
                    running.put(cls, controller = Robolectric.buildService(cls, intent).create());
                    created.add(controller);
                }
                // Flags 0 and start id 1 for every delivered start.
                controller.withIntent(intent).startCommand(0, 1);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that already holds never times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A 10 ms pause gives the server and download threads time to progress between rounds.
            Thread.sleep(10);
        }
    }

    private AudioCacheService start(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent);
        created.add(0, controller);
        // The service is not put into running, so intents it starts reach their own classes
        // through until().
        return controller.create().startCommand(0, 1).get();
    }

    private Intent sent(String action, String extra, String value) {
        for (Intent intent : sent) {
            // Returns the first recorded broadcast whose action is P + action and whose string
            // extra P + "extra." + extra equals value, or null. value must not be null.
            if ((P + action).equals(intent.getAction()) && value.equals(intent.getStringExtra(P + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Requests the download, waits for DOWNLOADED and returns the cached file's path.
     */
    private String download(AudioCacheService service, String uri) throws Exception {
        assertTrue(service.requestDownload(uri));
        until(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        return service.getItemPath(uri);
    }

    @Test
    public void downloadActionFetchesIntoCacheAndBadAnswersEndInError() throws Exception {
        String uri = base + "/song.mp3";
        // The service is started with the DOWNLOAD action itself, carrying the URL in FROM_URI.
        AudioCacheService service = start(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        until(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        CacheItem item = service.getCacheItem(uri);
        File file = new File(service.getItemPath(uri));
        assertTrue(item.cached);
        assertEquals(file.getName(), item.fileName);
        // The file's name and folder must match the item and the current cache path.
        assertEquals(new File(service.getCurrentCachePath()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The DOWNLOADED broadcast carries the written path in TO_PATH.
        assertEquals(file.getPath(), sent("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Asking again finds it in the cache and leaves no download notification up
        assertTrue(service.requestDownload(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Both bad answers end in ERROR with no file left behind. The ERROR broadcast names the
        // URL in FILE, not FROM_URI, and carries a message.
        for (String bad : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
            assertTrue(service.requestDownload(bad));
            until(() -> service.getCacheItem(bad).state == CacheItem.CacheState.ERROR);
            assertFalse(new File(service.getItemPath(bad)).exists());
            assertTrue(sent("AudioCache.broadcast.ERROR", "FILE", bad).hasExtra(P + "extra.ERROR_MESSAGE"));
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        AudioCacheService service = start(new Intent(P + "AudioCache.action.START"));
        String slow = base + "/slow.mp3";
        String next = base + "/next.mp3";
        // slow is requested first, so next queues behind it. A PROGRESS broadcast for slow means
        // its body is now stalled at 1000 bytes.
        assertTrue(service.requestDownload(slow));
        assertTrue(service.requestDownload(next));
        until(() -> sent("FileDownloader.broadcast.PROGRESS", "FROM_URI", slow) != null);
        service.cancelDownload(slow);
        // Queued behind the cancel, so the cancel has been handled once this is in
        String after = base + "/after.mp3";
        assertTrue(service.requestDownload(after));
        // A condition that is always true runs exactly one round, handing the cancel and the after
        // request to their services.
        until(() -> true);
        release.countDown();
        // Once the latch opens, the queue must carry on: after finishes, and next must have
        // finished too.
        until(() -> service.getCacheItem(after).state == CacheItem.CacheState.DOWNLOADED);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(next).state);
        // A cancel with no URI, for whatever runs, has no extras to pass on
        running.get(FileDownloader.class).withIntent(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD)).startCommand(0, 2);
        // The cancelled download keeps the CANCELLED state, leaves no file and leaves the service
        // out of the foreground.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(new File(service.getItemPath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = start(new Intent(P + "AudioCache.action.START"));
        String uri = base + "/song.mp3";
        File file = new File(download(service, uri));
        // Delete returns true, broadcasts DELETED for the URL, removes the file and puts the item
        // back to READY, no longer cached.
        assertTrue(service.deleteCachedFile(uri));
        until(() -> sent("AudioCache.broadcast.DELETED", "FROM_URI", uri) != null);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertFalse(service.getCacheItem(uri).cached);
    }

    @Test
    public void cacheIsSavedLoadedAndMergesAScreensCache() throws Exception {
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE");
        AudioCacheService screen = start(new Intent(P + "AudioCache.action.START"));
        // What the unnamed cache gathered before the first selection goes into the new cache
        screen.setItemState("u", CacheItem.CacheState.STOPPED);
        screen.selectCache("Audio569150_cache.dat");
        assertTrue(screen.hasItem("u"));
        screen.setItemSizeAndState("a", 42, CacheItem.CacheState.PAUSED);
        // onStartCommand is called directly with start id 2; the SAVED broadcast names the file
        // written.
        screen.onStartCommand(save, 0, 2);
        until(() -> sent("AudioCache.broadcast.SAVED", "FILENAME", "Audio569150_cache.dat") != null);

        // A new process: no cache is loaded yet
        AudioCacheService.registerCacheMap("Audio569150_cache.dat", null);
        AudioCacheService shared = start(new Intent(P + "AudioCache.action.START"));
        shared.selectCache("audio_cache.dat");
        shared.setItemState("b", CacheItem.CacheState.STOPPED);
        // Merging must bring in item "a" and remove the screen's cache file before the shared
        // cache is saved.
        shared.queueMergeAndDelete("Audio569150_cache.dat");
        until(() -> shared.hasItem("a") && !app.getFileStreamPath("Audio569150_cache.dat").exists());
        shared.onStartCommand(save, 0, 2);
        until(() -> sent("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat") != null);

        // With the registration cleared, the third service must read audio_cache.dat from disk.
        // Its contents must hold the merged "a" with size 42 and PAUSED, and "b" with STOPPED.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService loaded = start(new Intent(P + "AudioCache.action.START"));
        loaded.selectCache("audio_cache.dat");
        until(() -> loaded.hasItem("a"));
        assertEquals(42, loaded.getCacheItem("a").size);
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getCacheItem("a").state);
        assertEquals(CacheItem.CacheState.STOPPED, loaded.getCacheItem("b").state);
    }

    @Test
    public void glideFindsTheModuleInTheManifest() throws Exception {
        // ManifestParser reads GlideModule entries from the app's manifest; exactly one is
        // expected.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // Its applyOptions must set PREFER_ARGB_8888, read through reflection on the builder's
        // decodeFormat field.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
