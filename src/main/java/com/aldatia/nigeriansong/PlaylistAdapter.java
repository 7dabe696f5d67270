/*
 * Binds a Playlist to RecyclerView rows: each row shows the track title, prefixed and bolded when
 * it is the playlist's current index, and a status label read from the cache operations.
 * TrackViewHolder sends a tap to the click listener with the row's adapter position. On a long
 * press it builds the context menu from the listener's items and then the cache actions that fit
 * the track's cache state. Binding and the menu both read the shared playlist and cacheOperations
 * fields, so each uses whatever was last set.
 */
package com.aldatia.nigeriansong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of track titles, the current track marked, each with its cache state. A
 * tap on a row plays it and a long press opens the row's context menu, the cache's items after the
 * listener's.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Package-visible and replaced by setPlaylist; while it is null the adapter reports no rows.
     */
    Playlist playlist;
    /**
     * Set from outside the class; while it is null, every row reads CacheItem.empty() instead of a
     * looked-up item.
     */
    CacheOperations cacheOperations;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than one range.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so RecyclerView binds no position against it.
        return (null != playlist) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem item = playlist.getTrack(position);
        final boolean current = playlist.isCurrentIndex(position);
        holder.title.setText((current ? "\u25B6 " : "") + ((null != item) ? item.title : ""));
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        final CacheItem cached = getCacheItem(item);
        // The label array is indexed by Status ordinal, so its entries must follow the enum's
        // order; a pinned item shows the DOWNLOADED label whatever its own status is.
        holder.status.setText(holder.itemView.getResources()
                .getStringArray(R.array.cache_status_labels)
                [cached.pinned ? CacheItem.Status.DOWNLOADED.ordinal() : cached.status.ordinal()]);
    }

    /**
     * Looks the item up by the track's uri; a missing track or missing cache operations gives the
     * empty item, so callers read its fields without null checks.
     */
    private CacheItem getCacheItem(AudioItem item) {
        return (null != cacheOperations && null != item)
                ? cacheOperations.getItem(item.uri) : CacheItem.empty();
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it follows moves made after binding.
            if (null != clickListener)
                clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (null != contextMenuListener)
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            // The screen's cache groups, each where it applies to this track, with the position as
            // the item id.
            final int position = getAdapterPosition();
            final AudioItem item = playlist.getTrack(position);
            // With no track at this position only the listener's items are shown.
            if (null == item)
                return;
            final CacheItem cached = getCacheItem(item);
            // Download actions go only to downloadable, non-live tracks: a queued or downloading
            // one gets cancel, an unpinned one gets download-and-play and download, and a pinned
            // idle one gets neither.
            if (item.isDownloadable() && !item.trackType.isLive()) {
                if (cached.status == CacheItem.Status.QUEUED
                        || cached.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cached.pinned) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Exactly one of resume or play is added, resume only when the cache item is paused.
            if (cached.status == CacheItem.Status.PAUSED)
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            else
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind needs the current track or positive progress. Example: a pinned, idle,
            // non-current track with no progress ends up with only play and delete from the cache.
            if (playlist.isCurrentIndex(position) || cached.progress > 0)
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            if (cached.pinned)
                menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }
}
