/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the playlist held in
 * the adapter, and setPlaylist swaps it and redraws every row. Each ViewHolder looks up its three
 * views once and registers itself as its row's click and context-menu listener. It forwards the
 * row's adapter position to the listeners given to the constructor. Either listener may be null,
 * and that gesture then does nothing.
 */
package com.ixlerel.dev14664.app730453;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: title, description and a mark on the current track. A click reports
 * the row's position, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    /**
     * Layout inflated for every row; it must contain the three ids that ViewHolder looks up.
     */
    private final int rowLayoutResId;
    /**
     * May be null, and the adapter then reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextListener contextListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since nothing here tracks which items changed.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Unlike onBindViewHolder, this tolerates a null playlist and returns null.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check is needed here: with no playlist getItemCount is 0, so RecyclerView never
        // binds a row.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty description is taken out of the layout rather than left as a blank line.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE keeps the mark's space, so titles line up whether or not the row is current.
        holder.currentMark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setSelected(current);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View currentMark;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.audio_row_title);
            description = itemView.findViewById(R.id.audio_row_description);
            currentMark = itemView.findViewById(R.id.audio_row_current);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position is read at click time rather than stored at bind time, so it
                // follows moved rows; RecyclerView gives NO_POSITION (-1) while the row waits for
                // a pending update.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null) {
                contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
