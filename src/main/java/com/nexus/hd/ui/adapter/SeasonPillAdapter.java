/*
 * Shows a row of "Season N" pills with one of them highlighted as selected. setSeasons loads the
 * list and moves the highlight back to the first pill. Each bind marks its pill as selected when
 * its position matches selectedIndex. A click moves selectedIndex, rebinds the old and new pills
 * so only one stays highlighted, and then reports the season to the listener.
 */
package com.nexus.hd.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nexus.hd.R;
import com.nexus.hd.api.MovieBoxApi;

import java.util.ArrayList;
import java.util.List;

public class SeasonPillAdapter extends RecyclerView.Adapter<SeasonPillAdapter.ViewHolder> {

    private final List<MovieBoxApi.SeasonEpisodes> seasons = new ArrayList<>();
    private final Context context;
    private final OnSeasonClickListener listener;
    /**
     * Position of the highlighted pill. It starts at 0, so the first season is highlighted before
     * any click.
     */
    private int selectedIndex = 0;

    public SeasonPillAdapter(Context context, OnSeasonClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface OnSeasonClickListener {
        void onSeasonClick(MovieBoxApi.SeasonEpisodes season);
    }

    public void setSeasons(List<MovieBoxApi.SeasonEpisodes> newSeasons) {
        seasons.clear();
        if (newSeasons != null) {
            seasons.addAll(newSeasons);
        }
        selectedIndex = 0; // Reset highlight to the first season
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_season_pill, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MovieBoxApi.SeasonEpisodes s = seasons.get(position);
        holder.pillText.setText("Season " + s.season);
        // The item layout can give the selected state a different look through the view's selected
        // flag.
        holder.pillText.setSelected(position == selectedIndex);

        holder.itemView.setOnClickListener(v -> {
            int old = selectedIndex;
            // Reads the live position rather than the bound one, so the highlight follows the pill
            // even if items have moved since it was bound.
            selectedIndex = holder.getAdapterPosition();
            // Both the old and the new position are rebound, so the old pill loses its highlight
            // and the new one gains it.
            notifyItemChanged(old);
            notifyItemChanged(selectedIndex);
            if (listener != null) {
                listener.onSeasonClick(s);
            }
        });
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView pillText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The layout's root view must itself be the TextView, otherwise this cast throws.
            pillText = (TextView) itemView;
        }
    }
}
