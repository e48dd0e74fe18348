/*
 * Empties and hides a non-null ad slot and logs; a null activity throws.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service the screens show banners from; that service is not rebuilt here.
 * The ad slot stays empty and hidden, and each call is only logged.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void showAd(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
        Log.i("AdHelper", "no ad for " + activity.getLocalClassName());
    }

    public static void refresh() {
        Log.i("AdHelper", "refresh");
    }
}
