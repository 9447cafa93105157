/*
 * Builds the track list of an audio screen for a RecyclerView. The playlist can be swapped at any
 * time, and each swap rebinds every row. Binding reads the playlist's current index and its
 * playerState, so that a single row carries the activated mark and a playing or paused label. Each
 * row holder listens for taps and context-menu requests and forwards them, with the row's adapter
 * position, to the two listener interfaces that the screen supplies.
 */
package com.mivorio.dev614087.app992844;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's track list, from the screen's row layout: each shows its track's
 * title and description; the current track's row is marked, with whether the audio service plays
 * or pauses it. A tap on a row and a long press (the row's context menu) go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row; the value can be RecyclerView.NO_POSITION
     * while the row is being removed.
     */
    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    /**
     * Lets the screen fill a row's context menu; it gets the same position as a tap would.
     */
    public interface PlaylistContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because a new playlist may differ in length, in content and in its
        // current track.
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
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; passing parent
        // still lets the layout's own params apply.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binding only happens when getItemCount is above zero, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Sets the activated view state, which drawable state lists on the row can match to mark
        // the current track.
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playerState;
        // Every branch sets the text, and the empty branch clears any label that a recycled row
        // still shows from an earlier track. Paused gives the paused label, any other state apart
        // from Stopped counts as playing, and non-current rows stay blank.
        if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setText(R.string.track_state_paused);
        } else if (current && state != AudioService.PlaybackState.Stopped) {
            holder.state.setText(R.string.track_state_playing);
        } else {
            holder.state.setText("");
        }
    }

    /**
     * An inner class, so it can reach the adapter's two listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}
