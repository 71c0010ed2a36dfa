/*
 * Checks EpisodeAdapter.filterEpisodes on season-1 episodes titled "Chapter n". Each test reads
 * back two things after every query. The first is the return value: the position, in the filtered
 * list, of the episode whose number equals the query, or -1. The second is getItemCount.
 */
package com.nexus.hd.ui.adapter;

import static org.junit.Assert.assertEquals;

import com.nexus.hd.AppTestBase;
import com.nexus.hd.model.EpisodeItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EpisodeFilterTest extends AppTestBase {

    private static EpisodeAdapter episodes(int... numbers) {
        EpisodeAdapter adapter = new EpisodeAdapter(RuntimeEnvironment.getApplication(), null);
        List<EpisodeItem> list = new ArrayList<>();
        for (int n : numbers) list.add(new EpisodeItem(1, n, "Chapter " + n, "", "45m"));
        adapter.setEpisodes(list);
        return adapter;
    }

    @Test
    public void numberQueryKeepsExactAndPrefixMatchesElseContainsAndReportsTheExactIndex() {
        EpisodeAdapter adapter = episodes(10, 11, 1, 2, 20);
        // Episode 1 matches exactly, and 10 and 11 start with "1", so three items stay in list
        // order [10, 11, 1] and the exact one sits at index 2.
        assertEquals(2, adapter.filterEpisodes("1"));
        assertEquals(3, adapter.getItemCount());
        // "02" still finds episode 2 exactly, so the query is compared as a number and leading
        // zeros don't matter.
        assertEquals(0, adapter.filterEpisodes("02"));
        assertEquals(1, adapter.getItemCount());
        // No episode is 0 or starts with 0, so filtering falls back to containment, keeps 10 and
        // 20, and reports no exact index.
        assertEquals(-1, adapter.filterEpisodes("0"));
        assertEquals(2, adapter.getItemCount());
        assertEquals(-1, adapter.filterEpisodes("7"));
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void textQueryMatchesTitleOrEpisodeNameAndABlankQueryRestoresAll() {
        EpisodeAdapter adapter = episodes(1, 2, 3, 20);
        // Text matching ignores case, and "CHAPTER 2" keeps both Chapter 2 and Chapter 20.
        assertEquals(-1, adapter.filterEpisodes("CHAPTER 2"));
        assertEquals(2, adapter.getItemCount());
        // "ep 3" and "episode 1" match an episode label, not the "Chapter n" title, and each keeps
        // one item.
        adapter.filterEpisodes("ep 3");
        assertEquals(1, adapter.getItemCount());
        adapter.filterEpisodes("episode 1");
        assertEquals(1, adapter.getItemCount());
        // A whitespace-only query counts as blank and brings back all four items.
        assertEquals(-1, adapter.filterEpisodes(" "));
        assertEquals(4, adapter.getItemCount());
    }
}
