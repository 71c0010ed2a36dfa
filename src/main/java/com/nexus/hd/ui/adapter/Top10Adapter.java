/*
 * Shows up to ten media items as ranked poster cards, numbered from 1 by position. setItems trims
 * the input to its first ten entries. Each bind sets the rank, rewrites the size of TMDB poster
 * URLs and loads the image with Glide. Taps go through a 600 ms debounce whose timestamp is static
 * and shared by every Top10Adapter, but not with MediaCardAdapter, which has its own field.
 */
package com.nexus.hd.ui.adapter;

import android.content.Context;
import android.os.SystemClock;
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

public class Top10Adapter extends RecyclerView.Adapter<Top10Adapter.ViewHolder> {

    /**
     * Last accepted tap time in elapsedRealtime milliseconds. It is shared across all instances,
     * so the debounce applies across every top-10 row at once.
     */
    private static long sLastClickTime = 0;
    private final List<MediaItem> items = new ArrayList<>();
    private final Context context;
    private final OnItemClickListener listener;

    public Top10Adapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List<MediaItem> newItems) {
        items.clear();
        if (newItems != null) {
            // Keeps the first ten entries in the given order. A shorter list is taken whole, and
            // an empty one leaves no items.
            int limit = Math.min(10, newItems.size());
            // subList is only a view of the caller's list, so addAll copies its entries into this
            // adapter's own list.
            items.addAll(newItems.subList(0, limit));
        }
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(MediaItem item);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_top10_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        // The rank comes from the position, so the order of the list passed to setItems decides
        // the ranks: the entry at index 0 shows as 1.
        holder.rankNum.setText(String.valueOf(position + 1));

        String coverUrl = item.getCover();
        // Request TMDB covers at w342 size
        if (coverUrl != null && coverUrl.contains("image.tmdb.org/t/p/")) {
            // Replaces the size segment, so "/t/p/original/y.jpg" is requested as
            // "/t/p/w342/y.jpg". Other URLs, and null, are passed to Glide as they are.
            coverUrl = coverUrl.replaceFirst("/t/p/[^/]+", "/t/p/w342");
        }

        Glide.with(context)
                .load(coverUrl)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.poster);

        holder.itemView.setOnClickListener(v -> {
            long now = SystemClock.elapsedRealtime();
            // A tap less than 600 ms after the last accepted one is dropped without updating the
            // timestamp, so the window is measured from the last accepted tap.
            if (now - sLastClickTime < 600) return;
            sLastClickTime = now;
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
        final TextView rankNum;
        final ImageView poster;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            rankNum = itemView.findViewById(R.id.top10_rank_num);
            poster = itemView.findViewById(R.id.top10_poster);
        }
    }
}
