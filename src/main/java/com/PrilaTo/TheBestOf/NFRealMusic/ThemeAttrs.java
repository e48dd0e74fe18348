/*
 * Looks up theme attributes through TypedValue and turns them into colour ints or resource ids,
 * giving a fallback when an attribute is missing. All colour lookups share the private
 * resolveColor, which accepts either a literal colour or a reference to a colour resource. The
 * public Context overload passes 0 as its fallback, so a missing attribute and a colour of 0 look
 * the same to the caller.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and references from the current theme and from theme overlays.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The colour the attribute gives in the context's theme, 0 when it has none.
     */
    public static int resolveColor(final Context context, final int attr) {
        return resolveColor(context.getTheme(), attr, 0);
    }

    /**
     * The resource the attribute refers to in the context's theme, 0 when it has none.
     */
    public static int resolveThemeRef(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the style applied over it.
     */
    public static Resources.Theme getThemeStyle(final Context context, final int style) {
        final Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied into a new Theme, so the context's own theme is left
        // untouched. With force set to true, the style overrides attributes that are already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        return theme;
    }

    public static int getTextColor(final Resources.Theme theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary, 0);
    }

    public static int getAccentColor(final Resources.Theme theme, final int fallback) {
        return resolveColor(theme, R.attr.colorAccent, fallback);
    }

    /**
     * A literal colour type returns its data directly. A reference, such as a colour state list,
     * gives that list's default colour. Anything else, such as a dimension, gives the fallback.
     */
    private static int resolveColor(final Resources.Theme theme, final int attr, final int fallback) {
        final TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        }
        return fallback;
    }
}
