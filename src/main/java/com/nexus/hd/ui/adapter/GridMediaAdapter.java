/*
 * Binds MediaItem posters and titles into grid cards and reports taps to a listener. The adapter
 * keeps its own list: setItems copies the given list and redraws everything, so changes to the
 * caller's list show only after another setItems. Covers load through Glide, and TMDB image URLs
 * are first rewritten to a fixed width.
 */
package com.nexus.hd.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nexus.hd.R;
import com.nexus.hd.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Poster cards for the three-column grids: search results, the watchlist and a category.
 */
public class GridMediaAdapter extends RecyclerView.Adapter<GridMediaAdapter.ViewHolder> {

    private final List<MediaItem> items = new ArrayList<>();
    private final Context context;
    private final OnItemClickListener listener;

    public GridMediaAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Passing null empties the grid, as clear does.
     */
    public void setItems(List<MediaItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(MediaItem item);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_grid_media_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        holder.title.setText(item.getTitle());

        String coverUrl = item.getCover();
        // Request TMDB covers at w342 size
        if (coverUrl != null && coverUrl.contains("image.tmdb.org/t/p/")) {
            // Only the first size segment is replaced; for example, .../t/p/original/abc.jpg
            // becomes .../t/p/w342/abc.jpg.
            coverUrl = coverUrl.replaceFirst("/t/p/[^/]+", "/t/p/w342");
        }

        // DiskCacheStrategy.ALL stores both the downloaded image and the resized result on disk.
        Glide.with(context)
                .load(coverUrl)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.poster);

        // The listener receives the item bound at this moment. With a null listener, taps do
        // nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.grid_card_poster);
            title = itemView.findViewById(R.id.grid_card_title);
        }
    }
}
