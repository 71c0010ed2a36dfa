/*
 * Shows one category as a paged grid. onCreate reads the keyword and title extras and wires up the
 * grid. loadNextPage runs search on a single background thread and posts each page back to the UI
 * thread, where it is appended to loadedItems and the whole list is handed to the adapter. The
 * isLoading and reachedEnd flags stop overlapping or needless requests, and the scroll listener
 * asks for the next page. Tapping a card opens DetailActivity with that item.
 */
package com.nexus.hd.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nexus.hd.R;
import com.nexus.hd.api.MovieBoxApi;
import com.nexus.hd.model.MediaItem;
import com.nexus.hd.ui.adapter.GridMediaAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "See All" screen: pages through the catalog search for the category's keyword into a
 * three-column grid, loading the next page when the grid is scrolled to its end.
 */
public class CategoryActivity extends AppCompatActivity {

    /**
     * Serves both as the page size sent to the service and as the test for the last page: a page
     * of fewer than 12 items ends paging.
     */
    private static final int PAGE_SIZE = 12;

    /**
     * One thread runs page loads one at a time, in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The full list across all pages. After each page it is handed to the adapter, which copies it
     * into its own list.
     */
    private final List<MediaItem> loadedItems = new ArrayList<>();

    private ProgressBar loadingSpinner, footerSpinner;
    private TextView emptyMessage;
    private RecyclerView recyclerItems;
    private GridMediaAdapter adapter;

    private String keyword;
    /**
     * 1-based number of the next page to request. It advances only after a successful page, so a
     * failed page is asked for again on the next trigger.
     */
    private int nextPage = 1;
    private boolean isLoading = false;
    private boolean reachedEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        keyword = getIntent().getStringExtra("extra_category_keyword");
        ((TextView) findViewById(R.id.category_title)).setText(getIntent().getStringExtra("extra_category_title"));
        findViewById(R.id.category_btn_back).setOnClickListener(v -> finish());

        loadingSpinner = findViewById(R.id.category_loading_spinner);
        footerSpinner = findViewById(R.id.category_footer_spinner);
        emptyMessage = findViewById(R.id.category_empty_message);
        recyclerItems = findViewById(R.id.recycler_category_items);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        adapter = new GridMediaAdapter(this, this::openDetail);
        recyclerItems.setLayoutManager(layoutManager);
        recyclerItems.setAdapter(adapter);
        // Also called after each layout, so a page that does not fill the screen loads the next.
        recyclerItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // True once the last card is visible, for example position 11 with 12 items. With
                // an empty adapter the position is -1, and -1 >= -1 also holds.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadNextPage();
                }
            }
        });

        loadNextPage();
    }

    private void loadNextPage() {
        // Stops repeated scroll callbacks from starting a second request while one is in flight,
        // and stops all requests after the last page.
        if (isLoading || reachedEnd) return;
        isLoading = true;
        // Captured so the background and UI lambdas work with the page that was requested.
        final int page = nextPage;
        // The first page shows the centre spinner, later pages the footer spinner.
        (page == 1 ? loadingSpinner : footerSpinner).setVisibility(View.VISIBLE);

        executor.execute(() -> {
            try {
                List<MediaItem> items = MovieBoxApi.getInstance().search(keyword, page, PAGE_SIZE);
                runOnUiThread(() -> {
                    loadingSpinner.setVisibility(View.GONE);
                    footerSpinner.setVisibility(View.GONE);
                    // A short page is the last one.
                    reachedEnd = items.size() < PAGE_SIZE;
                    nextPage = page + 1;
                    loadedItems.addAll(items);
                    adapter.setItems(loadedItems);
                    showEmptyMessageIfNothing();
                    // Written only on the UI thread, the same thread that reads it in
                    // loadNextPage.
                    isLoading = false;
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loadingSpinner.setVisibility(View.GONE);
                    footerSpinner.setVisibility(View.GONE);
                    showEmptyMessageIfNothing();
                    isLoading = false;
                });
            }
        });
    }

    /**
     * Acts only while no page has brought any items; once items exist it leaves the views alone.
     */
    private void showEmptyMessageIfNothing() {
        if (loadedItems.isEmpty()) {
            recyclerItems.setVisibility(View.GONE);
            emptyMessage.setVisibility(View.VISIBLE);
            emptyMessage.setText("No titles found in this category.");
        }
    }

    /**
     * Passes the whole item plus its id and detail path as separate extras.
     */
    private void openDetail(MediaItem item) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("extra_item", item);
        intent.putExtra("extra_subject_id", item.getId());
        intent.putExtra("extra_detail_path", item.getDetailPath());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a page load already running finish but accepts no new tasks.
        executor.shutdown();
    }
}
