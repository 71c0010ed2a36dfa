/*
 * Shows a series' episodes as cards that mark whether each one has been watched, and lets the user
 * search the list and toggle watched state. setEpisodes stores the full list in allEpisodes and a
 * displayed copy in episodes. filterEpisodes rebuilds only the displayed copy, and every bind or
 * click reads from that copy. Watched state is read and written through PlayerActivity, keyed by
 * subjectId, season and episode number, so setSubjectId should be called before cards are bound. A
 * tap hands the episode to the click listener. A long press flips the watched flag, rebinds the
 * card and then tells the optional long-click listener.
 */
package com.nexus.hd.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.card.MaterialCardView;
import com.nexus.hd.R;
import com.nexus.hd.model.EpisodeItem;
import com.nexus.hd.ui.PlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    // Filter / search support
    private final List<EpisodeItem> allEpisodes = new ArrayList<>();
    /**
     * The subset actually displayed, which is either all of allEpisodes or a filter result.
     * Positions from the RecyclerView index into this list, not into allEpisodes.
     */
    private final List<EpisodeItem> episodes = new ArrayList<>();
    private final Context context;
    private final OnEpisodeClickListener listener;
    /**
     * Part of the key for every watched-state lookup and write. It stays null until setSubjectId
     * is called.
     */
    private String subjectId;
    private OnEpisodeLongClickListener longClickListener;

    public EpisodeAdapter(Context context, OnEpisodeClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setOnEpisodeLongClickListener(OnEpisodeLongClickListener l) {
        this.longClickListener = l;
    }

    /**
     * Replaces both lists with the new data, so any active search filter is dropped and the full
     * list is shown again. A null argument leaves the adapter empty.
     */
    public void setEpisodes(List<EpisodeItem> newEpisodes) {
        allEpisodes.clear();
        episodes.clear();
        if (newEpisodes != null) {
            allEpisodes.addAll(newEpisodes);
            episodes.addAll(newEpisodes);
        }
        notifyDataSetChanged();
    }

    /**
     * Filter episodes by search query.
     * Numeric search: keeps the episode whose number equals the query and those whose
     * number starts with it; if none match, falls back to numbers containing the query.
     * Text search: matches the title, "episode N" or "ep N".
     * Returns the index of the exact match (or -1) so the caller can scroll to it.
     */
    public int filterEpisodes(String query) {
        // A blank or whitespace-only query restores the full list, and returns -1 because there is
        // nothing to scroll to.
        if (query == null || query.trim().isEmpty()) {
            episodes.clear();
            episodes.addAll(allEpisodes);
            notifyDataSetChanged();
            return -1;
        }

        String q = query.trim().toLowerCase();
        // Only a pure run of digits counts as numeric, so "ep 5" or "5a" takes the text path.
        boolean isNumber = q.matches("\\d+");

        int exactMatchIndex = -1;
        int exactEpisodeNumber = -1;
        if (isNumber) {
            // A digit string longer than an int can hold keeps exactEpisodeNumber at -1, so no
            // exact match is found, but the prefix and contains checks below still run on the text
            // of the query.
            try { exactEpisodeNumber = Integer.parseInt(q); } catch (NumberFormatException ignored) {}
        }

        // Build filtered list
        List<EpisodeItem> filtered = new ArrayList<>();
        // Episodes are scanned in their original order, so the filtered list keeps the episode
        // order. Example: for episodes 1 to 25 and query "2", the result is 2 then 20 to 25, and
        // the exact-match index is 0. A query of "05" parses to 5 and so still finds episode 5 as
        // the exact match.
        for (EpisodeItem e : allEpisodes) {
            if (isNumber) {
                // Numeric search: exact number or number starting with the query
                if (e.getNumber() == exactEpisodeNumber) {
                    filtered.add(e);
                    // The index is taken within filtered, which becomes the displayed list, so the
                    // caller can scroll to it directly. If several episodes share the number, the
                    // last one wins.
                    exactMatchIndex = filtered.size() - 1;
                } else if (String.valueOf(e.getNumber()).startsWith(q)) {
                    filtered.add(e);
                }
            } else {
                // Text search: match title or episode number
                if (e.getTitle().toLowerCase().contains(q)
                        || ("episode " + e.getNumber()).contains(q)
                        || ("ep " + e.getNumber()).contains(q)) {
                    // q is already lowercased, and these built strings are lowercase, so matching
                    // ignores case. They are matched as substrings, so "episode 1" also matches
                    // episodes 10 to 19.
                    filtered.add(e);
                }
            }
        }

        // If numeric search found nothing, also try "contains" for episode numbers
        if (isNumber && filtered.isEmpty()) {
            // Fallback for digits in the middle or at the end of a number. Example: with episodes
            // 10 to 19 and query "5", nothing equals 5 or starts with "5", so this pass adds 15.
            // The exact-match index stays -1 here.
            for (EpisodeItem e : allEpisodes) {
                if (String.valueOf(e.getNumber()).contains(q)) {
                    filtered.add(e);
                }
            }
        }

        episodes.clear();
        episodes.addAll(filtered);
        notifyDataSetChanged();

        return exactMatchIndex;
    }

    public interface OnEpisodeClickListener {
        void onEpisodeClick(EpisodeItem episode);
    }

    public interface OnEpisodeLongClickListener {
        boolean onEpisodeLongClick(EpisodeItem episode, int position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_episode_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        EpisodeItem ep = episodes.get(position);

        // A season of zero or below is treated as season 1. The long-press handler uses the same
        // rule, so reads and writes use the same key.
        int season = ep.getSeason() > 0 ? ep.getSeason() : 1;
        int epNum = ep.getNumber();
        boolean isWatched = PlayerActivity.isEpisodeWatched(context, subjectId, season, epNum);

        // Both branches set every styled property. This matters because recycled holders keep the
        // look of whatever card they showed before.
        if (isWatched) {
            holder.numberBadge.setText("✓ Ep " + epNum);
            holder.numberBadge.setTextColor(ContextCompat.getColor(context, R.color.accent_green));
            holder.watchedChip.setVisibility(View.VISIBLE);
            holder.watchedBadge.setVisibility(View.VISIBLE);
            holder.thumbOverlay.setVisibility(View.VISIBLE);
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.watched_card_bg));
            holder.cardView.setStrokeColor(ContextCompat.getColor(context, R.color.watched_border));
            holder.title.setAlpha(0.75f);
            holder.playIcon.setColorFilter(ContextCompat.getColor(context, R.color.accent_green));
        } else {
            holder.numberBadge.setText("Episode " + epNum);
            holder.numberBadge.setTextColor(ContextCompat.getColor(context, R.color.accent_cyan));
            holder.watchedChip.setVisibility(View.GONE);
            holder.watchedBadge.setVisibility(View.GONE);
            holder.thumbOverlay.setVisibility(View.GONE);
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.obsidian_card));
            holder.cardView.setStrokeColor(ContextCompat.getColor(context, R.color.border_subtle));
            holder.title.setAlpha(1.0f);
            holder.playIcon.setColorFilter(ContextCompat.getColor(context, R.color.text_primary));
        }

        holder.title.setText(ep.getTitle());
        holder.duration.setText(ep.getDuration());

        String thumbUrl = ep.getThumb();
        // Request TMDB thumbnails at w300 size
        if (thumbUrl != null && thumbUrl.contains("image.tmdb.org/t/p/")) {
            // Swaps only the size segment after /t/p/, so "/t/p/original/abc.jpg" becomes
            // "/t/p/w300/abc.jpg". URLs from other hosts are loaded unchanged.
            thumbUrl = thumbUrl.replaceFirst("/t/p/[^/]+", "/t/p/w300");
        }

        Glide.with(context)
                .load(thumbUrl)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.thumb);

        // Passes the episode captured at bind time. The next bind replaces this listener.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEpisodeClick(ep);
            }
        });

        // Long press to manually toggle watched status
        holder.itemView.setOnLongClickListener(v -> {
            // Looks the episode up again from the holder's current position instead of using the
            // captured ep, so the toggle hits the episode now at that position. Returning false
            // when the holder is no longer bound lets the press go unhandled.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return false;
            EpisodeItem targetEp = episodes.get(pos);
            
            int s = targetEp.getSeason() > 0 ? targetEp.getSeason() : 1;
            int num = targetEp.getNumber();
            
            boolean wasWatched = PlayerActivity.isEpisodeWatched(context, subjectId, s, num);
            boolean nowWatched = !wasWatched;
            PlayerActivity.setEpisodeWatched(context, subjectId, s, num, nowWatched);
            
            Toast.makeText(context, nowWatched ? "Marked Ep " + num + " as Watched" : "Marked Ep " + num + " as Unwatched", Toast.LENGTH_SHORT).show();
            
            // Refresh the item and notify the long-click listener
            notifyItemChanged(pos);
            if (longClickListener != null) {
                longClickListener.onEpisodeLongClick(targetEp, pos);
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    /**
     * Finds each child view once per inflated card, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final MaterialCardView cardView;
        final ImageView thumb;
        final View thumbOverlay;
        final ImageView watchedBadge;
        final TextView numberBadge;
        final TextView watchedChip;
        final TextView title;
        final TextView duration;
        final ImageView playIcon;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_episode);
            thumb = itemView.findViewById(R.id.ep_thumb);
            thumbOverlay = itemView.findViewById(R.id.ep_thumb_overlay);
            watchedBadge = itemView.findViewById(R.id.ep_watched_badge);
            numberBadge = itemView.findViewById(R.id.ep_number_badge);
            watchedChip = itemView.findViewById(R.id.ep_watched_chip);
            title = itemView.findViewById(R.id.ep_title);
            duration = itemView.findViewById(R.id.ep_duration);
            playIcon = itemView.findViewById(R.id.ep_play_icon);
        }
    }
}
