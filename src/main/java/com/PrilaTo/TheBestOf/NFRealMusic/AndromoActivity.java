/*
 * Gives every screen a common start-up path. onCreate lets the subclass set its layout, makes the
 * toolbar the action bar when enabled, shows Up for detail screens or screens with a reachable
 * parent, and colours the status bar from the theme unless the subclass handles it. It then sends
 * a "View" event to Analytics. onPostCreate reports the toolbar's background colour to the
 * subclass and queues the ad load to run after the work already waiting on the main thread.
 * Selecting Up just finishes the screen.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view through the setContentView() hook, puts up the
 * toolbar, Up navigation to a reachable parent, the analytics view event, the delayed ad load and
 * the toolbar colour callback.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds whether a parent of a screen is an activity of this app.
     */
    public static class NavigationHelper {
        /**
         * True when one of the activity's parent class names is declared in the manifest. The
         * style is the navigation flavour the screen asks for; every flavour finds parents alike.
         */
        public boolean isReachable(final AndromoActivity activity, final String style) {
            // The subclass supplies the parent names; null means the screen has no parent, so
            // nothing is reachable.
            final String[] parents = activity.getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (final String parent : parents) {
                try {
                    // getActivityInfo throws NameNotFoundException when no such activity is
                    // declared. The first declared parent ends the search, so the order of the
                    // array does not change the answer.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (final PackageManager.NameNotFoundException e) {
                    // Not this one
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * False lets the base colour the status bar from the theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout. Called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * The toolbar's colour and its text colour, -1 for either when unknown.
     */
    protected void onToolbarSwatchReady(final int color, final int textColor) {
    }

    /**
     * Called once the screen is up, to load the ads the screen shows.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must run before the toolbar lookup below, or findViewById finds no view and the toolbar
        // is never installed.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            // With no toolbar view, whatever action bar the theme gives is kept, and it may be
            // null.
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
            }
        }
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // Up is shown for detail screens even when no parent is reachable, because Up only
            // finishes this screen.
            actionBar.setDisplayHomeAsUpEnabled(this.isDetailActivity() || this.isParentReachable());
        }
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar.
        if (!this.getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(ThemeAttrs.resolveColor(this, R.attr.colorPrimaryDark));
        }
        Analytics.track(this.getActivityTypeForAnalytics(), "View", this.getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        // Looked up again whether or not the toolbar is enabled. Only a plain ColorDrawable
        // background yields a colour: a gradient or image background gives -1. The text colour is
        // always -1 here.
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            final Drawable background = toolbar.getBackground();
            this.onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
        // Posting defers the ad load until queued main-thread work has run. The isFinishing check
        // skips ads for a screen that was finished in the meantime, for example by finish() in
        // onCreate.
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!AndromoActivity.this.isFinishing()) {
                    AndromoActivity.this.onDelayedAdLoad();
                }
            }
        });
    }

    public void setToolbarTitle(final int resId) {
        this.setTitle(resId);
    }

    /**
     * The screens inflate their own items first; show says whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean show) {
        // This overload does not override the framework method; subclasses call it. The menu shows
        // only when the framework agrees and show is true, so show false hides it even if super
        // returns true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Up finishes this screen instead of starting the parent, so the user returns to whatever
        // screen is under it in the task.
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
