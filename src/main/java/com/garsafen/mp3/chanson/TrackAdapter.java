/*
 * Binds a Playlist to RecyclerView rows and reports taps and long presses back by adapter
 * position. The row count and contents are read from the playlist on each bind, so a change to it
 * shows only after setPlaylist or another notify call. The current row's marker follows the
 * playlist's player state. The listeners are fixed at construction and called from the view
 * holder.
 */
package com.garsafen.mp3.chanson;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track with its title. The current track is marked in bold, with its player state:
 * "▶" playing, "❚❚" paused, "•" otherwise. A tap selects the track; a long press opens its
 * context menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public interface TrackSelectionListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void buildTrackMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final ContextMenuListener menuListener;

    public TrackAdapter(Context context, TrackSelectionListener selectionListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, since both the track count and the current track may
     * differ.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Without a playlist there are no rows, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        // A missing item at this position shows an empty title instead of failing.
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String state = "";
        if (current) {
            switch (playlist.playerState) {
                // Preparing falls through to Playing, so a track that is still loading already
                // shows ▶.
                case Playing:
                case Preparing:
                    state = "▶";
                    break;
                case Paused:
                    state = "❚❚";
                    break;
                // Any other state still marks the current row with •; rows that are not current
                // get an empty string.
                default:
                    state = "•";
                    break;
            }
        }
        holder.state.setText(state);
    }

    /**
     * The holder is the row's click and context-menu listener, so each callback reads the position
     * when the event happens, not when the row was bound.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            state = (TextView) view.findViewById(R.id.track_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
            // updated; the value is passed on unchanged.
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.buildTrackMenu(menu, getAdapterPosition());
        }
    }
}
