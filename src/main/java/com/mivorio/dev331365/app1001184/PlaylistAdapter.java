/*
 * Binds a Playlist to RecyclerView rows: the row count and each row's content come from the
 * playlist given to the constructor or to setPlaylist, and setPlaylist redraws every row. Each
 * holder gets its tap and context-menu listeners once, when it is created. Those listeners look up
 * the holder's adapter position when the event fires, so a recycled holder always reports the row
 * it shows now.
 */
package com.mivorio.dev331365.app1001184;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, from the page's row layout: the title in its
 * android:id/text1 and the description in android:id/text2 (when the layout has them). The
 * current track's row is activated and its title bold. A tap on a row goes to the
 * TrackClickListener; a long press opens the row's context menu, which the
 * TrackContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of the tapped row; getItem maps it back to the track.
     */
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the row's two text views; either is null when the row layout lacks that id, so
     * onBindViewHolder checks both.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null; getItemCount then returns 0, so onBindViewHolder never runs against a null
     * playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since any row's text or the current-track marker may differ in the
        // new list.
        notifyDataSetChanged();
    }

    /** The track at a position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured when the holder is made,
                // because holders are reused for other positions; a click that arrives while the
                // row has no position (NO_POSITION) is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // As with clicks, a row with no position gets an empty menu.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Both the activated state and the typeface are set on every bind, because a recycled
        // holder may still carry the marks of an earlier current row; with current index 2, only
        // row 2 ends up activated and bold.
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            holder.title.setText(item.title);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
            // A null or empty description is GONE rather than blank, so it takes no space in the
            // row.
            holder.description.setVisibility(item.description == null || item.description.isEmpty()
                    ? View.GONE : View.VISIBLE);
        }
    }
}
