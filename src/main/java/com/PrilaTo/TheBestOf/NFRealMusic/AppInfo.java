/*
 * Gives the app's name as text: getLabelId reads the label's string resource id from the
 * application info, and getLabel turns such an id into text.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.content.Context;

/**
 * The app's label, for texts that name the app.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the app's label, 0 when the label is not a resource.
     */
    public static int getLabelId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label for the given resource, or the package manager's label when the id is not one.
     */
    public static String getLabel(final Context context, final int labelId) {
        // Both 0 and negative ids take the package manager fallback.
        if (labelId > 0) {
            return context.getString(labelId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
