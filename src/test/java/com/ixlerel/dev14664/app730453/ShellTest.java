/*
 * Checks the launcher dashboard: its grid shows one titled cell per screen, tapping a cell starts
 * that screen with the matching title, Up from a screen returns to the dashboard, and the column
 * count follows the grid width. startDashboard builds and shows the dashboard and hands back both
 * the activity and its grid. bindService must run before any screen that binds the audio or cache
 * services is set up.
 */
package com.ixlerel.dev14664.app730453;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * The one-element array carries the activity back to the caller, since the method returns the
     * grid. Calling visible() and idling the main looper lets the grid lay out, so its children
     * exist when they are counted.
     */
    private static RecyclerView startDashboard(DashboardActivity[] out) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        out[0] = dashboard;
        return (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
    }

    @Test
    public void launcherShowsThreeTitledCells() {
        DashboardActivity[] d = new DashboardActivity[1];
        RecyclerView grid = startDashboard(d);
        // The child count equals the number of cells only because all three are laid out on
        // screen.
        assertEquals(3, grid.getChildCount());
        String[] titles = {
                d[0].getString(R.string.Audioplayer_1589035204_122b2cf09d_activity_title),
                d[0].getString(R.string.Facebook_1589040405_4d5602b9d1_activity_title),
                d[0].getString(R.string.Website_1589040431_9cc864c522_activity_title)};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i).findViewById(R.id.dashboard_cell_title)).getText().toString());
        }
        // A phone-wide grid keeps its two columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /** Lets the audio screen bind its services, as the system would. */
    private static void bindService(Class<? extends Service> cls, String action) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created once, and its onBind binder is registered for the exact action
        // and component, so a bindService call with that intent receives it.
        Service service = Robolectric.buildService(cls).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), service.onBind(null));
    }

    @Test
    public void tappingACellStartsItsScreenWithItsTitle() {
        // Screen 0 binds these two services when it starts, so their binders are registered before
        // any cell is tapped.
        bindService(AudioService.class, "com.ixlerel.dev14664.app730453.audio.action.START");
        bindService(AudioCacheService.class, "com.ixlerel.dev14664.app730453.AudioCache.action.START");
        DashboardActivity[] d = new DashboardActivity[1];
        RecyclerView grid = startDashboard(d);
        for (int i = 0; i < 3; i++) {
            grid.getChildAt(i).performClick();
            Intent started = shadowOf(d[0]).getNextStartedActivity();
            // SCREENS and TITLES are indexed like the grid cells, so cell i must open SCREENS[i].
            assertEquals(DashboardActivity.SCREENS[i].getName(), started.getComponent().getClassName());
            // Building the screen from the started intent checks that the intent alone is enough
            // to give the screen its title.
            Activity screen = Robolectric.buildActivity(DashboardActivity.SCREENS[i].asSubclass(Activity.class), started).setup().get();
            assertEquals(d[0].getString(DashboardActivity.TITLES[i]), screen.getTitle().toString());
        }
    }

    @Test
    public void upFromAScreenReturnsToTheDashboard() {
        Website_1589040431_9cc864c522 screen = Robolectric.buildActivity(Website_1589040431_9cc864c522.class).setup().get();
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP clears the activities above an existing dashboard instead of stacking another
        // dashboard on top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void wideGridGetsMoreColumns() {
        // 540dp at xhdpi is a 1080 px reference for 2 columns; the 1600 px wide grid gets 3.
        RecyclerView grid = startDashboard(new DashboardActivity[1]);
        // At xhdpi, 2 px per dp, 800dp gives the 1600 px width.
        assertEquals(1600, grid.getWidth());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Attached again, the grid computes from its original count, not from the last result.
        android.view.ViewGroup parent = (android.view.ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
