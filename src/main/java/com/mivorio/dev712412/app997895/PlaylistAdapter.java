/*
 * Binds list rows to a Playlist that may be null or swapped later; a null playlist reports zero
 * rows. Each bind reads the item, the playlist's current index and its playerState, and nothing
 * here watches them, so the rows change only when the adapter is notified. Holders forward clicks
 * and context menus to the two listeners with the position read when the event happens.
 */
package com.mivorio.dev712412.app997895;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list. The current track's row is highlighted and marks whether
 * the track plays or is paused. A tap on a row and a context menu on a row go to the screen with
 * the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * rowLayout must contain views with the ids row_title, row_description and row_state, which
     * RowHolder looks up in each inflated row.
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row, since the new playlist may differ in size, order or current track.
        notifyDataSetChanged();
    }

    /**
     * The playlist's item at position, or null for a position outside it.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder is never called then and uses
        // playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description keeps no room for it.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        // Only the current track's row shows the playback state of its playlist.
        boolean current = playlist.isCurrentIndex(position);
        // Sets the activated state, which state-based drawables in the row layout can use to mark
        // the current track.
        holder.itemView.setActivated(current);
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            holder.state.setImageResource(R.drawable.ic_play_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space. Every branch sets the visibility because holders
            // are recycled; a row reused for a Stopped or non-current track would otherwise keep
            // an earlier row's icon.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position now, not when it was bound, so it still
            // points at the right item after rows move.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
