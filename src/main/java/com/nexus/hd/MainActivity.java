/*
 * Hosts the app's main screen, which has three tabs: a home feed, a catalog search and a watchlist
 * library, chosen from a bottom dock by showing one container and hiding the others. Network
 * fetches run on a shared cached thread pool, and their results are posted back with
 * runOnUiThread. A main-looper handler debounces typing so a search starts only after a pause.
 * onCreate binds views first, then adapters, dock and search, and loads the feed last. Card taps
 * send intents with the item's extras to the detail, player or category screens, and onResume
 * refreshes the saved watch history.
 */
package com.nexus.hd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.button.MaterialButton;
import com.nexus.hd.api.MovieBoxApi;
import com.nexus.hd.data.WatchlistManager;
import com.nexus.hd.model.MediaItem;
import com.nexus.hd.ui.CategoryActivity;
import com.nexus.hd.ui.DetailActivity;
import com.nexus.hd.ui.PlayerActivity;
import com.nexus.hd.ui.adapter.GridMediaAdapter;
import com.nexus.hd.ui.adapter.MediaCardAdapter;
import com.nexus.hd.ui.adapter.Top10Adapter;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared by the feed load and every search. A cached pool starts threads as needed, so
     * overlapping searches can run at the same time and their answers can come back in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so a debounced search posted here runs on the UI thread and
     * executeSearch may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Tab ids are compared in switchTab, onResume and onBackPressed; they only need to be
     * distinct.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_SEARCH = 1;
    private static final int TAB_LIBRARY = 2;

    /**
     * Starts on home; onResume reads it to decide whether the library needs a reload, and back
     * handling reads it to decide whether to leave.
     */
    private int activeTab = TAB_HOME;

    private NestedScrollView containerHome;
    private LinearLayout containerSearch, containerLibrary;

    private ImageView heroBackdropImg;
    private TextView heroTitle, heroYear, heroGenre;
    private MaterialButton heroPlayBtn, heroDetailsBtn;

    private LinearLayout sectionContinueWatching;
    private RecyclerView recyclerContinueWatching, recyclerTop10, recyclerTrending, recyclerPopularSeries, recyclerPopularMovies, recyclerAnime, recyclerAction, recyclerComedy;

    private MediaCardAdapter continueWatchingAdapter, trendingAdapter, popularSeriesAdapter, popularMoviesAdapter, animeAdapter, actionAdapter, comedyAdapter;
    private Top10Adapter top10Adapter;

    // Search
    private EditText searchInput;
    private ImageButton searchBtnClear;
    private ProgressBar searchLoadingSpinner;
    private TextView searchEmptyMessage;
    private RecyclerView recyclerSearchResults;
    private GridMediaAdapter searchAdapter;
    /**
     * The pending search, if any. It is replaced on each qualifying keystroke, and the previous
     * one is removed from the handler first.
     */
    private Runnable searchDebounceRunnable;

    // Library
    private TextView libraryEmptyMessage;
    private RecyclerView recyclerLibraryResults;
    private GridMediaAdapter libraryAdapter;

    // Docks
    private TextView dockHomeText, dockSearchText, dockWatchlistText;

    /**
     * Stays null until home data with at least one hero item arrives; until then both hero buttons
     * do nothing.
     */
    private MediaItem activeHeroItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The ad singleton is initialised with this activity before any view is bound.
        AdManager.getInstance().init(this);

        initViews();
        setupAdapters();
        setupDock();
        setupSearch();
        loadFeed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadContinueWatching();
        if (activeTab == TAB_LIBRARY) {
            loadLibrary();
        }
    }

    /**
     * The "See all" buttons are null-checked, so a layout without them still inflates; the hero
     * buttons and other views are used without checks.
     */
    private void initViews() {
        containerHome = findViewById(R.id.container_home);
        containerSearch = findViewById(R.id.container_search);
        containerLibrary = findViewById(R.id.container_library);

        heroBackdropImg = findViewById(R.id.hero_backdrop_img);
        heroTitle = findViewById(R.id.hero_title);
        heroYear = findViewById(R.id.hero_year);
        heroGenre = findViewById(R.id.hero_genre);
        heroPlayBtn = findViewById(R.id.hero_play_btn);
        heroDetailsBtn = findViewById(R.id.hero_details_btn);

        sectionContinueWatching = findViewById(R.id.section_continue_watching);
        recyclerContinueWatching = findViewById(R.id.recycler_continue_watching);
        recyclerTop10 = findViewById(R.id.recycler_top10);
        recyclerTrending = findViewById(R.id.recycler_trending);
        recyclerPopularSeries = findViewById(R.id.recycler_popular_series);
        recyclerPopularMovies = findViewById(R.id.recycler_popular_movies);
        recyclerAnime = findViewById(R.id.recycler_anime);
        recyclerAction = findViewById(R.id.recycler_action);
        recyclerComedy = findViewById(R.id.recycler_comedy);

        View btnSeeAllTrending = findViewById(R.id.btn_see_all_trending);
        // Each button passes a display title and a keyword to the category screen; trending and
        // popular movies both use the keyword "Movie".
        if (btnSeeAllTrending != null) btnSeeAllTrending.setOnClickListener(v -> openCategory("Trending Movies", "Movie"));

        View btnSeeAllSeries = findViewById(R.id.btn_see_all_series);
        if (btnSeeAllSeries != null) btnSeeAllSeries.setOnClickListener(v -> openCategory("Popular Series", "Series"));

        View btnSeeAllMovies = findViewById(R.id.btn_see_all_movies);
        if (btnSeeAllMovies != null) btnSeeAllMovies.setOnClickListener(v -> openCategory("Popular Movies", "Movie"));

        View btnSeeAllAnime = findViewById(R.id.btn_see_all_anime);
        if (btnSeeAllAnime != null) btnSeeAllAnime.setOnClickListener(v -> openCategory("Anime", "Anime"));

        View btnSeeAllAction = findViewById(R.id.btn_see_all_action);
        if (btnSeeAllAction != null) btnSeeAllAction.setOnClickListener(v -> openCategory("Action & Adventure", "Action"));

        View btnSeeAllComedy = findViewById(R.id.btn_see_all_comedy);
        if (btnSeeAllComedy != null) btnSeeAllComedy.setOnClickListener(v -> openCategory("Comedy", "Comedy"));

        searchInput = findViewById(R.id.search_input);
        searchBtnClear = findViewById(R.id.search_btn_clear);
        searchLoadingSpinner = findViewById(R.id.search_loading_spinner);
        searchEmptyMessage = findViewById(R.id.search_empty_message);
        recyclerSearchResults = findViewById(R.id.recycler_search_results);

        libraryEmptyMessage = findViewById(R.id.library_empty_message);
        recyclerLibraryResults = findViewById(R.id.recycler_library_results);

        dockHomeText = findViewById(R.id.dock_home_text);
        dockSearchText = findViewById(R.id.dock_search_text);
        dockWatchlistText = findViewById(R.id.dock_watchlist_text);

        // A series starts at season 1, episode 1; a movie passes 0 for both.
        heroPlayBtn.setOnClickListener(v -> {
            if (activeHeroItem != null) {
                launchPlay(activeHeroItem, activeHeroItem.isSeries() ? 1 : 0, activeHeroItem.isSeries() ? 1 : 0);
            }
        });

        heroDetailsBtn.setOnClickListener(v -> {
            if (activeHeroItem != null) {
                openDetail(activeHeroItem);
            }
        });
    }

    /**
     * Continue-watching cards resume playback, while every other card opens the detail screen. The
     * home rows scroll sideways; search and library use three-column grids.
     */
    private void setupAdapters() {
        continueWatchingAdapter = new MediaCardAdapter(this, this::resumeContinueWatching);
        recyclerContinueWatching.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerContinueWatching.setAdapter(continueWatchingAdapter);

        top10Adapter = new Top10Adapter(this, this::openDetail);
        recyclerTop10.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerTop10.setAdapter(top10Adapter);

        trendingAdapter = new MediaCardAdapter(this, this::openDetail);
        recyclerTrending.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerTrending.setAdapter(trendingAdapter);

        popularSeriesAdapter = new MediaCardAdapter(this, this::openDetail);
        recyclerPopularSeries.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerPopularSeries.setAdapter(popularSeriesAdapter);

        popularMoviesAdapter = new MediaCardAdapter(this, this::openDetail);
        recyclerPopularMovies.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerPopularMovies.setAdapter(popularMoviesAdapter);

        animeAdapter = new MediaCardAdapter(this, this::openDetail);
        recyclerAnime.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerAnime.setAdapter(animeAdapter);

        actionAdapter = new MediaCardAdapter(this, this::openDetail);
        recyclerAction.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerAction.setAdapter(actionAdapter);

        comedyAdapter = new MediaCardAdapter(this, this::openDetail);
        recyclerComedy.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerComedy.setAdapter(comedyAdapter);

        searchAdapter = new GridMediaAdapter(this, this::openDetail);
        recyclerSearchResults.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerSearchResults.setAdapter(searchAdapter);

        libraryAdapter = new GridMediaAdapter(this, this::openDetail);
        recyclerLibraryResults.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerLibraryResults.setAdapter(libraryAdapter);
    }

    private void setupDock() {
        findViewById(R.id.dock_tab_home).setOnClickListener(v -> switchTab(TAB_HOME));
        findViewById(R.id.dock_tab_search).setOnClickListener(v -> switchTab(TAB_SEARCH));
        findViewById(R.id.dock_tab_watchlist).setOnClickListener(v -> switchTab(TAB_LIBRARY));
    }

    /**
     * Records the tab, hides the keyboard, shows only the chosen container, tints the dock labels,
     * then runs one action for that tab.
     */
    private void switchTab(int tabIndex) {
        activeTab = tabIndex;
        
        // Hide keyboard on every tab switch
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // Toggle container visibility
        containerHome.setVisibility(tabIndex == TAB_HOME ? View.VISIBLE : View.GONE);
        containerSearch.setVisibility(tabIndex == TAB_SEARCH ? View.VISIBLE : View.GONE);
        containerLibrary.setVisibility(tabIndex == TAB_LIBRARY ? View.VISIBLE : View.GONE);

        // Tint colors
        int colorCyan = getResources().getColor(R.color.accent_cyan);
        int colorMuted = getResources().getColor(R.color.text_muted);

        dockHomeText.setTextColor(tabIndex == TAB_HOME ? colorCyan : colorMuted);
        dockSearchText.setTextColor(tabIndex == TAB_SEARCH ? colorCyan : colorMuted);
        dockWatchlistText.setTextColor(tabIndex == TAB_LIBRARY ? colorCyan : colorMuted);

        // Home scrolls back to the top, search moves focus to the input box, and the library
        // rereads the watchlist so that bookmarks added on other screens appear.
        if (tabIndex == TAB_HOME) {
            containerHome.smoothScrollTo(0, 0);
        } else if (tabIndex == TAB_SEARCH) {
            searchInput.requestFocus();
        } else if (tabIndex == TAB_LIBRARY) {
            loadLibrary();
        }
    }

    private void setupSearch() {
        // setText("") also fires onTextChanged with an empty query, which removes any pending
        // search; the steps below reset the same views explicitly.
        searchBtnClear.setOnClickListener(v -> {
            searchInput.setText("");
            searchAdapter.clear();
            recyclerSearchResults.setVisibility(View.GONE);
            searchEmptyMessage.setVisibility(View.VISIBLE);
            searchEmptyMessage.setText("Type 2+ characters to search the global catalog.");
            searchBtnClear.setVisibility(View.GONE);
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is trimmed, so "  a " becomes "a", which at length 1 stays under the
                // two-character threshold.
                String q = s.toString().trim();
                searchBtnClear.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);

                // Only the last keystroke in a burst triggers a search. Typing "dun" quickly posts
                // a search for "du", and the "n" removes it and posts "dun" instead; after 350 ms
                // with no typing, one search for "dun" runs.
                if (searchDebounceRunnable != null) {
                    handler.removeCallbacks(searchDebounceRunnable);
                }

                // A short query clears the results at once. A search already running for the
                // longer text is later dropped by the query check in executeSearch, because the
                // box no longer holds that query.
                if (q.length() < 2) {
                    searchAdapter.clear();
                    recyclerSearchResults.setVisibility(View.GONE);
                    searchLoadingSpinner.setVisibility(View.GONE);
                    searchEmptyMessage.setVisibility(View.VISIBLE);
                    searchEmptyMessage.setText("Type 2+ characters to search the global catalog.");
                    return;
                }

                // q is captured by the lambda, so the runnable searches exactly the text that
                // scheduled it.
                searchDebounceRunnable = () -> executeSearch(q);
                handler.postDelayed(searchDebounceRunnable, 350);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // A search is started immediately on the keyboard's search action or on Enter. Any pending
        // debounced search is removed so the same query does not run twice, and the keyboard is
        // hidden.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // event is null for plain keyboard actions, so the key code is read only when an event
            // exists.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String q = searchInput.getText().toString().trim();
                if (q.length() >= 2) {
                    if (searchDebounceRunnable != null) {
                        handler.removeCallbacks(searchDebounceRunnable);
                    }
                    executeSearch(q);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    }
                }
                // The action is consumed even when the query is too short, so nothing further
                // happens; all other actions return false and get default handling.
                return true;
            }
            return false;
        });
    }

    /**
     * Shows the spinner and hides the message at once, then runs the blocking search call on the
     * pool. Every call is its own pool task.
     */
    private void executeSearch(String query) {
        searchLoadingSpinner.setVisibility(View.VISIBLE);
        searchEmptyMessage.setVisibility(View.GONE);

        executor.execute(() -> {
            try {
                List<MediaItem> results = MovieBoxApi.getInstance().search(query);
                // Results are applied on the UI thread because adapters and views may only be
                // touched there, and only while the box still holds this query: an answer that
                // comes after the query was edited or cleared is dropped.
                runOnUiThread(() -> {
                    if (!query.equals(searchInput.getText().toString().trim())) return;
                    searchLoadingSpinner.setVisibility(View.GONE);
                    // An empty result hides the grid and shows a no-match message that quotes the
                    // query.
                    if (results.isEmpty()) {
                        searchAdapter.clear();
                        recyclerSearchResults.setVisibility(View.GONE);
                        searchEmptyMessage.setVisibility(View.VISIBLE);
                        searchEmptyMessage.setText("No titles found matching \"" + query + "\"");
                    } else {
                        searchEmptyMessage.setVisibility(View.GONE);
                        recyclerSearchResults.setVisibility(View.VISIBLE);
                        searchAdapter.setItems(results);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // The failure path makes the same check, so an error from an outdated query
                    // cannot hide the spinner or replace the message for a newer one.
                    if (!query.equals(searchInput.getText().toString().trim())) return;
                    searchLoadingSpinner.setVisibility(View.GONE);
                    searchEmptyMessage.setVisibility(View.VISIBLE);
                    searchEmptyMessage.setText("Search temporarily unavailable. Check connection.");
                });
            }
        });
    }

    /**
     * Reads the watchlist on the UI thread. An empty list hides the grid and shows a hint;
     * otherwise the grid's items are replaced with the current list.
     */
    private void loadLibrary() {
        List<MediaItem> watchlist = WatchlistManager.getInstance(this).getWatchlist();
        if (watchlist.isEmpty()) {
            recyclerLibraryResults.setVisibility(View.GONE);
            libraryEmptyMessage.setVisibility(View.VISIBLE);
            libraryEmptyMessage.setText("Your Watchlist is empty.\nBookmark titles to watch later.");
        } else {
            libraryEmptyMessage.setVisibility(View.GONE);
            recyclerLibraryResults.setVisibility(View.VISIBLE);
            libraryAdapter.setItems(watchlist);
        }
    }

    /**
     * A single pool task makes four fetches in turn: home data, anime, action and comedy. Each
     * fetch has its own try block, so one failure does not stop the next. Only a home failure
     * shows a toast; the others fail silently and leave their rows as they were.
     */
    private void loadFeed() {
        executor.execute(() -> {
            try {
                MovieBoxApi.HomeData data = MovieBoxApi.getInstance().getHome();
                runOnUiThread(() -> renderHomeData(data));
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Connecting to streaming network...", Toast.LENGTH_SHORT).show());
            }

            try {
                // A null or empty answer leaves the row unchanged, so a row is never wiped by an
                // empty fetch.
                List<MediaItem> anime = MovieBoxApi.getInstance().getShonenIsekaiAnime(1, 15);
                runOnUiThread(() -> {
                    if (anime != null && !anime.isEmpty()) animeAdapter.setItems(anime);
                });
            } catch (Exception ignored) {}

            try {
                // The action and comedy rows come from the general search call with the genre word
                // as the query and the arguments 1 and 20.
                List<MediaItem> action = MovieBoxApi.getInstance().search("Action", 1, 20);
                runOnUiThread(() -> {
                    if (action != null && !action.isEmpty()) actionAdapter.setItems(action);
                });
            } catch (Exception ignored) {}

            try {
                List<MediaItem> comedy = MovieBoxApi.getInstance().search("Comedy", 1, 20);
                runOnUiThread(() -> {
                    if (comedy != null && !comedy.isEmpty()) comedyAdapter.setItems(comedy);
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * The first hero item fills the banner and becomes the target of the hero buttons, and the
     * whole hero list also feeds the top-10 row. Each list that is empty leaves its adapter
     * unchanged.
     */
    private void renderHomeData(MovieBoxApi.HomeData data) {
        if (!data.heroItems.isEmpty()) {
            activeHeroItem = data.heroItems.get(0);
            heroTitle.setText(activeHeroItem.getTitle());
            heroYear.setText(activeHeroItem.getYear());
            heroGenre.setText(activeHeroItem.getGenre());

            String backdropUrl = activeHeroItem.getBackdrop();
            // Only backdrop URLs that contain the "/t/p/" size path are rewritten, and only their
            // first size segment is swapped. For example, ".../t/p/original/x.jpg" becomes
            // ".../t/p/w780/x.jpg"; other URLs load as they are.
            if (backdropUrl != null && backdropUrl.contains("image.tmdb.org/t/p/")) {
                backdropUrl = backdropUrl.replaceFirst("/t/p/[^/]+", "/t/p/w780");
            }

            // Center-cropped to fill the banner. DiskCacheStrategy.ALL keeps both the downloaded
            // image and the transformed result on disk.
            Glide.with(this)
                .load(backdropUrl)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(heroBackdropImg);

            top10Adapter.setItems(data.heroItems);
        }

        if (!data.trending.isEmpty()) trendingAdapter.setItems(data.trending);
        if (!data.popularMovies.isEmpty()) popularMoviesAdapter.setItems(data.popularMovies);
        if (!data.popularSeries.isEmpty()) popularSeriesAdapter.setItems(data.popularSeries);
    }

    /**
     * Reads the saved history on the UI thread and hides the whole section, header included, when
     * it is empty.
     */
    private void loadContinueWatching() {
        List<MediaItem> hist = WatchlistManager.getInstance(this).getHistory();
        if (hist.isEmpty()) {
            sectionContinueWatching.setVisibility(View.GONE);
        } else {
            sectionContinueWatching.setVisibility(View.VISIBLE);
            continueWatchingAdapter.setItems(hist);
        }
    }

    /**
     * The item is sent whole, and its id and detail path are also sent as separate extras.
     */
    private void openDetail(MediaItem item) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("extra_item", item);
        intent.putExtra("extra_subject_id", item.getId());
        intent.putExtra("extra_detail_path", item.getDetailPath());
        startActivity(intent);
    }

    /**
     * Null items are ignored. The saved season and episode are used when they are positive;
     * otherwise a series falls back to 1 and a movie to 0. A series with saved season 0 and
     * episode 4 therefore opens season 1, episode 4.
     */
    private void resumeContinueWatching(MediaItem item) {
        if (item == null) return;

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("extra_item", item);
        intent.putExtra("extra_subject_id", item.getId());
        intent.putExtra("extra_season", item.getLastSeason() > 0 ? item.getLastSeason() : (item.isSeries() ? 1 : 0));
        intent.putExtra("extra_episode", item.getLastEpisode() > 0 ? item.getLastEpisode() : (item.isSeries() ? 1 : 0));
        intent.putExtra("extra_detail_path", item.getDetailPath());
        // The saved progress in milliseconds is passed so the player can start from where viewing
        // stopped.
        intent.putExtra("EXTRA_START_POSITION_MS", item.getProgressMs());
        startActivity(intent);
    }

    /**
     * Passes the header text and the keyword that the category screen receives.
     */
    private void openCategory(String title, String keyword) {
        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra("extra_category_title", title);
        intent.putExtra("extra_category_keyword", keyword);
        startActivity(intent);
    }

    /**
     * Carries the same extras as a resume except the start position, so playback begins at the
     * start of the given episode.
     */
    private void launchPlay(MediaItem item, int season, int episode) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("extra_item", item);
        intent.putExtra("extra_subject_id", item.getId());
        intent.putExtra("extra_season", season);
        intent.putExtra("extra_episode", episode);
        intent.putExtra("extra_detail_path", item.getDetailPath());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending debounced search is dropped, and the pool's threads end once their tasks do.
        handler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    @Override
    public void onBackPressed() {
        if (activeTab != TAB_HOME) {
            switchTab(TAB_HOME);
            return;
        }
        super.onBackPressed();
    }
}
