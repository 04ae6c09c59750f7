/*
 * Shows a list of Mp3Entry songs in a RecyclerView, one title per row, and reports taps back
 * through a listener. Callers fill the list with setItems or addAll, and either call redraws every
 * row; onCreateViewHolder wires the click handler once per holder, while onBindViewHolder only
 * updates the title text.
 */
package com.dordelix.mp3tagedit.albumpicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordelix.mp3tagedit.R;
import com.dordelix.mp3tagedit.mp3selection.Mp3Entry;

import java.util.ArrayList;
import java.util.List;

public class AlbumSongRecyclerViewAdapter extends RecyclerView.Adapter<AlbumSongRecyclerViewAdapter.AlbumSongViewHolder> {

    /**
     * Starts empty, so getItemCount is zero until data arrives; setItems replaces this reference
     * with the caller's own list instead of copying it.
     */
    private List<Mp3Entry> items = new ArrayList<>();
    private OnAlbumSongItemClickListener onAlbumSongItemClickListener;

    public void addAll(List<Mp3Entry> entries) {
        this.items.addAll(entries);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumSongViewHolder holder, int position) {
        Mp3Entry entry = this.items.get(position);
        holder.songTitleTextView.setText(entry.title);
    }

    @NonNull
    @Override
    public AlbumSongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_song_list_item, parent, false);
        AlbumSongViewHolder holder = new AlbumSongViewHolder(view);
        // The handler is attached once per holder and looks up the entry by the holder's layout
        // position at tap time, so a recycled holder reports the entry it shows now. If no
        // listener is set, the tap is ignored.
        holder.itemView.setOnClickListener((clickedView) -> {
            // send back entry that has been clicked
            if (this.onAlbumSongItemClickListener != null) {
                this.onAlbumSongItemClickListener.onAlbumSongClicked(this.items.get(holder.getLayoutPosition()));
            }
        });
        holder.songTitleTextView = view.findViewById(R.id.album_song_list_item_title_textview);
        return holder;
    }

    public void setItems(List<Mp3Entry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnAlbumSongItemClickListener(
            OnAlbumSongItemClickListener onAlbumSongItemClickListener) {
        this.onAlbumSongItemClickListener = onAlbumSongItemClickListener;
    }

    class AlbumSongViewHolder extends RecyclerView.ViewHolder {
        AlbumSongViewHolder(View itemView) {
            super(itemView);
        }

        TextView songTitleTextView;
    }

    /**
     * Callback through which the adapter hands the tapped Mp3Entry to its owner.
     */
    interface OnAlbumSongItemClickListener {
        void onAlbumSongClicked(Mp3Entry entry);
    }
}
