/*
 * Binds a Playlist to RecyclerView rows: the row count and items come from the playlist, each
 * bound row shows its item's title and description, and only the row the playlist reports as
 * current is activated and given a state label. setPlaylist swaps the playlist and redraws every
 * row, and a null playlist gives an empty list. Taps and context-menu builds reach the two
 * listeners with the holder's adapter position, read at the time of the event.
 */
package com.MivaZo.SmoothJazz;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, and marks the current track with the player's
 * state. A tap selects a track; a long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface ContextMenuListener {
        void onBuildContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole set is redrawn because any row's text, activation or label can differ under
        // the new playlist.
        notifyDataSetChanged();
    }

    /**
     * @return The AudioItem at the position, or null.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // playlist is not null-checked here: getItemCount returns 0 for a null playlist, so no row
        // is bound then.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        final boolean current = playlist.isCurrentIndex(position);
        // Set or cleared on every bind, since a recycled view keeps the activated flag of the row
        // it showed before.
        holder.itemView.setActivated(current);
        // 0 means no label; Preparing shows the playing label at once, and any other state leaves
        // 0.
        int stateText = 0;
        if (current) {
            switch (playlist.state) {
                case Preparing:
                case Playing:
                    stateText = R.string.playback_state_playing;
                    break;
                case Paused:
                    stateText = R.string.playback_state_paused;
                    break;
                default:
                    break;
            }
        }
        // Both branches write the view, so a recycled row that once carried a label loses it.
        if (stateText != 0) {
            holder.state.setText(stateText);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setText(null);
            holder.state.setVisibility(View.GONE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
            state = itemView.findViewById(R.id.track_row_state);
            itemView.setOnClickListener(this);
            // a long press shows the context menu through the window, so the activity's
            // onContextItemSelected gets the choice
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so it stays right after items move, but it
            // is RecyclerView.NO_POSITION (-1) while the row is not bound to an item.
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick: -1 can reach the listener.
            contextMenuListener.onBuildContextMenu(menu, getAdapterPosition());
        }
    }
}
