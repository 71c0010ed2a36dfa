/*
 * Tests the detail screen for series, movies and unknown ids, opened with a MediaItem in
 * extra_item. For a series it checks the season pills, the episode list with padded gaps, the
 * primary play button's label and where it leads, the episode search box and the watched marks.
 * The watched marks are read from and written to the store that PlayerActivity's static helpers
 * expose. The watchlist button's state is checked across a rebuilt WatchlistManager. A launch
 * without an item must finish at once.
 */
package com.nexus.hd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nexus.hd.AppTestBase;
import com.nexus.hd.R;
import com.nexus.hd.data.WatchlistManager;
import com.nexus.hd.model.MediaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DetailActivityTest extends AppTestBase {

    private static DetailActivity open(MediaItem item) {
        Intent intent = new Intent().putExtra("extra_item", item);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /**
     * Opens the series and waits until season 1's 12 episodes are listed, which is the starting
     * state the episode tests assume.
     */
    private static DetailActivity openSeries() {
        DetailActivity a = open(item("s201", "The Long Watch", 2));
        waitFor(() -> count(a, R.id.recycler_episodes) == 12);
        return a;
    }

    /**
     * Reads the number badge of the episode card at the given position, which shows a check mark
     * once the episode is watched.
     */
    private static String badge(DetailActivity a, int position) {
        return ((TextView) cell(a, R.id.recycler_episodes, position).findViewById(R.id.ep_number_badge)).getText().toString();
    }

    @Test
    public void seriesShowsSynopsisSeasonPillsAndEpisodesPaddingMissingNumbers() {
        DetailActivity a = open(item("s201", "The Long Watch", 2));
        assertEquals("The Long Watch", text(a, R.id.detail_title));
        waitFor(() -> text(a, R.id.detail_synopsis).startsWith("Border wardens"));
        assertEquals(2, count(a, R.id.recycler_season_pills));
        assertEquals(12, count(a, R.id.recycler_episodes));
        // Before any choice the button points at season 1, episode 1.
        assertEquals("▶  Play S1 E1", text(a, R.id.detail_primary_play_btn));
        // The first season pill starts selected.
        assertTrue(cell(a, R.id.recycler_season_pills, 0).isSelected());

        cell(a, R.id.recycler_season_pills, 1).performClick();
        // Selection moves to the tapped pill and leaves the first one.
        waitFor(() -> cell(a, R.id.recycler_season_pills, 1).isSelected());
        assertFalse(cell(a, R.id.recycler_season_pills, 0).isSelected());
        // Season 2 holds episodes 1, 2 and 5; 3 and 4 are padded in.
        assertEquals(5, count(a, R.id.recycler_episodes));
        assertEquals("Episode 3", ((TextView) cell(a, R.id.recycler_episodes, 2).findViewById(R.id.ep_title)).getText());
        // Padded episodes get a generic "Episode N" title, while listed ones keep their own title,
        // such as "Chapter 5".
        assertEquals("Chapter 5", ((TextView) cell(a, R.id.recycler_episodes, 4).findViewById(R.id.ep_title)).getText());
        // Changing season moves the play button to the first episode of that season.
        assertEquals("▶  Play S2 E1", text(a, R.id.detail_primary_play_btn));

        a.findViewById(R.id.detail_primary_play_btn).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("extra_season", -1));
        assertEquals(1, play.getIntExtra("extra_episode", -1));
    }

    @Test
    public void movieHidesTheSeriesPanelFailedFetchSaysSoAndNoItemCloses() {
        DetailActivity movie = open(item("m101", "Steel Horizon", 1));
        waitFor(() -> text(movie, R.id.detail_synopsis).startsWith("A salvage pilot"));
        assertEquals(View.GONE, movie.findViewById(R.id.detail_series_container).getVisibility());
        assertEquals("▶  Play Movie", text(movie, R.id.detail_primary_play_btn));
        movie.findViewById(R.id.detail_primary_play_btn).performClick();
        Intent play = shadowOf(movie).getNextStartedActivity();
        // A movie is played as season 0, episode 0.
        assertEquals(0, play.getIntExtra("extra_season", -1));
        assertEquals(0, play.getIntExtra("extra_episode", -1));

        DetailActivity unknown = open(item("x999", "Unknown", 1));
        // An id the server doesn't know leaves this fallback text in the synopsis.
        waitFor(() -> text(unknown, R.id.detail_synopsis).equals("Synopsis temporarily unavailable."));

        // With no item extra the screen has nothing to show and closes itself.
        assertTrue(Robolectric.buildActivity(DetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void watchlistButtonTogglesWithAToastAndIsKeptAcrossRestarts() throws Exception {
        DetailActivity a = open(item("m101", "Steel Horizon", 1));
        assertEquals("+ Watchlist", text(a, R.id.detail_btn_watchlist));
        a.findViewById(R.id.detail_btn_watchlist).performClick();
        assertEquals("✓ In Library", text(a, R.id.detail_btn_watchlist));
        assertEquals("Added to Watchlist", ShadowToast.getTextOfLatestToast());

        // The manager is rebuilt, so the button state below must come from stored data.
        setField(WatchlistManager.class, null, "sInstance", null);
        DetailActivity again = open(item("m101", "Steel Horizon", 1));
        assertEquals("✓ In Library", text(again, R.id.detail_btn_watchlist));
        again.findViewById(R.id.detail_btn_watchlist).performClick();
        assertEquals("+ Watchlist", text(again, R.id.detail_btn_watchlist));
        assertEquals("Removed from Watchlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeSearchFiltersByNumberOrTextAndClearRestoresTheList() {
        DetailActivity a = openSeries();
        EditText search = a.findViewById(R.id.detail_ep_search_input);
        // Digit queries match by number: "1" keeps episodes 1, 10, 11 and 12, so 4 cards remain.
        search.setText("1");
        assertEquals(4, count(a, R.id.recycler_episodes));
        assertEquals(View.VISIBLE, a.findViewById(R.id.detail_ep_search_clear).getVisibility());
        // Text queries match titles regardless of case, so "chapter 12" finds "Chapter 12".
        search.setText("chapter 12");
        assertEquals(1, count(a, R.id.recycler_episodes));
        assertEquals("Episode 12", badge(a, 0));

        // Clearing brings back all 12 episodes and hides the clear button.
        a.findViewById(R.id.detail_ep_search_clear).performClick();
        assertEquals(12, count(a, R.id.recycler_episodes));
        assertEquals(View.GONE, a.findViewById(R.id.detail_ep_search_clear).getVisibility());
    }

    @Test
    public void episodeCardsReadTheWatchedStoreAndLongPressTogglesIt() {
        // Season 1, episode 2 is marked watched before the screen opens, so the first render must
        // already show it.
        PlayerActivity.markEpisodeWatched(org.robolectric.RuntimeEnvironment.getApplication(), "s201", 1, 2);
        DetailActivity a = openSeries();
        assertEquals("✓ Ep 2", badge(a, 1));
        assertEquals(View.VISIBLE, cell(a, R.id.recycler_episodes, 1).findViewById(R.id.ep_watched_chip).getVisibility());
        assertEquals("Episode 1", badge(a, 0));
        assertEquals(View.GONE, cell(a, R.id.recycler_episodes, 0).findViewById(R.id.ep_watched_chip).getVisibility());

        // A long press flips the episode's watched state and announces which way it went.
        cell(a, R.id.recycler_episodes, 0).performLongClick();
        assertEquals("Marked Ep 1 as Watched", ShadowToast.getTextOfLatestToast());
        assertTrue(PlayerActivity.isEpisodeWatched(a, "s201", 1, 1));
        // The badge is redrawn after the toggle, so the test waits for the check mark.
        waitFor(() -> badge(a, 0).equals("✓ Ep 1"));

        // Long-pressing a watched episode clears its mark.
        cell(a, R.id.recycler_episodes, 1).performLongClick();
        assertEquals("Marked Ep 2 as Unwatched", ShadowToast.getTextOfLatestToast());
        assertFalse(PlayerActivity.isEpisodeWatched(a, "s201", 1, 2));
    }
}
