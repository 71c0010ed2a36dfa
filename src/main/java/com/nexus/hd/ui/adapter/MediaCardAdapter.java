/*
 * Shows media items as poster cards with a title and an optional watch-progress bar. setItems
 * replaces the whole list and redraws it. Each bind picks a poster size for TMDB image URLs, loads
 * it with Glide, and works out the progress percentage. Taps reach the click listener through a
 * debounce whose last-click time is static, so it is shared by every MediaCardAdapter instance.
 */
package com.nexus.hd.ui.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nexus.hd.R;
import com.nexus.hd.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class MediaCardAdapter extends RecyclerView.Adapter<MediaCardAdapter.ViewHolder> {

    /**
     * Static, so a tap on one list blocks taps on any other MediaCardAdapter list for the next 600
     * ms.
     */
    private static long sLastClickTime = 0;
    private final List<MediaItem> items = new ArrayList<>();
    private final Context context;
    private final OnItemClickListener listener;

    public MediaCardAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * are not shown until setItems is called again. A null argument clears the list.
     */
    public void setItems(List<MediaItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(MediaItem item);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_media_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        holder.title.setText(item.getTitle());
        
        String coverUrl = item.getCover();
        // Request TMDB covers at w342 size
        if (coverUrl != null && coverUrl.contains("image.tmdb.org/t/p/")) {
            // Only the first /t/p/ size segment is replaced, so "/t/p/w780/x.jpg" becomes
            // "/t/p/w342/x.jpg".
            coverUrl = coverUrl.replaceFirst("/t/p/[^/]+", "/t/p/w342");
        }
        
        Glide.with(context)
                .load(coverUrl)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.poster);

        // The bar is shown only when both values are positive, which also keeps the division below
        // from dividing by zero. In every other case it is hidden, so a recycled card does not
        // keep the previous item's bar.
        if (item.getProgressMs() > 0 && item.getDurationMs() > 0) {
            holder.progress.setVisibility(View.VISIBLE);
            // Example: progress 90 000 ms of a 600 000 ms duration gives 15. Progress past the end
            // is capped at 100.
            int percent = (int) Math.min(100, (item.getProgressMs() * 100) / item.getDurationMs());
            // Any started item shows at least 5 percent, so 10 000 ms of 600 000 ms, which gives
            // 1, is drawn as 5 and the bar stays visible.
            holder.progress.setProgress(Math.max(5, percent));
        } else {
            holder.progress.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            long now = SystemClock.elapsedRealtime();
            // Uses elapsedRealtime, so changes to the wall clock do not affect the 600 ms window.
            if (now - sLastClickTime < 600) return; // Ignore rapid repeated taps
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
        final ImageView poster;
        final ProgressBar progress;
        final TextView title;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.card_poster);
            progress = itemView.findViewById(R.id.card_progress);
            title = itemView.findViewById(R.id.card_title);
        }
    }
}
