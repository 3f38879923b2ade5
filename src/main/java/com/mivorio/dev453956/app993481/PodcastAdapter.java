/*
 * Binds a Playlist and an optional CacheManager to RecyclerView rows. setPlaylist and
 * setCacheManager swap either source and redraw every row. Each bind reads the item at its
 * position, formats its date and builds the status text from the cache state. Taps and long
 * presses pass the row's current adapter position to the listeners given at construction.
 */
package com.mivorio.dev453956.app993481;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode list: one row per playlist item, with its title, date, description and cache
 * status. The playlist's current track is shown selected. A tap opens the episode through the
 * ItemClickListener, and a long press builds the row's context menu through the
 * OnItemContextMenuListener.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.RowHolder> {

    public interface ItemClickListener {
        void openEpisode(int index);
    }

    public interface OnItemContextMenuListener {
        void buildContextMenu(ContextMenu menu, int listIndex);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must contain row_title, row_date, row_description and
     * row_status TextViews, because RowHolder calls setText on each of them.
     */
    private final int rowLayoutResId;
    private Playlist playlist;
    private CacheManager cacheManager;

    public PodcastAdapter(Context context, ItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist,
            CacheManager cacheManager, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Both the contents and the count may change, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    /** May be null while the cache service is not bound. */
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        // The status text depends on the cache manager, so every row is rebound to add or drop it.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never asked for a position and
        // can read playlist without a null check.
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A date that parses is shown as the main screen's share text shows it; other text as it stands.
        Date date = DateParser.parse(item.dateText);
        holder.date.setText((date != null)
                ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                : item.dateText);
        holder.description.setText(item.description);
        // The status has two parts: the cache label unless the status is NONE, then the progress
        // time if it is positive, joined by one space. A status of NONE with a positive progress
        // gives only the formatted time, with no leading space.
        String status = "";
        // Without a cache manager the status stays empty.
        if (cacheManager != null) {
            CacheItem.CacheStatus cacheStatus = cacheManager.getStatus(item.url);
            if (cacheStatus != CacheItem.CacheStatus.NONE) {
                status = cacheStatus.getLabel(context);
            }
            int progress = cacheManager.getProgress(item.url);
            if (progress > 0) {
                status = (status.length() > 0 ? status + " " : "") + TimeFormatter.formatTime(progress);
            }
        }
        holder.status.setText(status);
        // The selected state is set on every bind, because a recycled view would otherwise keep
        // the selection of the row it showed before.
        holder.itemView.setSelected(playlist.isCurrentTrack(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            date = (TextView) row.findViewById(R.id.row_date);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, so it reflects any moves since the row
            // was bound.
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.buildContextMenu(menu, getAdapterPosition());
        }
    }
}
