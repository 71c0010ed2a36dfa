/*
 * Shows one media item passed in the launching intent, then loads fuller details on a background
 * thread and switches the screen between a movie layout and a series layout. onCreate runs
 * initViews, setupAdapters, renderBasicInfo and fetchDetails in that order: renderBasicInfo
 * guesses the layout from the passed item, and fetchDetails later replaces that guess with the API
 * result. The season pills, the episode search box and the fetch result all feed the same episode
 * adapter and rebind the primary play button. Every play action goes through startPlayback, which
 * opens PlayerActivity. The currentSeason field is shared between these paths.
 */
package com.nexus.hd.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.button.MaterialButton;
import com.nexus.hd.AdManager;
import com.nexus.hd.R;
import com.nexus.hd.api.MovieBoxApi;
import com.nexus.hd.data.WatchlistManager;
import com.nexus.hd.model.EpisodeItem;
import com.nexus.hd.model.MediaItem;
import com.nexus.hd.ui.adapter.EpisodeAdapter;
import com.nexus.hd.ui.adapter.SeasonPillAdapter;
import com.startapp.sdk.ads.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DetailActivity extends AppCompatActivity {

    /**
     * Runs the detail request off the main thread; onDestroy shuts it down so it accepts no new
     * work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ImageView bannerImg;
    private TextView  titleText, ratingText, yearText, genreText, synopsisText;
    private MaterialButton primaryPlayBtn;
    private LinearLayout   seriesContainer;
    private RecyclerView   recyclerSeasonPills, recyclerEpisodes;
    private EditText       epSearchInput;
    private ImageButton    epSearchClear;
    private ProgressBar    loadingSpinner;
    private Banner         detailBanner;

    private MediaItem          item;
    private SeasonPillAdapter  seasonPillAdapter;
    private EpisodeAdapter     episodeAdapter;
    /**
     * Set by the season pill callback and by the fetch result; the play button listeners read it
     * when clicked, not when bound.
     */
    private int                currentSeason = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // The item must arrive as a Serializable MediaItem under "extra_item"; without it the
        // activity closes before any view code can touch a null item.
        item = (MediaItem) getIntent().getSerializableExtra("extra_item");
        if (item == null) { finish(); return; }

        // Order matters: setupAdapters needs the recycler views found here, and fetchDetails needs
        // both adapters to exist before its result arrives.
        initViews();
        setupAdapters();
        renderBasicInfo();
        fetchDetails();
    }

    private void initViews() {
        bannerImg          = findViewById(R.id.detail_banner_img);
        titleText          = findViewById(R.id.detail_title);
        ratingText         = findViewById(R.id.detail_rating);
        yearText           = findViewById(R.id.detail_year);
        genreText          = findViewById(R.id.detail_genre);
        synopsisText       = findViewById(R.id.detail_synopsis);
        primaryPlayBtn     = findViewById(R.id.detail_primary_play_btn);
        MaterialButton watchlistBtn = findViewById(R.id.detail_btn_watchlist);
        seriesContainer    = findViewById(R.id.detail_series_container);
        recyclerSeasonPills = findViewById(R.id.recycler_season_pills);
        recyclerEpisodes   = findViewById(R.id.recycler_episodes);
        epSearchInput      = findViewById(R.id.detail_ep_search_input);
        epSearchClear      = findViewById(R.id.detail_ep_search_clear);
        loadingSpinner     = findViewById(R.id.detail_loading_spinner);
        detailBanner       = findViewById(R.id.startapp_detail_banner);

        // Episode search listener
        if (epSearchInput != null) {
            epSearchInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trimming means "  3 " is handled as "3", and a box holding only spaces
                    // counts as empty, so the clear button stays hidden.
                    String q = s != null ? s.toString().trim() : "";
                    if (epSearchClear != null)
                        epSearchClear.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
                    // The watcher is registered before setupAdapters creates the adapter, so this
                    // check covers text changes in that window. filterEpisodes returns a row to
                    // scroll to, and a negative value means no row is scrolled to.
                    if (episodeAdapter != null) {
                        int matchIndex = episodeAdapter.filterEpisodes(q);
                        if (matchIndex >= 0 && recyclerEpisodes != null) {
                            recyclerEpisodes.scrollToPosition(matchIndex);
                        }
                    }
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        if (epSearchClear != null) {
            epSearchClear.setOnClickListener(v -> {
                // Clearing the text fires onTextChanged with an empty query, which hides this
                // button and refilters the list.
                if (epSearchInput != null) epSearchInput.setText("");
            });
        }

        if (detailBanner != null) {
            // The ad config may become ready after this screen has closed, so the banner is only
            // touched while the activity is still alive.
            AdManager.getInstance().runWhenConfigReady(() -> {
                if (!isDestroyed() && !isFinishing()) {
                    if (AdManager.getInstance().areAdsEnabled()) {
                        detailBanner.setVisibility(View.VISIBLE);
                        detailBanner.loadAd();
                    } else {
                        detailBanner.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Shows the current watchlist state before any click.
        updateWatchlistBtnState(watchlistBtn);
        watchlistBtn.setOnClickListener(v -> {
            // The list is read again after the toggle, so the toast and the label match the stored
            // state rather than an assumed flip.
            WatchlistManager.getInstance(this).toggleWatchlist(item);
            boolean inWatchlist = isInWatchlist();
            Toast.makeText(this, inWatchlist ? "Added to Watchlist" : "Removed from Watchlist", Toast.LENGTH_SHORT).show();
            updateWatchlistBtnState(watchlistBtn);
        });

        findViewById(R.id.detail_back_btn).setOnClickListener(v -> finish());
    }

    /**
     * Linear scan matching by id; each stored item's id must be non-null because equals is called
     * on it.
     */
    private boolean isInWatchlist() {
        for (MediaItem m : WatchlistManager.getInstance(this).getWatchlist()) {
            if (m.getId().equals(item.getId())) return true;
        }
        return false;
    }

    private void updateWatchlistBtnState(MaterialButton btn) {
        if (btn == null) return;
        boolean inWatchlist = isInWatchlist();
        btn.setText(inWatchlist ? "✓ In Library" : "+ Watchlist");
        btn.setTextColor(getResources().getColor(inWatchlist ? R.color.accent_cyan : R.color.text_primary));
    }

    private void setupAdapters() {
        // Season pills
        seasonPillAdapter = new SeasonPillAdapter(this, season -> {
            // The play label uses the first listed episode, or E1 if the season's list is null or
            // empty; for example, season 2 starting at episode 3 gives "Play S2 E3".
            currentSeason = season.season;
            int firstEp = 1;
            if (season.episodes != null && !season.episodes.isEmpty()) {
                firstEp = season.episodes.get(0).getNumber();
            }
            primaryPlayBtn.setText("▶  Play S" + currentSeason + " E" + firstEp);
            final int fEp = firstEp;
            // fEp is fixed when the pill is picked, while currentSeason is read from the field at
            // click time.
            primaryPlayBtn.setOnClickListener(v -> startPlayback(item, currentSeason, fEp));
            episodeAdapter.setEpisodes(season.episodes);
            // Reapplies any text already in the search box to the new season's list, so the filter
            // survives a season switch.
            if (epSearchInput != null && !epSearchInput.getText().toString().isEmpty())
                episodeAdapter.filterEpisodes(epSearchInput.getText().toString());
        });
        recyclerSeasonPills.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerSeasonPills.setAdapter(seasonPillAdapter);

        // Episode list
        episodeAdapter = new EpisodeAdapter(this, this::onEpisodeClick);
        if (item != null) episodeAdapter.setSubjectId(item.getId());
        recyclerEpisodes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerEpisodes.setAdapter(episodeAdapter);
    }

    private void renderBasicInfo() {
        titleText.setText(item.getTitle());
        ratingText.setText("★ " + item.getRating());
        yearText.setText(item.getYear());
        genreText.setText(item.getGenre());
        // getSynopsis must not be null here; an empty synopsis shows a placeholder until
        // fetchDetails replaces it.
        synopsisText.setText(item.getSynopsis().isEmpty() ? "Loading synopsis..." : item.getSynopsis());
        
        String backdropUrl = item.getBackdrop();
        // For TMDB image URLs the first size segment is swapped for w780; for example,
        // ".../t/p/original/x.jpg" becomes ".../t/p/w780/x.jpg". Other URLs load unchanged.
        if (backdropUrl != null && backdropUrl.contains("image.tmdb.org/t/p/")) {
            backdropUrl = backdropUrl.replaceFirst("/t/p/[^/]+", "/t/p/w780");
        }
        Glide.with(this).load(backdropUrl).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(bannerImg);

        // Show or hide series-specific panels before details are loaded
        boolean isMovie = item.getSubjectType() == 1 || !item.isSeries();
        // A first guess from the passed item. A movie plays with season and episode 0, and a
        // series starts at S1 E1 until the fetch supplies real seasons.
        if (isMovie) {
            seriesContainer.setVisibility(View.GONE);
            recyclerSeasonPills.setVisibility(View.GONE);
            recyclerEpisodes.setVisibility(View.GONE);
            primaryPlayBtn.setText("▶  Play Movie");
            primaryPlayBtn.setOnClickListener(v -> startPlayback(item, 0, 0));
        } else {
            seriesContainer.setVisibility(View.VISIBLE);
            recyclerSeasonPills.setVisibility(View.VISIBLE);
            recyclerEpisodes.setVisibility(View.VISIBLE);
            primaryPlayBtn.setText("▶  Play S1 E1");
            primaryPlayBtn.setOnClickListener(v -> startPlayback(item, 1, 1));
        }
    }

    private void fetchDetails() {
        // Hidden again on both the success path and the failure path.
        loadingSpinner.setVisibility(View.VISIBLE);

        executor.execute(() -> {
            try {
                // Blocking call on the executor thread; its result is applied on the main thread
                // below.
                MovieBoxApi.DetailData data = MovieBoxApi.getInstance().getDetail(item.getId());
                runOnUiThread(() -> {
                    loadingSpinner.setVisibility(View.GONE);
                    // With no data the spinner is hidden and the layout guessed by renderBasicInfo
                    // stays.
                    if (data == null || data.item == null) return;

                    // Copying these fields into item means later startPlayback calls send the
                    // API's detail path and subject type.
                    item.setSynopsis(data.item.getSynopsis());
                    item.setDetailPath(data.item.getDetailPath());
                    item.setSubjectType(data.item.getSubjectType());
                    synopsisText.setText(data.item.getSynopsis());

                    // The item counts as a movie if the API marks it type 1 or returns no seasons,
                    // even when the intent described it as a series.
                    boolean isMovieFromApi = (item.getSubjectType() == 1) ||
                                            (data.item.getSubjectType() == 1) ||
                                            (data.seasons == null || data.seasons.isEmpty());

                    if (isMovieFromApi) {
                        // Hide series panel for movies
                        item.setSubjectType(1);
                        data.item.setSubjectType(1);
                        if (data.seasons != null) data.seasons.clear();
                        seriesContainer.setVisibility(View.GONE);
                        recyclerSeasonPills.setVisibility(View.GONE);
                        recyclerEpisodes.setVisibility(View.GONE);
                        primaryPlayBtn.setText("▶  Play Movie");
                        primaryPlayBtn.setOnClickListener(v -> startPlayback(item, 0, 0));
                    } else {
                        // Show series panels and fill
                        // Fill gaps in episode numbering with placeholder episodes
                        for (MovieBoxApi.SeasonEpisodes se : data.seasons) {
                            // Finds the highest episode number listed for this season.
                            int highestInSe = 0;
                            for (EpisodeItem ep : se.episodes) {
                                if (ep.getEpisode() > highestInSe) {
                                    highestInSe = ep.getEpisode();
                                }
                            }
                            // Padding runs only when numbers are missing. For example, episodes 1,
                            // 2 and 5 give a highest of 5, which is greater than the size of 3, so
                            // the list becomes 1, 2, placeholder 3, placeholder 4, 5. Each
                            // placeholder is titled "Episode N" and uses the item's cover and
                            // "45m". Where two episodes share a number, the map keeps the later
                            // one.
                            if (highestInSe > se.episodes.size()) {
                                // Create a full padded episode list from 1 to highestInSe
                                Map<Integer, EpisodeItem> epMap = new HashMap<>();
                                for (EpisodeItem ep : se.episodes) {
                                    epMap.put(ep.getEpisode(), ep);
                                }
                                List<EpisodeItem> fullEps = new ArrayList<>();
                                for (int e = 1; e <= highestInSe; e++) {
                                    if (epMap.containsKey(e)) {
                                        fullEps.add(epMap.get(e));
                                    } else {
                                        fullEps.add(new EpisodeItem(se.season, e, "Episode " + e, item.getCover(), "45m"));
                                    }
                                }
                                // The list is replaced in place, so the season objects handed to
                                // the pill adapter hold the padded lists.
                                se.episodes.clear();
                                se.episodes.addAll(fullEps);
                            }
                        }

                        seriesContainer.setVisibility(View.VISIBLE);
                        recyclerSeasonPills.setVisibility(View.VISIBLE);
                        recyclerEpisodes.setVisibility(View.VISIBLE);
                        seasonPillAdapter.setSeasons(data.seasons);
                        // The else branch only runs when seasons is non-empty, so index 0 exists;
                        // the first season sets the initial play target.
                        currentSeason = data.seasons.get(0).season;
                        // A first season with no episodes defaults the label to E1.
                        int firstEp = data.seasons.get(0).episodes.isEmpty() ? 1
                                : data.seasons.get(0).episodes.get(0).getNumber();
                        primaryPlayBtn.setText("▶  Play S" + currentSeason + " E" + firstEp);
                        primaryPlayBtn.setOnClickListener(v -> startPlayback(item, currentSeason, firstEp));
                        // Sets the subject id again for the season data now being loaded.
                        episodeAdapter.setSubjectId(item.getId());
                        episodeAdapter.setEpisodes(data.seasons.get(0).episodes);
                    }
                });
            } catch (Exception e) {
                // Any exception from the request leaves the guessed layout in place and shows only
                // a fallback synopsis.
                runOnUiThread(() -> {
                    loadingSpinner.setVisibility(View.GONE);
                    synopsisText.setText("Synopsis temporarily unavailable.");
                });
            }
        });
    }

    private void onEpisodeClick(EpisodeItem ep) {
        // Passes the episode's own season and episode numbers; startPlayback still zeroes them if
        // the item is a movie.
        startPlayback(item, ep.getSeason(), ep.getEpisode());
    }

    private void startPlayback(MediaItem item, int season, int episode) {
        // Uses the same movie test as renderBasicInfo; once fetchDetails forces type 1, this is
        // true.
        boolean isMovie = item.getSubjectType() == 1 || !item.isSeries();
        int finalSeason = isMovie ? 0 : season;
        int finalEpisode = isMovie ? 0 : episode;

        Intent intent = new Intent(this, PlayerActivity.class);
        // The detail path is whatever item holds at click time, which fetchDetails updates once it
        // completes.
        intent.putExtra("extra_item", item);
        intent.putExtra("extra_subject_id", item.getId());
        intent.putExtra("extra_season", finalSeason);
        intent.putExtra("extra_episode", finalEpisode);
        intent.putExtra("extra_detail_path", item.getDetailPath());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (episodeAdapter != null) {
            // Rebinds every episode row when the screen returns, for example from PlayerActivity,
            // so state the adapter reads at bind time is read again.
            episodeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a running request finish but accepts no new tasks.
        executor.shutdown();
    }
}
