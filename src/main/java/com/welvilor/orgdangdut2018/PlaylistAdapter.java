/*
 * Renders the tracks of a Playlist that may be null into rows inflated from the layout the caller
 * passes in, and activates the row whose position equals the playlist's current index. Each
 * ViewHolder passes its adapter position to one of two owner-supplied listeners: one for a click
 * and one for building the context menu. The owner decides what selection and the menu entries do.
 * setPlaylist swaps the data and rebinds every row. getItem and getItemCount accept a null
 * playlist, while onBindViewHolder does not check for null, since RecyclerView only binds
 * positions below getItemCount.
 */
package com.welvilor.orgdangdut2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track's row activated. A click
 * on a row selects its track, and a long press opens the activity's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackSelectionListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null, which shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectionListener selectionListener, TrackMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist can differ in size and current index, so every row is rebound; without
        // this the RecyclerView would keep showing rows of the old playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row layout's own layout params are used.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A track without a title shows its uri.
        holder.titleView.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.descriptionView.setText(item.description);
        // The activated state is set on every bind, so a recycled row that held the current track
        // does not stay highlighted at another position.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    /**
     * One row: the title in {@code android.R.id.text1}, the description in {@code android.R.id.text2}.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(android.R.id.text1);
            descriptionView = itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable; the menu's selections reach the activity's
            // onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data changes
            // before the next layout, and it is passed on unchanged.
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
