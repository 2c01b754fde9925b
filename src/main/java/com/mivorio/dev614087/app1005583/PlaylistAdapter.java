/*
 * Rows are bound from whichever Playlist the adapter holds at bind time: the item count and each
 * row's text and highlight are read from it, and a null playlist shows no rows. setPlaylist swaps
 * the playlist and redraws every row. Each TrackHolder passes taps and context-menu creation to
 * the two listeners with its adapter position, which is the track's index in the playlist.
 */
package com.mivorio.dev614087.app1005583;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description), with the current track's row
 * marked. A tap plays the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * The index is the row's adapter position, which equals the playlist index because rows map
     * one-to-one to tracks.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null is allowed and gives an empty list; not final so setPlaylist can replace it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because the new playlist may differ in length, tracks and
        // current index.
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
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        // A null or empty title falls back to a placeholder string so the row is never blank.
        if (TextUtils.isEmpty(title)) {
            holder.titleView.setText(R.string.track_has_no_title);
        } else {
            holder.titleView.setText(title);
        }
        holder.descriptionView.setText(description);
        // The description view is removed from layout when empty, so such rows show only the
        // title.
        holder.descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // getCurrentIndex is -1 when nothing is selected, so then no row is marked.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        // Non-current rows are reset to transparent because holders are recycled; without this a
        // reused row would keep an old highlight.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
        // The row's marker takes its tint from this state.
        holder.itemView.setActivated(current);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_title);
            descriptionView = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row has been removed or the data is awaiting layout, so the
            // tap is ignored.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same NO_POSITION guard applies, so no menu entries are added for a row that is
            // being removed.
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}
