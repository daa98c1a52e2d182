/*
 * Binds playlist tracks to RecyclerView rows and passes taps and long presses back to the screen.
 * The adapter holds the playlist and the audio cache. Both can be replaced through setters that
 * rebind every row. Each bind looks up the track, compares its position with the playlist's
 * current index, and fills in the title, details and cache status, hiding any empty line.
 * RowHolder is the click and context-menu listener of its own row, so both actions read the
 * holder's adapter position when the event happens, not when the row was bound.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a playlist: title, date and duration, and the cache state of remote files. The
 * playlist's current track is shown in bold and activated. A click reports the position to the
 * click listener; a long press opens a context menu whose item ids are the position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** Group id of the "track details" context-menu entry; the screens show the track info. */
    static final int GROUP_TRACK_DETAILS = 6;

    public interface PlaylistItemClickListener {
        void onItemClick(int position);
    }

    public interface PlaylistAdapterListener {
        /**
         * Adds the track's entries to menu; each entry's item id must be position.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used as the inflation context and as the context for date formatting and cache state labels.
     */
    private final Activity activity;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistAdapterListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain the row_title, row_details and
     * row_status text views that RowHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheApi cache;

    public PlaylistAdapter(Activity activity, PlaylistItemClickListener clickListener,
                           PlaylistAdapterListener menuListener, Playlist playlist,
                           AudioCacheApi cache, int rowLayout) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole-list refresh, because the new playlist may differ in size, order and current
        // index.
        notifyDataSetChanged();
    }

    /**
     * null leaves the rows without cache states.
     */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        // Every row's status line depends on the cache, so all rows are rebound.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is no playlist or the position is out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Attach is false because the RecyclerView adds the row itself; parent is passed only so
        // the row layout's params are resolved against it.
        View row = LayoutInflater.from(activity).inflate(rowLayout, parent, false);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Worked out again on every bind, so when the current index moves, the old and new rows
        // show it only after they are rebound.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;

        // Set on every bind, in both directions, because holders are reused: a recycled row would
        // otherwise keep the highlight of the track it showed before.
        holder.itemView.setActivated(current);
        holder.titleView.setText(item.title);
        // A null typeface with a style makes the view use the default typeface in that style.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // A row with neither date nor duration, or with no status, drops that line instead of
        // leaving a blank gap.
        setTextOrHide(holder.detailsView, buildDetails(item));
        setTextOrHide(holder.statusView, buildStatus(item));
    }

    /**
     * The date (parsed and shown in the device's short form, or as given when it cannot be parsed)
     * and the duration, joined by " · ".
     */
    private String buildDetails(AudioItem item) {
        StringBuilder details = new StringBuilder();
        // An empty date skips parsing entirely; with date empty and duration 95, the details are
        // only the formatted 95 seconds, with no separator.
        if (item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            if (date != null) {
                details.append(DateUtils.formatDateTime(activity, date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            } else {
                details.append(item.date);
            }
        }
        if (item.duration > 0) {
            // The separator goes only between two parts, so a row with one part never starts with
            // it.
            if (details.length() > 0) {
                details.append(" \u00b7 ");
            }
            details.append(TimeFormat.formatSeconds(item.duration));
        }
        return details.toString();
    }

    /**
     * The cache state label of a remote file; empty without a cache and for live streams, which
     * are never cached.
     */
    private String buildStatus(AudioItem item) {
        // Anything whose type is not REMOTE gets no status, not only live streams.
        if (cache == null || item.type != AudioItem.Type.REMOTE) {
            return "";
        }
        return cache.getState(item.uri).getLabel(activity);
    }

    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so a hidden line takes no space in the row.
        view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView detailsView;
        final TextView statusView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            detailsView = (TextView) row.findViewById(R.id.row_details);
            statusView = (TextView) row.findViewById(R.id.row_status);
            // The holder is both listeners, so it can look up its current adapter position at the
            // moment of the event.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        /**
         * Adds "track details" (group 6, listed last) and lets the screen add the rest. The
         * selection reaches the activity's onContextItemSelected.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // NO_POSITION is returned while the row is being removed or a data change is waiting
            // for layout; no menu is built then.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The item id carries the position so onContextItemSelected can find the track.
            // CATEGORY_SECONDARY orders this entry after the screen's own entries.
            menu.add(GROUP_TRACK_DETAILS, position, Menu.CATEGORY_SECONDARY,
                    R.string.audio_context_menu_details);
            menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
