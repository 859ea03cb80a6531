/*
 * Shared base of the app's screens. onCreate sets the subclass's layout first, then hides the
 * action bar or turns on its up arrow. A tap on up later opens the parent screen that
 * getParentIntent resolves and finishes this one. Subclasses answer the abstract questions about
 * toolbar, parent and titles that steer these steps. ParentHelper caches the parent lookup for
 * callers that ask more than once.
 */
package com.ixlerel.dev14664.app730453;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, shows the
 * action bar with an up arrow when the parent screen (the first class named by
 * {@link #getParentClassNamesArray()}) is reachable, and goes back to that parent on up.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen's parent can be opened: its class exists and is an activity of this
     * app. The answer is looked up once per checker and kept.
     */
    public static class ParentHelper {
        /**
         * Null until the first isReachable call, then holds the answer, so the package manager is
         * asked at most once per helper.
         */
        private Boolean reachable;

        /**
         * @param style the navigation style of the calling screen; every screen of this app uses
         *              "material", where up leads to the parent.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = activity.getParentIntent() != null;
            }
            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // getActionBar gives null when the window has no action bar, and then both the hide and
        // the up arrow are skipped.
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar has no art to take a colour from: -1 keeps the theme's own colours.
        onToolbarSwatchReady(-1, -1);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    /** Class names of the parent screens, nearest first. */
    public abstract String[] getParentClassNamesArray();

    // The app sends no analytics; screens still name their title and type here.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once the toolbar colours are known; -1 for a colour means none was taken from the
     * toolbar art.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchTakenColor, int toolbarSwatchColor) {
    }

    /** Called when a delayed ad may load; with no ad network (see AdHelper) nothing is loaded. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a screen's menu: it is shown when it has visible items, or always when
     * showWhenEmpty is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
        // For example, a menu whose items are all hidden returns false and is not shown, unless
        // showWhenEmpty is true.
        return showWhenEmpty || menu.hasVisibleItems();
    }

    /** The object a screen keeps across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainNonConfigurationInstance() {
        // Forwards the framework's retain hook to the overridable one, so the object a screen
        // returns there is what getLastNonConfigurationInstance gives it after the change.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item with a reachable parent is handled here. The intent below is used
        // without a null check, so isParentReachable must agree with getParentIntent.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = getParentIntent();
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent in the task and closes the
            // screens above it, instead of stacking a new copy. finish then removes this screen in
            // either case.
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An intent for the nearest parent screen, or null when it is not an activity of this app. */
    Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        // No names, or an empty array, means the screen has no parent.
        if (names == null || names.length == 0) {
            return null;
        }
        // Only the nearest name is tried; the other names are never consulted.
        ComponentName parent = new ComponentName(this, names[0]);
        try {
            // getActivityInfo throws NameNotFoundException when the class is not a declared
            // activity of this package, which detects a missing parent without starting it.
            getPackageManager().getActivityInfo(parent, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return new Intent().setComponent(parent);
    }
}
