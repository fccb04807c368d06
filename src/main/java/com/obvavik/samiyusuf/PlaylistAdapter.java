/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist held
 * here, which setPlaylist swaps before a full redraw. Each RowHolder wires its row's tap and long
 * press to the two listeners and passes the holder's current adapter position, so the screen looks
 * the track up in the playlist itself. The current-row styling comes from the playlist's cursor
 * and playbackState at bind time, so a change to either shows only after the adapter is notified.
 */
package com.obvavik.samiyusuf;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, one per track, with its title and description. The current track's title is
 * bold, with a play or pause mark while the player holds it. A tap reports the row's position; a long
 * press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, which also keeps onBindViewHolder from ever running
        // without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only
        // for its layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A cursor of -1 matches no row, so then no row is styled.
        boolean current = position == playlist.getCurrentIndex();
        int mark = 0;
        // Paused shows the pause icon, any state other than Stopped shows the play icon, and
        // Stopped shows none.
        if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            mark = R.drawable.ic_pause_24dp;
        } else if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            mark = R.drawable.ic_play_24dp;
        }
        holder.title.setText(item.title);
        // Set on every bind because a recycled row keeps the bold face of the row it last showed.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // A resource id of 0 clears the drawable, so a recycled row loses an old mark.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
        holder.description.setText(item.description);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout
                    // is pending, so the listener may receive -1.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                    // Passes the row's position while the menu is being built, so the listener
                    // fills the menu for that track; it can also be -1 during a pending layout.
                    menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
