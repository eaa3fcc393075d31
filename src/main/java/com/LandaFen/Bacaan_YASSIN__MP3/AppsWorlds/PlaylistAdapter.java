/*
 * Adapts a Playlist to a RecyclerView. Each row shows a track's title, description and cache
 * status label, and is marked when it is the current track. Click and context menu listeners are
 * attached once per created holder, and they read the row's position when the event happens. A
 * long press first lets the screen add its own entries, then adds cache and player entries chosen
 * from the track's cache state and the playlist's playerState.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout. A tap goes to the track listener; a long
 * press builds the row's context menu: the screen's own entries, then the cache entries of a
 * remote track by its state in the shared cache. Each entry's group is the action and its item
 * id the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * The cache file every screen makes current.
     */
    static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    public interface PlaylistTrackListener {
        void onTrackSelected(int position);
    }

    public interface PlaylistMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final PlaylistTrackListener trackListener;
    private final PlaylistMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistTrackListener trackListener,
                           PlaylistMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.trackListener = trackListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
        // A holder is reused for many rows, so the listeners must read the position at event time
        // and not capture the bind position.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // NO_POSITION comes while the row is being removed or the data is being reset, and
                // such taps are ignored.
                if (position != RecyclerView.NO_POSITION) {
                    trackListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateTrackContextMenu(menu, position);
                    // Runs after the screen's entries, so the cache entries come last in the menu.
                    addCacheEntries(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Marks the current track's row. The row layout decides how an activated row looks.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        CacheItem.CacheStatus status = getCacheItem(item).status;
        // The label array is indexed by the status ordinal, so it needs one label per CacheStatus,
        // in declared order. An empty label hides the status view.
        String label = context.getResources().getStringArray(R.array.cache_status_labels)[status.ordinal()];
        holder.status.setText(label);
        holder.status.setVisibility(label.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILE);
        // A track that is not cacheable, or any track while the cache is unavailable, gets
        // CacheItem.empty() instead of a lookup.
        return cache != null && item.isCacheable() ? cache.getItem(item.url) : CacheItem.empty();
    }

    /**
     * Groups 11 to 19: download and play, download, cancel download, play, resume, pause, stop,
     * restart and delete download.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null || !item.isCacheable()) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // A downloaded track offers play, a queued or downloading one offers cancel, and any other
        // offers both download entries.
        if (cacheItem.downloaded) {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED
                || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        // Player controls appear only on the current track's row while it is playing or paused:
        // resume when paused, otherwise pause, and stop in both cases.
        if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped) {
            if (playlist.playerState == AudioService.PlaybackState.Paused) {
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
            } else {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Restart is offered on every cacheable row, whatever its state.
        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        if (cacheItem.downloaded) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }
}
