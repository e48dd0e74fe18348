/*
 * Keeps process-wide static state for the Robolectric tests: one live instance per service class
 * and the set of intents already handed to services. prepare() runs before a screen starts and
 * done() after, because the bindRealServices property and the services' receivers outlive a single
 * test otherwise. until() and settle() both pump step(), which drains Robolectric's queue of
 * started intents into onStartCommand of the instance that service() returns and then idles the
 * main looper. service() also notices a new Application, meaning a new test, and drops the
 * previous run's instances.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.BindException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to its caller: a started service gets its intents.
 * Bound services are the real ones (robolectric.bindRealServices), and a started intent goes to
 * the same instance the screen binds. Robolectric lists bind intents among the started ones: an
 * intent object is delivered once, and the host's own binds not at all.
 */
final class Host {
    /**
     * Keyed by class name, so every intent for a class reaches one instance per Application.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Membership is by reference, not Intent equality, so two equal-looking intents are both
     * delivered while the same object is skipped the second time it is listed.
     */
    private static final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private static Application app;
    /**
     * Increments across all services and is never reset, so every delivery gets a distinct
     * startId.
     */
    private static int startId;

    private Host() {
    }

    /**
     * Sets up the host for one run: Robolectric's media player plays any source, 30 s long, as
     * it decodes none; the device's external storage is mounted, and its media store is
     * SetRingtoneServiceTest's stand-in. done() ends the real binding.
     */
    static void prepare() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Must be set before any bindService call; done() clears it.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider ignores the source, so every URL, local file or stream gets the same 30000
        // ms info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    static void done() {
        System.clearProperty("robolectric.bindRealServices");
        // Their receivers stay in the process-wide LocalBroadcastManager until they are destroyed
        services.values().forEach(Service::onDestroy);
        services.clear();
    }

    /** The stand-in server on the tracks' port. */
    static StubServer server() throws Exception {
        return onPort(() -> new StubServer(StubServer.PORT));
    }

    /** Binds a server on the tracks' port; waits (up to 2 min) while another run on this machine holds it. */
    static <T> T onPort(final Callable<T> bind) throws Exception {
        // Deadline of 120000 ms; only BindException is retried, every other exception from bind
        // propagates at once.
        final long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return bind.call();
            } catch (final BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                sleep();
            }
        }
    }

    /** Runs started services and the main looper until the condition holds; fails after 30 s. */
    static void until(final BooleanSupplier condition) {
        // One step runs before the first check, so a condition met by a single round costs no
        // sleep.
        final long end = System.currentTimeMillis() + 30000;
        step();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            sleep();
            step();
        }
    }

    /** Runs started services and the main looper until nothing is left to do for a while. */
    static void settle() {
        // The counter rises on each idle round and drops to 0 on any busy one, so the loop ends
        // after 10 idle rounds in a row; for example busy, 9 idle, busy, then 10 idle needs 21
        // rounds.
        for (int quiet = 0; quiet < 10; quiet = step() ? quiet + 1 : 0) {
            sleep();
        }
    }

    /** The running instance of a service, created (and bound, when it binds) on first use. */
    static <T extends Service> T service(final Class<T> cls) {
        final Application current = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so the previous test's instances and
        // delivered intents are forgotten here, without being destroyed.
        if (current != app) {
            app = current;
            services.clear();
            delivered.clear();
        }
        Service service = services.get(cls.getName());
        if (service == null) {
            final IBinder[] bound = new IBinder[1];
            final Intent bind = new Intent(current, cls);
            // Marked delivered first, so step() skips this bind intent when it appears in the
            // started queue.
            delivered.add(bind);
            current.bindService(bind, new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder binder) {
                    bound[0] = binder;
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            // Idling lets the bind complete and onServiceConnected fill bound[0].
            shadowOf(Looper.getMainLooper()).idle();
            // A ServiceBinder yields the instance the screen also binds; any other binder, or
            // none, falls back to a service built and created through Robolectric.
            service = bound[0] instanceof ServiceBinder ? (Service) ((ServiceBinder<?>) bound[0]).serviceRef.get()
                    : Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return cls.cast(service);
    }

    /** One round: started intents go to their services, then the main looper runs. False when idle. */
    private static boolean step() {
        boolean busy = false;
        Intent intent;
        final Application current = RuntimeEnvironment.getApplication();
        // Drains the queue in order; each call removes the intent it returns.
        while ((intent = shadowOf(current).getNextStartedService()) != null) {
            // add() is false for an intent already delivered or made by service(), which is
            // skipped.
            if (!delivered.add(intent)) {
                continue;
            }
            busy = true;
            try {
                // The intent must carry an explicit component; a class that is not a Service fails
                // the cast.
                final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (final ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Pending looper work counts as busy, read before idle() runs it.
        busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        return !busy;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so a caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
