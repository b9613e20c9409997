/*
 * Binds a Playlist's items to RecyclerView rows inflated from a layout id the caller supplies, and
 * forwards row clicks and context-menu creation to optional listeners. The row count, getItem and
 * each bind read the playlist field at call time, so setPlaylist swaps it and redraws every row.
 * While binding, an empty title falls back to a string resource, an empty description is hidden,
 * and only the row whose position equals the playlist's current index is activated.
 */
package com.misadex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout. The current row is marked with the play or
 * pause symbol of the playlist's playback state; every bind reads that state again.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null; the row count is then 0 and getItem returns null. It is not final because
     * setPlaylist replaces it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ at any position; without it, rows
        // would keep the old playlist's text.
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        // Keeps a stale or out-of-range position from reaching playlist.getItem; the bind then
        // shows the fallback title and hides the description.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // applies its layout params.
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutResId, parent, false);
        // The listeners read the holder's position when they fire, not when they are created,
        // because a recycled holder shows different positions over time.
        final TrackViewHolder holder = new TrackViewHolder(row);

        // The position may be NO_POSITION (-1); the listeners ignore negative positions.
        if (clickListener != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onTrackClick(holder.getAdapterPosition());
                }
            });
        }
        if (menuListener != null) {
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                    menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);

        // Each view may be missing from the supplied layout (findViewById gave null), so each one
        // is checked before use.
        if (holder.title != null) {
            // Both a null and an empty title, such as "", show the track_has_no_title string.
            holder.title.setText(item != null && item.title != null && item.title.length() > 0 ?
                    item.title : context.getString(R.string.track_has_no_title));
        }

        if (holder.description != null) {
            if (item != null && item.description != null && item.description.length() > 0) {
                holder.description.setText(item.description);
                holder.description.setVisibility(View.VISIBLE);
            } else {
                // GONE lets the row collapse the space the description would take.
                holder.description.setVisibility(View.GONE);
            }
        }

        // With a current index of 3, only position 3 is current; every other row gets a null state
        // below.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        if (holder.state != null) {
            AudioService.PlaybackState state = current ? playlist.playerState : null;
            // Preparing shows the same play symbol as Playing.
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                holder.state.setImageResource(android.R.drawable.ic_media_play);
                holder.state.setVisibility(View.VISIBLE);
            } else if (state == AudioService.PlaybackState.Paused) {
                holder.state.setImageResource(android.R.drawable.ic_media_pause);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so rows line up whether or not they are
                // current.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
        // Set on every bind, false included, because a recycled row may still be activated from an
        // earlier position.
        holder.itemView.setActivated(current);
    }

    /**
     * Looks its three views up once per inflated row; any of them may be null.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {

        final TextView title, description;
        final ImageView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }
}
