/*
 * Backs the MP3 ListView by showing the title, artist and album-art thumbnail of each row,
 * filtering by title prefix and reporting row taps. The ArrayAdapter's own list holds what is
 * displayed, while elements keeps every loaded entry so each filter starts from the full set. A
 * row whose thumbnail is not in the shared BitmapCache pushes a request into thumbnailLoadSubject.
 * A single RxJava chain decodes the embedded art on an IO thread, caches it by MediaStore id and
 * sets it on the main thread if the row still shows that entry. cleanup has to be called to
 * dispose that chain.
 */
package com.dordelix.mp3tagedit.mp3selection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordelix.mp3tagedit.Mp3Meta;
import com.dordelix.mp3tagedit.R;
import com.dordelix.mp3tagedit.util.AlbumArtPuller;
import com.dordelix.mp3tagedit.util.BitmapCache;
import com.dordelix.mp3tagedit.util.BitmapLoader;
import com.dordelix.mp3tagedit.util.BitmapUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Mp3ListAdapter extends ArrayAdapter<Mp3Entry> implements Filterable {
    /**
     * Unfiltered list of every loaded entry. It holds the same objects as the displayed list, so a
     * title edited by updateItem also appears in the displayed rows the next time they are bound.
     */
    private List<Mp3Entry> elements;
    private PublishSubject<ThumbnailLoadMeta> thumbnailLoadSubject = PublishSubject.create();
    private final Disposable artLoaderDisposable;

    private static final String TAG = Mp3ListAdapter.class.getName();

    interface Mp3ItemClickedListener {
        void onItemClicked(Mp3Entry entry);
    }

    private Mp3ItemClickedListener itemClickListener;

    Mp3ListAdapter(@NonNull Context context) {
        super(context, R.layout.mp3_listview_item_layout, new ArrayList<>());

        // The request stream moves to an IO thread, and switchMap drops the result of a pending
        // decode as soon as a newer request arrives, so only the latest request's result is
        // delivered.
        artLoaderDisposable = this.thumbnailLoadSubject
                .observeOn(Schedulers.io())
                .switchMap((thumbnailLoadMeta) -> decodeEntryBitmap(thumbnailLoadMeta))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((thumbnailLoadMeta) -> {
                    // A decoded bitmap is cached even when the row has moved on, so the next bind
                    // of that entry hits the cache.
                    if (thumbnailLoadMeta.thumbnailBitmap != null) {
                        BitmapLoader.getInstance()
                                .getBitmapCache()
                                .put(String.valueOf(thumbnailLoadMeta.entry.mediaStoreId),
                                        thumbnailLoadMeta.thumbnailBitmap);
                    }

                    // The ImageView tag holds the entry currently bound to the row. If a recycled
                    // row now shows another entry, the result is not applied, so art never lands
                    // on the wrong song.
                    if (!thumbnailLoadMeta.entry.equals(thumbnailLoadMeta.viewHolder.albumArt.getTag())) {
                        return;
                    }

                    thumbnailLoadMeta.viewHolder.albumArt.setVisibility(View.VISIBLE);
                    if (thumbnailLoadMeta.thumbnailBitmap != null) {
                        thumbnailLoadMeta.viewHolder.albumArt
                                .setImageBitmap(thumbnailLoadMeta.thumbnailBitmap);
                    } else {
                        // When the file had no usable art, the row shows whatever the cache holds
                        // under the shared default-art key.
                        thumbnailLoadMeta.viewHolder.albumArt
                                .setImageBitmap(BitmapLoader.getInstance().getBitmapCache()
                                        .get(BitmapCache.BITMAP_DEFAULT_ART));
                    }
                }, (ex) -> {
                    // thumbnail loading errors are ignored
                });

        this.elements = new ArrayList<>();
    }

    /**
     * Carries one request through the chain; thumbnailBitmap is filled by decodeEntryBitmap and
     * stays null when the file has no art or cannot be read.
     */
    private class ThumbnailLoadMeta {
        Mp3Entry entry;
        Bitmap thumbnailBitmap;
        ViewHolder viewHolder;
    }

    @Override
    public void addAll(@NonNull Collection<? extends Mp3Entry> collection) {
        super.addAll(collection);
        elements.addAll(collection);
    }

    void cleanup() {
        if (artLoaderDisposable != null && !artLoaderDisposable.isDisposed()) {
            artLoaderDisposable.dispose();
        }
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A match is a case-insensitive prefix test on the title using the default locale.
                // For example, "LO" keeps "Love Song" but not "Hello", and an empty constraint
                // keeps every title.
                String lowerCasePrefix = constraint.toString().toLowerCase();

                List<Mp3Entry> temp = new ArrayList<>();
                for (Mp3Entry mp3Entry : elements) {
                    if (mp3Entry.title.toLowerCase().startsWith(lowerCasePrefix)) {
                        temp.add(mp3Entry);
                    }
                }
                results.count = temp.size();
                results.values = temp;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the displayed list is replaced, and elements is left as it is for later
                // filters. The super call bypasses this class's addAll, which would also append
                // the results to elements.
                clear();
                if (results.values != null) {
                    Mp3ListAdapter.super.addAll((Collection<? extends Mp3Entry>) results.values);
                }
                notifyDataSetChanged();
            }
        };
    }

    private class ViewHolder {
        TextView title;
        TextView artist;
        ImageView albumArt;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled: the holder with its three views is built only when convertView is
        // null and is then found again through the row's tag.
        View row = convertView;
        if (convertView == null) {
            row = inflater.inflate(R.layout.mp3_listview_item_layout, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.title = row.findViewById(R.id.mp3_title_textview);
            holder.artist = row.findViewById(R.id.mp3_artist_textview);
            holder.albumArt = row.findViewById(R.id.mp3_album_art_image_view);
            row.setTag(holder);
        }

        Mp3Entry entry = getItem(position);
        ViewHolder viewHolder = (ViewHolder) row.getTag();
        viewHolder.title.setText(entry.title);
        viewHolder.artist.setText(entry.artist);

        // try to load thumbnail from cache
        viewHolder.albumArt.setTag(entry);
        // The art stays hidden until a bitmap is known, so a recycled row does not briefly show
        // the previous entry's image.
        viewHolder.albumArt.setVisibility(View.INVISIBLE);
        Bitmap cacheEntry = BitmapLoader.getInstance().getBitmapCache()
                .get(String.valueOf(entry.mediaStoreId));
        if (cacheEntry != null) {
            viewHolder.albumArt.setImageBitmap(cacheEntry);
            viewHolder.albumArt.setVisibility(View.VISIBLE);
        } else {
            // post task for async loading of the bitmap
            ThumbnailLoadMeta meta = new ThumbnailLoadMeta();
            meta.viewHolder = viewHolder;
            meta.entry = entry;
            // The request carries the holder so the result can be checked against, and applied to,
            // this row later.
            this.thumbnailLoadSubject.onNext(meta);
        }

        // The listener is read at tap time, so setting it to null stops any later reports.
        row.setOnClickListener((clickedView) -> {
            if (this.itemClickListener != null) {
                this.itemClickListener.onItemClicked(entry);
            }
        });

        return row;
    }

    private Observable<ThumbnailLoadMeta> decodeEntryBitmap(
            ThumbnailLoadMeta meta) {
        // Reads the embedded art from the entry's file path and downsamples it to the view's size,
        // using 128 by 128 when the view is not laid out yet and has a width or height of 0. A
        // missing file, missing art or a decode failure all return meta without a bitmap, so
        // errors never reach the chain's error handler, which would end the chain.
        return Observable.fromCallable(() -> {
            try (FileInputStream albumArtStream = new FileInputStream(meta.entry.filepath)) {
                byte[] albumArtData = AlbumArtPuller
                        .getAlbumArt(albumArtStream, Integer.MAX_VALUE);
                if (albumArtData == null || albumArtData.length == 0) {
                    return meta;
                }
                meta.thumbnailBitmap = BitmapUtils.decodeDownsampledBitmap(albumArtData,
                        meta.viewHolder.albumArt.getWidth() > 0
                                ? meta.viewHolder.albumArt.getWidth() : 128,
                        meta.viewHolder.albumArt.getHeight() > 0
                                ? meta.viewHolder.albumArt.getHeight() : 128);
            } catch (Exception ex) {
                // error while reading album art; the entry keeps no thumbnail
            }
            return meta;
        });
    }

    public void setOnMp3ItemClickedListener(Mp3ItemClickedListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void updateItem(Mp3Meta resultMeta) {
        for (int i = 0; i < elements.size(); i++) {
            // Compares the saved URI with each stored mediaStoreUri parsed into a Uri, and every
            // match gets the new title and artist. No change notification is sent here, so the
            // rows show the new values once they are bound again.
            if (!resultMeta.uri.equals(Uri.parse(elements.get(i).mediaStoreUri))) {
                continue;
            }
            elements.get(i).title = resultMeta.title;
            elements.get(i).artist = resultMeta.artist;
        }
    }
}
