/*
 * Static network queries over the system ConnectivityManager, using one application context kept
 * in a static field. setContext must run before isConnected or isMetered, since both look the
 * service up through that context.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks. Holds the application context, set by {@link AudioCacheService} when it is
 * created; {@link AudioCacheMap} finds its cache folder through it as well.
 */
public final class ConnectivityUtils {

    /** The application context. */
    static Context context;

    private ConnectivityUtils() {
    }

    /** Keep the application context of the given context. */
    public static void setContext(final Context c) {
        // Keeping the application context rather than the caller's context keeps an Activity or
        // Service from being held by the static field.
        context = c.getApplicationContext();
    }

    /** Return true when a network is connected. */
    public static boolean isConnected() {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** Return true when the connected network is charged by use. */
    public static boolean isMetered() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
    }
}
