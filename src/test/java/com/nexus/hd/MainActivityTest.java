/*
 * Drives the home screen through Robolectric against the test server set up by AppTestBase,
 * checking the hero banner, each content row, the search and watchlist tabs, the dock and the
 * continue-watching row. Most tests start from startHome, which waits until the last row has
 * filled, so later asserts never race the loaders. Background answers come back through the main
 * looper. Tests that need them idle that looper or wait on the helper until the expected view
 * state appears. Two tests change the system property nexus.api.url mid-run to make later requests
 * fail.
 */
package com.nexus.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nexus.hd.data.WatchlistManager;
import com.nexus.hd.model.MediaItem;
import com.nexus.hd.ui.DetailActivity;
import com.nexus.hd.ui.PlayerActivity;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * Builds the activity through its full create, start and resume path and returns it only once
     * the home rows have loaded.
     */
    private static MainActivity startHome() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Comedy row is the signal that loading has finished. Tests that read any other row
        // rely on it having filled by then.
        waitFor(() -> count(a, R.id.recycler_comedy) > 0);
        return a;
    }

    @Test
    public void homeFeedFillsHeroTop10AndEveryRow() {
        MainActivity a = startHome();
        // The year and genre lines belong to the same hero title; genres are joined with a comma
        // and a space.
        assertEquals("The Long Watch", text(a, R.id.hero_title));
        assertEquals("2024", text(a, R.id.hero_year));
        assertEquals("Drama, Action", text(a, R.id.hero_genre));
        // The stub ranks 12 titles; the row keeps 10, ranked from 1.
        assertEquals(10, count(a, R.id.recycler_top10));
        // Ranks are numbered from 1, so position 0 shows "1", not "0".
        assertEquals("1", ((TextView) cell(a, R.id.recycler_top10, 0).findViewById(R.id.top10_rank_num)).getText());
        assertEquals(12, count(a, R.id.recycler_trending));
        assertEquals(6, count(a, R.id.recycler_popular_series));
        assertEquals(12, count(a, R.id.recycler_popular_movies));
        assertEquals(2, count(a, R.id.recycler_anime));
        assertEquals(15, count(a, R.id.recycler_action));
        assertEquals(5, count(a, R.id.recycler_comedy));
    }

    @Test
    public void failedHomeCallToastsAndTheOtherRowsStillLoad() throws Exception {
        // Only the home request is made to fail here, so the hero and top-10 data are lost while
        // the per-genre requests still succeed.
        System.setProperty("nexus.api.url", failing("/api/home", 500, ""));
        MainActivity a = startHome();
        assertEquals("Connecting to streaming network...", ShadowToast.getTextOfLatestToast());
        // The top-10 row stays empty because its data comes from the failed home call. Anime and
        // Action filling proves that each row loads on its own and one failure doesn't stop the
        // rest.
        assertEquals(0, count(a, R.id.recycler_top10));
        assertEquals(2, count(a, R.id.recycler_anime));
        assertEquals(15, count(a, R.id.recycler_action));
    }

    @Test
    public void heroPlayOpensTheSeriesAtS1E1AndDetailsOpensTheDetailScreen() {
        MainActivity a = startHome();
        // The -1 defaults in the reads below make a missing extra fail the assert instead of
        // passing as 0.
        a.findViewById(R.id.hero_play_btn).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("s201", play.getStringExtra("extra_subject_id"));
        assertEquals(1, play.getIntExtra("extra_season", -1));
        assertEquals(1, play.getIntExtra("extra_episode", -1));

        a.findViewById(R.id.hero_details_btn).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("The Long Watch", ((MediaItem) detail.getSerializableExtra("extra_item")).getTitle());
    }

    @Test
    public void searchTabDebouncesRunsImeSearchAtOnceAndReportsNoResultAndFailure() throws Exception {
        MainActivity a = startHome();
        a.findViewById(R.id.dock_tab_search).performClick();
        EditText input = a.findViewById(R.id.search_input);
        TextView message = a.findViewById(R.id.search_empty_message);
        RecyclerView results = a.findViewById(R.id.recycler_search_results);

        // Two edits in quick succession show that only the last one is searched, because each
        // keystroke restarts the debounce.
        input.setText("ho");
        input.setText("horizon");
        // At 349 ms after the last edit the debounce has not fired, so the spinner is still
        // hidden. The next 1 ms reaches 350 ms and the search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(349));
        assertEquals(View.GONE, ((ProgressBar) a.findViewById(R.id.search_loading_spinner)).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        waitFor(() -> count(a, R.id.recycler_search_results) == 1);
        assertEquals(View.VISIBLE, results.getVisibility());
        // Results are laid out as a grid three columns wide.
        assertEquals(3, ((GridLayoutManager) results.getLayoutManager()).getSpanCount());

        input.setText("zzqx");
        // The keyboard's search action skips the debounce and queries at once.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> message.getText().toString().equals("No titles found matching \"zzqx\""));
        // With no matches the results grid is hidden and the message quotes the query back.
        assertEquals(View.GONE, results.getVisibility());

        // A single character is below the two-character minimum, so the prompt is shown at once,
        // without any request.
        input.setText("z");
        assertEquals("Type 2+ characters to search the global catalog.", message.getText().toString());

        // Port 1 on the loopback address has no server, so the next request fails to connect and
        // the failure message appears.
        System.setProperty("nexus.api.url", "http://127.0.0.1:1");
        input.setText("horizon");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> message.getText().toString().equals("Search temporarily unavailable. Check connection."));

        a.findViewById(R.id.search_btn_clear).performClick();
        assertEquals("", input.getText().toString());
        assertEquals("Type 2+ characters to search the global catalog.", message.getText().toString());
        // The clear button hides itself once the box is empty.
        assertEquals(View.GONE, a.findViewById(R.id.search_btn_clear).getVisibility());
    }

    @Test
    public void aSearchAnsweredAfterTheBoxWasClearedLeavesThePrompt() throws Exception {
        MainActivity a = startHome();
        a.findViewById(R.id.dock_tab_search).performClick();
        EditText input = a.findViewById(R.id.search_input);
        // The activity's executor is read by reflection so the test can tell when the background
        // search task has finished.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) getField(a, "executor");
        // Earlier tasks, such as the home loads, must be done first, or they could bump the
        // completed count and end the spin below too early.
        waitFor(() -> pool.getActiveCount() == 0);
        long done = pool.getCompletedTaskCount();

        input.setText("horizon");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The answer is queued for the main thread, but not yet applied, when the box is cleared.
        while (pool.getCompletedTaskCount() == done) Thread.sleep(10);
        // The test expects the late answer to be dropped once the query it belongs to is gone.
        input.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(a, R.id.recycler_search_results));
        assertEquals(View.GONE, a.findViewById(R.id.recycler_search_results).getVisibility());
        assertEquals("Type 2+ characters to search the global catalog.", text(a, R.id.search_empty_message));
    }

    @Test
    public void watchlistTabShowsTheHintThenBookmarksRereadOnResume() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.findViewById(R.id.dock_tab_watchlist).performClick();
        // The watchlist tab shows this hint while nothing is bookmarked.
        assertEquals("Your Watchlist is empty.\nBookmark titles to watch later.", text(a, R.id.library_empty_message));

        // The bookmark is added behind the activity's back; only the pause and resume that follow
        // make the tab read the store again.
        WatchlistManager.getInstance(a).toggleWatchlist(item("m101", "Steel Horizon", 1));
        c.pause().resume();
        assertEquals(View.GONE, a.findViewById(R.id.library_empty_message).getVisibility());
        assertEquals(1, count(a, R.id.recycler_library_results));
        assertEquals(3, ((GridLayoutManager) ((RecyclerView) a.findViewById(R.id.recycler_library_results))
                .getLayoutManager()).getSpanCount());
    }

    @Test
    public void dockShowsOneContainerTintsTheActiveTabAndBackReturnsHomeThenLeaves() {
        MainActivity a = startHome();
        // Scrolling away from the top lets the test check later that returning home resets the
        // scroll to 0.
        a.findViewById(R.id.container_home).scrollTo(0, 400);
        a.findViewById(R.id.dock_tab_watchlist).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.container_library).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.container_home).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.container_search).getVisibility());
        // The active tab's label is tinted with the accent colour and the others with the muted
        // colour.
        int cyan = ContextCompat.getColor(a, R.color.accent_cyan);
        int muted = ContextCompat.getColor(a, R.color.text_muted);
        assertEquals(cyan, ((TextView) a.findViewById(R.id.dock_watchlist_text)).getCurrentTextColor());
        assertEquals(muted, ((TextView) a.findViewById(R.id.dock_home_text)).getCurrentTextColor());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first back press from another tab goes home instead of finishing.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.container_home).getVisibility());
        assertEquals(cyan, ((TextView) a.findViewById(R.id.dock_home_text)).getCurrentTextColor());
        // The scroll to the top is animated; the host draws no frames of its own, so draw them here.
        View screen = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms give the animation close to a second to reach the top.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
        assertEquals(0, a.findViewById(R.id.container_home).getScrollY());

        // Back on the home tab, back press finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void continueWatchingShowsHistoryWithProgressAndResumesAtTheSavedEpisode() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // With no history the whole continue-watching section is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.section_continue_watching).getVisibility());

        MediaItem watched = item("s201", "The Long Watch", 2);
        watched.setLastSeason(2);
        watched.setLastEpisode(5);
        // Position 120,000 of 600,000 ms is 20 percent, which is the progress the card must show.
        WatchlistManager.getInstance(a).saveToHistory(watched, 120_000, 600_000);
        c.pause().resume();
        assertEquals(View.VISIBLE, a.findViewById(R.id.section_continue_watching).getVisibility());
        View card = cell(a, R.id.recycler_continue_watching, 0);
        ProgressBar progress = card.findViewById(R.id.card_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(20, progress.getProgress());

        // Tapping the card resumes at the saved season, episode and position, not at S1 E1.
        card.performClick();
        Intent resume = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals(2, resume.getIntExtra("extra_season", -1));
        assertEquals(5, resume.getIntExtra("extra_episode", -1));
        assertEquals(120_000, resume.getLongExtra("EXTRA_START_POSITION_MS", -1));
    }
}
