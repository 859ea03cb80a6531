/*
 * Shows the app's screens as a grid of titled cells and starts the matching activity on a tap.
 * SCREENS and TITLES are parallel arrays: the cell at position i shows TITLES[i] and opens
 * SCREENS[i]. The item count comes from SCREENS alone, so both arrays must keep the same length
 * and order.
 */
package com.ixlerel.dev14664.app730453;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the app's three screens; tapping a cell opens that screen. It is the
 * parent that R.array.activity_000_classes names, so up from a screen returns here.
 */
public class DashboardActivity extends Activity {

    static final Class<?>[] SCREENS = {
            Audioplayer_1589035204_122b2cf09d.class,
            Facebook_1589040405_4d5602b9d1.class,
            Website_1589040431_9cc864c522.class,
    };

    static final int[] TITLES = {
            R.string.Audioplayer_1589035204_122b2cf09d_activity_title,
            R.string.Facebook_1589040405_4d5602b9d1_activity_title,
            R.string.Website_1589040431_9cc864c522_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_main);
        RecyclerView grid = findViewById(R.id.dashboard_grid);
        // The column count comes from a resource, so it can differ by configuration.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_columns)));
        grid.setAdapter(new CellAdapter());
    }

    final class CellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_cell, parent, false);
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; the
            // cell needs nothing beyond itemView.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.dashboard_cell_title)).setText(TITLES[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time, so a
                    // cell rebound to another position opens the right screen.
                    startActivity(new Intent(DashboardActivity.this, SCREENS[holder.getAdapterPosition()]));
                }
            });
        }

        @Override
        public int getItemCount() {
            return SCREENS.length;
        }
    }
}
