/*
 * Feeds a RecyclerView with one row per track of a Playlist and routes row events back to the
 * screen. Binding reads each track's title and description plus the playlist's current index and
 * playback state; setPlaylist swaps the data and redraws every row. Each RowHolder forwards taps
 * to the ItemClickListener. On a long press it lets the ContextMenuListener add its items before
 * addTrackMenu appends the action items, so the screen's entries come first. Positions are read
 * when the event happens, not when the row was bound.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title, description and a marker on the current track while it
 * plays or is paused. A tap plays the row's track. A long press opens the row's menu: the
 * screen's items, then the adapter's own items, whose group is the action (11 download and play,
 * 12 download, 13 cancel download, 14 play, 15 resume, 16 pause, 17 stop, 18 restart, 19 delete
 * the downloaded file) and whose id is the track index; the screen handles them in
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row; RecyclerView gives NO_POSITION (-1) when the
     * row is not bound, and onClick passes that value on unchanged.
     */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Gets the first chance to fill a row's context menu, before addTrackMenu adds the action
     * items to the same menu.
     */
    public interface ContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /** The cache file the screens select in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for each row; it must contain views with ids title, description and
     * indicator, which RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * Not final so that setPlaylist can swap it; null is allowed and gives an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ContextMenuListener menuListener,
            final Playlist playlist, final int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because every row's marker and the item count may change
        // together, and no per-item change is reported.
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        // Null for a missing playlist or an index the playlist rejects, so callers need only a
        // null check.
        return this.playlist != null && this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so that the layout's own size parameters apply.
        return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = this.getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        // A null or empty description hides the line with GONE, so the title takes its space; the
        // text is also cleared so that a recycled row shows no earlier description.
        final boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        int marker = 0;
        // playlist is not null here because getItem returned an item. Only the current track gets
        // a marker: Playing and Preparing show the play icon, Paused the pause icon, and any other
        // state leaves 0.
        if (position == this.playlist.getCurrentIndex()) {
            switch (this.playlist.playbackState) {
                case Playing:
                case Preparing:
                    marker = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    marker = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        // Resource 0 clears the image, which also removes a marker left from the row's earlier
        // use.
        holder.indicator.setImageResource(marker);
    }

    /**
     * Adds the adapter's items for the track, by its cache state and whether it is the current
     * track.
     */
    void addTrackMenu(final ContextMenu menu, final int position) {
        final AudioItem item = this.getItem(position);
        if (item == null) {
            return;
        }
        // Download items appear only for downloadable tracks that are not live streams, and the
        // three cases exclude each other: a queued or downloading track offers only cancel (13), a
        // cached one only delete (19), any other both download items (11, 12).
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            // With no cache map the track is treated as CacheItem.empty().
            final CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_menu_cancel_download);
            } else if (cacheItem.cached || cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                menu.add(19, position, 0, R.string.audio_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_menu_download);
            }
        }
        // playlist is not null here because getItem returned an item. A track that is not current
        // counts as Stopped and gets only play (14). For the current track, Playing or Preparing
        // gives pause (16) and Paused gives resume (15) under the play label. Any state other than
        // Stopped adds stop (17) and restart (18); for example, a paused, cached current track
        // gets 19, 15, 17 and 18.
        final boolean current = position == this.playlist.getCurrentIndex();
        final AudioService.PlaybackState state = current ? this.playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            menu.add(16, position, 0, R.string.audio_menu_pause);
        } else {
            menu.add(state == AudioService.PlaybackState.Paused ? 15 : 14, position, 0, R.string.audio_menu_play);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_menu_stop);
            menu.add(18, position, 0, R.string.audio_menu_restart);
        }
    }

    /**
     * Listeners are set once per holder; onClick and onCreateContextMenu read getAdapterPosition
     * at event time, so a recycled holder reports the row it currently shows.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(final View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.title);
            this.description = (TextView) row.findViewById(R.id.description);
            this.indicator = (ImageView) row.findViewById(R.id.indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            PlaylistAdapter.this.clickListener.onTrackSelected(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
            final int position = this.getAdapterPosition();
            // The screen's items go in first, so they appear above the adapter's.
            PlaylistAdapter.this.menuListener.onCreateTrackMenu(menu, position);
            PlaylistAdapter.this.addTrackMenu(menu, position);
        }
    }
}
