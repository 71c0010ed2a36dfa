/*
 * Tests the category screen: how the home screen's see-all buttons launch it, how it loads a
 * keyword's titles page by page into a grid, and what it shows when a category has no titles or
 * the load fails. Each category is launched with a title extra, which is shown as the heading, and
 * a keyword extra, which drives the query. The paging test steps the main looper one task at a
 * time so it can catch the footer spinner while the next page is in flight.
 */
package com.nexus.hd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nexus.hd.AppTestBase;
import com.nexus.hd.MainActivity;
import com.nexus.hd.R;
import com.nexus.hd.model.MediaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CategoryActivityTest extends AppTestBase {

    /**
     * Returns an unstarted controller so a test can look at the screen between creation and
     * resume.
     */
    private static ActivityController<CategoryActivity> category(String title, String keyword) {
        Intent intent = new Intent().putExtra("extra_category_title", title).putExtra("extra_category_keyword", keyword);
        return Robolectric.buildActivity(CategoryActivity.class, intent);
    }

    private static CategoryActivity open(String title, String keyword) {
        return category(title, keyword).setup().get();
    }

    @Test
    public void eachSeeAllButtonOpensItsCategory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.btn_see_all_trending, R.id.btn_see_all_series, R.id.btn_see_all_movies,
                R.id.btn_see_all_anime, R.id.btn_see_all_action, R.id.btn_see_all_comedy};
        // Trending and Popular Movies both send the keyword "Movie"; only their titles tell them
        // apart.
        String[][] expected = {{"Trending Movies", "Movie"}, {"Popular Series", "Series"}, {"Popular Movies", "Movie"},
                {"Anime", "Anime"}, {"Action & Adventure", "Action"}, {"Comedy", "Comedy"}};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(expected[i][0], intent.getStringExtra("extra_category_title"));
            assertEquals(expected[i][1], intent.getStringExtra("extra_category_keyword"));
        }
    }

    @Test
    public void categoryPagesThroughTheKeywordIntoAGridAndOpensDetail() {
        // Only create has run, so the spinner can be checked before any result arrives.
        ActivityController<CategoryActivity> c = category("Action & Adventure", "Action").create();
        CategoryActivity a = c.get();
        assertEquals("Action & Adventure", text(a, R.id.category_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.category_loading_spinner).getVisibility());
        c.start().resume().visible();
        // The first page holds 12 titles.
        waitFor(() -> count(a, R.id.recycler_category_items) == 12);
        assertEquals(View.GONE, a.findViewById(R.id.category_loading_spinner).getVisibility());
        RecyclerView grid = a.findViewById(R.id.recycler_category_items);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Scrolling to the end loads the next, short page under the footer spinner, and the last.
        grid.scrollToPosition(11);
        View footer = a.findViewById(R.id.category_footer_spinner);
        // The looper is run one task at a time so the footer spinner can be seen before the next
        // page arrives. The limit of 50 keeps the loop from running forever.
        for (int i = 0; i < 50 && footer.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The second page adds 3 titles for 15 in all. A page shorter than 12 is treated as the
        // last one.
        waitFor(() -> count(a, R.id.recycler_category_items) == 15);
        assertEquals(View.GONE, a.findViewById(R.id.category_footer_spinner).getVisibility());
        // Reaching the end again loads nothing more, which shows that the short page stopped the
        // paging.
        grid.scrollToPosition(14);
        waitFor(() -> cell(a, R.id.recycler_category_items, 14) != null);
        assertEquals(View.GONE, a.findViewById(R.id.category_footer_spinner).getVisibility());
        assertEquals(15, count(a, R.id.recycler_category_items));

        cell(a, R.id.recycler_category_items, 14).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Storm Breakers", ((MediaItem) detail.getSerializableExtra("extra_item")).getTitle());

        a.findViewById(R.id.category_btn_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyOrFailedCategoryShowsTheEmptyMessage() {
        // A keyword with no matches ends with the empty message and the spinner hidden.
        CategoryActivity empty = open("Nothing", "zzqx");
        waitFor(() -> empty.findViewById(R.id.category_empty_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.category_loading_spinner).getVisibility());

        // A local port with no server makes the load fail, and a failed load shows the same empty
        // message.
        System.setProperty("nexus.api.url", "http://127.0.0.1:1");
        CategoryActivity failed = open("Comedy", "Comedy");
        waitFor(() -> failed.findViewById(R.id.category_empty_message).getVisibility() == View.VISIBLE);
    }
}
