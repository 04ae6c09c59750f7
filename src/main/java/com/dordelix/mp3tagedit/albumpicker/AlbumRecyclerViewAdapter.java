/*
 * Displays albums as name, artist and cover, keeping the full list and a filtered view of it for
 * the search box. Covers missing from the shared BitmapCache are requested by pushing the row's
 * holder and album into a PublishSubject. A switchMap pipeline decodes them on an IO thread,
 * caches them by file path, and sets one on its row only when the row's image tag still holds that
 * album. updateItem applies saved tag edits to the full list, moving a song to another or a new
 * album when its album name changed.
 */
package com.dordelix.mp3tagedit.albumpicker;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordelix.mp3tagedit.Mp3Meta;
import com.dordelix.mp3tagedit.R;
import com.dordelix.mp3tagedit.mp3selection.AlbumEntry;
import com.dordelix.mp3tagedit.mp3selection.Mp3Entry;
import com.dordelix.mp3tagedit.util.BitmapCache;
import com.dordelix.mp3tagedit.util.BitmapLoader;
import com.dordelix.mp3tagedit.util.BitmapUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class AlbumRecyclerViewAdapter extends RecyclerView.Adapter<AlbumRecyclerViewAdapter.AlbumViewHolder> implements Filterable {
    private static final String TAG = AlbumRecyclerViewAdapter.class.getCanonicalName();
    private OnAlbumItemClickListener onItemClickListener;
    /**
     * The full list in load order; the search filter always reads from it.
     */
    private final List<AlbumEntry> items;
    /**
     * The same list object as items until the first filter result is published, after which it is
     * a separate list.
     */
    private List<AlbumEntry> filteredItems;
    private final PublishSubject<ThumbnailLoadMeta> thumbnailLoadSubject;
    private final Disposable artLoaderDisposable;

    /**
     * One thumbnail request. The decode fills thumbnailBitmap, which stays null when decoding
     * fails.
     */
    private class ThumbnailLoadMeta {
        Bitmap thumbnailBitmap;
        AlbumViewHolder viewHolder;
        AlbumEntry entry;
    }

    /**
     * The view fields are filled in onCreateViewHolder, not in this constructor.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {
        TextView albumNameTextView;
        TextView albumArtistTextView;
        ImageView albumArtImageView;

        AlbumViewHolder(View v) {
            super(v);
        }
    }

    public interface OnAlbumItemClickListener {
        void onAlbumItemClicked(AlbumEntry album);
    }

    AlbumRecyclerViewAdapter() {
        items = new ArrayList<>();
        filteredItems = items;
        thumbnailLoadSubject = PublishSubject.create();
        // switchMap drops a pending request when a newer one arrives, so during fast scrolling
        // only the latest request's result is applied.
        artLoaderDisposable = thumbnailLoadSubject
            .observeOn(Schedulers.io())
            .switchMap(this::loadEntryBitmap)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(meta -> {
                BitmapCache cache = BitmapLoader.getInstance().getBitmapCache();
                // Only successful decodes are cached, so an album whose decode failed is decoded
                // again on its next bind.
                if (meta.thumbnailBitmap != null) {
                    cache.put(meta.entry.artFilepath, meta.thumbnailBitmap);
                }

                // if bind position has changed don't update image
                if (meta.entry.equals(meta.viewHolder.albumArtImageView.getTag())) {
                    meta.viewHolder.albumArtImageView.setVisibility(View.VISIBLE);
                    if (meta.thumbnailBitmap != null) {
                        meta.viewHolder.albumArtImageView.setImageBitmap(meta.thumbnailBitmap);
                    } else {
                        // A failed decode falls back to the cached default art.
                        meta.viewHolder.albumArtImageView.setImageBitmap(cache.get(BitmapCache.BITMAP_DEFAULT_ART));
                    }
                }
            }, e -> {});
    }

    /**
     * Exact, case-sensitive name match that returns the first album found, or null when none
     * matches.
     */
    private AlbumEntry findAlbum(String albumName) {
        for (int i = 0; i < items.size(); ++i) {
            if (albumName.equals(items.get(i).name)) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * Decodes at the image view's size, falling back to 128 for each unmeasured side. The catch
     * keeps a failure from reaching the subscriber, where an error would end the whole thumbnail
     * pipeline for every later row.
     */
    private Observable<ThumbnailLoadMeta> loadEntryBitmap(final ThumbnailLoadMeta meta) {
        return Observable
            .fromCallable(() -> {
                try {
                    int thumbHeight = 128, thumbWidth = 128;

                    if (meta.viewHolder.albumArtImageView.getHeight() > 0) {
                        thumbHeight = meta.viewHolder.albumArtImageView.getHeight();
                    }
                    if (meta.viewHolder.albumArtImageView.getWidth() > 0) {
                        thumbWidth = meta.viewHolder.albumArtImageView.getWidth();
                    }

                    meta.thumbnailBitmap = BitmapUtils.decodeDownsampledBitmap(meta.entry.artFilepath,
                        thumbWidth, thumbHeight);
                } catch (Exception e) {
                    // thumbnail stays null, the default art is shown instead
                }
                return meta;
            });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                String query = constraint.toString().toLowerCase();
                List<AlbumEntry> matchedEntries = new ArrayList<>();
                for (AlbumEntry entry : items) {
                    if (entry.name.toLowerCase().startsWith(query)) {
                        matchedEntries.add(entry);
                    }
                }

                filterResults.count = matchedEntries.size();
                filterResults.values = matchedEntries;

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the list the rows show. items is left untouched, so a later query can
                // match the full set again.
                filteredItems = (ArrayList<AlbumEntry>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        final AlbumEntry entry = filteredItems.get(position);
        holder.albumNameTextView.setText(entry.name);
        holder.albumArtistTextView.setText(entry.artist);
        // The tag is set before any load starts, so the thumbnail pipeline can tell whether this
        // holder still shows this album.
        holder.albumArtImageView.setTag(entry);

        BitmapCache cache = BitmapLoader.getInstance().getBitmapCache();
        // Albums without art get the default image at once and never enter the decode pipeline.
        if (entry.artFilepath == null) {
            holder.albumArtImageView.setImageBitmap(cache.get(BitmapCache.BITMAP_DEFAULT_ART));
            holder.albumArtImageView.setVisibility(View.VISIBLE);
        } else {
            final Bitmap b = cache.get(entry.artFilepath);
            if (b != null) {
                holder.albumArtImageView.setImageBitmap(b);
                holder.albumArtImageView.setVisibility(View.VISIBLE);
            } else {
                // On a cache miss the image view's visibility is left alone here; the pipeline
                // makes it visible when the result arrives.
                final ThumbnailLoadMeta meta = new ThumbnailLoadMeta();
                meta.viewHolder = holder;
                meta.entry = entry;
                thumbnailLoadSubject.onNext(meta);
            }
        }
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.album_list_item, parent, false);
        final AlbumViewHolder holder = new AlbumViewHolder(itemView);

        itemView.setOnClickListener(view -> {
            // While the list changes, a tapped row may have no adapter position.
            if (onItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                // The position is read at tap time, so it indexes the filtered list shown at that
                // moment.
                onItemClickListener.onAlbumItemClicked(filteredItems.get(holder.getAdapterPosition()));
            }
        });

        holder.albumNameTextView = itemView.findViewById(R.id.album_list_item_name_textview);
        holder.albumArtistTextView = itemView.findViewById(R.id.album_list_item_artist_textview);
        holder.albumArtImageView = itemView.findViewById(R.id.album_list_item_art_imageview);

        return holder;
    }

    /**
     * Appends to the full list without clearing it.
     */
    void addAll(List<AlbumEntry> newItems) {
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * After this, requests pushed into the subject are never decoded.
     */
    void cleanup() {
        if (artLoaderDisposable != null && !artLoaderDisposable.isDisposed()) {
            artLoaderDisposable.dispose();
        }
    }

    void setOnItemClickListener(OnAlbumItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Finds the song by its MediaStore URI string across all albums and stops after the first
     * move. When the album name is unchanged, only title and artist are updated in place, and no
     * refresh is needed because rows show only album name and artist. For example, a song in
     * "Live" retagged to "Studio" with no album of that name is removed from "Live", and a new
     * "Studio" album holding it is appended to the full list.
     */
    void updateItem(Mp3Meta meta) {
        for (int i = 0; i < items.size(); ++i) {
            AlbumEntry album = items.get(i);
            for (int j = 0; j < album.songs.size(); ++j) {
                Mp3Entry mp3Entry = album.songs.get(j);
                if (mp3Entry.mediaStoreUri.equals(meta.uri.toString())) {
                    // if album name was not changed only update title & artist
                    if (mp3Entry.album.equals(meta.album)) {
                        mp3Entry.title = meta.title;
                        mp3Entry.artist = meta.artist;
                    } else {
                        // 1. remove mp3Entry from it's current album
                        // 2. if new album exists: add mp3Entry to new album
                        // 3. create & add new album
                        album.songs.remove(mp3Entry);

                        AlbumEntry existingAlbum = findAlbum(meta.album);
                        if (existingAlbum != null) {
                            // A new entry is built instead of moving the old one so it carries the
                            // target album's name and key.
                            Mp3Entry newMp3Entry = new Mp3Entry();
                            newMp3Entry.title = meta.title;
                            newMp3Entry.album = existingAlbum.name;
                            newMp3Entry.artist = meta.artist;
                            newMp3Entry.mediaStoreUri = meta.uri.toString();
                            newMp3Entry.albumKey = existingAlbum.key;
                            existingAlbum.songs.add(newMp3Entry);
                        } else {
                            // A new album gets only a name and the song's artist, with no key or
                            // art path, so its row shows the default art.
                            AlbumEntry newAlbumEntry = new AlbumEntry();
                            newAlbumEntry.name = meta.album;
                            newAlbumEntry.artist = meta.artist;

                            Mp3Entry newMp3Entry = new Mp3Entry();
                            newMp3Entry.title = meta.title;
                            newMp3Entry.album = meta.album;
                            newMp3Entry.artist = meta.artist;
                            newMp3Entry.mediaStoreUri = meta.uri.toString();

                            newAlbumEntry.songs.add(newMp3Entry);
                            items.add(newAlbumEntry);
                        }
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }
}
