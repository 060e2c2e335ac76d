/*
 * Binds a Playlist to RecyclerView rows and sends row taps and context-menu requests to the two
 * listeners. A null playlist, whether passed in or set later, shows zero rows. setPlaylist swaps
 * the data and redraws every row. Each listener gets the holder's adapter position when the event
 * happens, so a reused holder reports the row it shows now.
 */
package com.meldetec.doaqunutoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and, when there is one, the
 * description. The current track is drawn activated with a bold title. A tap reports the row's
 * position; a long press opens the row's context menu, filled by the context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        /**
         * The position comes from getAdapterPosition and can be RecyclerView.NO_POSITION (-1)
         * while the row is being removed or a data change awaits layout.
         */
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Package-private and may be null, which the adapter treats as an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so titles and the current-track highlight are redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at tap time, not when the holder is made, because the
                    // holder is reused for other rows.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        view.setLongClickable(true);
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = null;
        String description = null;
        if (item != null) {
            // An untitled track shows its uri.
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
            description = item.description;
        }
        // The highlight only changes when a row is bound, so a change of current track needs a
        // rebind to show.
        boolean current = playlist != null && playlist.isCurrentIndex(position);

        holder.itemView.setActivated(current);
        // findViewById returns null if the layout has no such id, so each view is checked.
        if (holder.title != null) {
            holder.title.setText(title);
            // The typeface is set on every bind so that a recycled row does not keep the bold
            // title of a former current track.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            if (description != null && description.length() > 0) {
                holder.description.setText(description);
                holder.description.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared and the view hidden so that a recycled row shows no old
                // description and leaves no empty space.
                holder.description.setText("");
                holder.description.setVisibility(View.GONE);
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
        }
    }
}
