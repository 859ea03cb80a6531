/*
 * Opens the dashboard screen under Robolectric, lays out its grid at phone size and prints the
 * screen title and each visible cell's title. It asserts nothing.
 */
package com.ixlerel.dev14664.app730453;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher under Robolectric and prints what the screen shows:
 * {@code mvn -q test -Dtest=AppLauncher}. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.dashboard_grid);
        // Zero measure specs are UNSPECIFIED, and the explicit 1080 by 1920 layout that follows is
        // what makes the RecyclerView create its cell views; without it getChildCount stays 0.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView cell = (TextView) grid.getChildAt(i).findViewById(R.id.dashboard_cell_title);
            System.out.println("  [" + cell.getText() + "]");
        }
    }
}
