/*
 * Checks that WatchlistManager stores playback progress, the viewing history and the watchlist,
 * and that they survive a fresh instance. Setting the singleton field to null stands for an app
 * restart, so the next getInstance must read the stored JSON back. The history tests pin down its
 * order, the rule of one entry per id and the size cap. Toggling an id on the watchlist adds it or
 * removes it.
 */
package com.nexus.hd.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.nexus.hd.AppTestBase;
import com.nexus.hd.model.MediaItem;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WatchlistManagerTest extends AppTestBase {

    private static WatchlistManager manager() {
        return WatchlistManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void progressHistoryAndWatchlistAreKeptAsJsonAcrossRestarts() throws Exception {
        manager().saveProgress("m101", 42_000, 600_000);
        MediaItem series = item("s201", "The Long Watch", 2);
        series.setLastSeason(2);
        series.setLastEpisode(5);
        manager().saveToHistory(series, 120_000, 600_000);
        manager().toggleWatchlist(item("m101", "Steel Horizon", 1));

        // Dropping the singleton forces the next call to rebuild the manager from shared
        // preferences instead of from memory.
        setField(WatchlistManager.class, null, "sInstance", null);
        assertEquals(42_000, manager().getProgress("m101"));
        // An id that was never saved reads as 0.
        assertEquals(0, manager().getProgress("m102"));
        MediaItem saved = manager().getHistory().get(0);
        assertEquals("The Long Watch", saved.getTitle());
        assertEquals(2, saved.getLastSeason());
        assertEquals(5, saved.getLastEpisode());
        assertEquals(120_000, saved.getProgressMs());
        assertEquals(600_000, saved.getDurationMs());
        assertEquals("m101", manager().getWatchlist().get(0).getId());
        // The history is kept in shared preferences as a JSON array under this key, newest entry
        // first.
        String json = RuntimeEnvironment.getApplication().getSharedPreferences("nexus_hd_prefs", Context.MODE_PRIVATE)
                .getString("history_list", null);
        assertEquals("s201", new JSONArray(json).getJSONObject(0).getString("id"));
    }

    @Test
    public void historyIsNewestFirstWithOneEntryPerIdAndAtMost20() {
        // Twenty-five saves leave only the newest 20 (t24 down to t5). Saving t10 again moves it
        // to the front with its new progress. The list becomes t10, t24 to t11, then t9 to t5,
        // still 20 entries, so t5 stays last.
        for (int i = 0; i < 25; i++) manager().saveToHistory(item("t" + i, "Title " + i, 1), i, 100);
        manager().saveToHistory(item("t10", "Title 10", 1), 50, 100);
        List<MediaItem> history = manager().getHistory();
        assertEquals(20, history.size());
        assertEquals("t10", history.get(0).getId());
        assertEquals(50, history.get(0).getProgressMs());
        assertEquals("t24", history.get(1).getId());
        assertEquals("t5", history.get(19).getId());
        // Re-saving replaces the older t10 entry instead of adding a second one.
        assertEquals(1, history.stream().filter(m -> m.getId().equals("t10")).count());
    }

    @Test
    public void watchlistToggleAddsNewestFirstAndRemovesById() {
        manager().toggleWatchlist(item("m101", "Steel Horizon", 1));
        manager().toggleWatchlist(item("m102", "Midnight Courier", 1));
        assertEquals("m102", manager().getWatchlist().get(0).getId());
        // The title differs but the id matches, so this toggle removes m101 instead of adding
        // another entry.
        manager().toggleWatchlist(item("m101", "Another copy", 1));
        assertEquals(1, manager().getWatchlist().size());
        assertEquals("m102", manager().getWatchlist().get(0).getId());
    }
}
