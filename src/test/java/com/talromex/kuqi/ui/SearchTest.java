/*
 * Tests search from home's search button: a keyword with results and a second page, a keyword with
 * no results, and a history that keeps the last 20 keys, where tapping a row searches again. Rows,
 * paging and the player bar are read through BrowseTest's helpers. The history DAO reads the app
 * database, which persists between tests, so @Before empties it on a freshly opened home. search
 * types a keyword into the search screen and sends Enter, then follows to the result screen.
 */
package com.talromex.kuqi.ui;

import static com.talromex.kuqi.ui.BrowseTest.bar;
import static com.talromex.kuqi.ui.BrowseTest.loadMoreAddsPage2;
import static com.talromex.kuqi.ui.BrowseTest.row;
import static com.talromex.kuqi.ui.BrowseTest.rows;
import static com.talromex.kuqi.ui.BrowseTest.shown;
import static com.talromex.kuqi.ui.BrowseTest.tap;
import static com.talromex.kuqi.ui.BrowseTest.text;
import static com.talromex.kuqi.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talromex.kuqi.AppStart;
import com.talromex.kuqi.controller.task.option.SearchOptions;
import com.talromex.kuqi.database.SearchOptionsDao;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.activity.SearchActivity;
import com.talromex.kuqi.ui.activity.SearchResultActivity;
import com.talromex.xj.koznak.R;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 12: search from home's search button, its history and its paged results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Set again by openHome before each test.
     */
    BasicTabHomeActivity home;
    SearchOptionsDao history;

    @Before
    public void openHome() {
        home = AppStart.home();
        history = new SearchOptionsDao(home);
        history.get().forEach(history::delete); // the database outlives a test
    }

    SearchActivity searchScreen() {
        home.findViewById(R.id.search_bt).performClick();
        return AppStart.follow(home);
    }

    /** Types the keyword and presses Enter (the keyboard's search action sends it). */
    SearchResultActivity search(String keyword) {
        SearchActivity screen = searchScreen();
        EditText box = screen.findViewById(R.id.edit_search);
        box.setText(keyword);
        // Sends both the down and the up of Enter, as a real key press would.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return AppStart.follow(screen);
    }

    List<String> keys() {
        // The keys in the DAO's order, which puts the oldest first.
        return history.get().stream().map(SearchOptions::getKey).collect(Collectors.toList());
    }

    @Test
    public void keywordWithResultsThenPage2() {
        SearchResultActivity results = search("bala");
        ListView list = results.findViewById(R.id.list);
        // Loads the first page and then page 2 into the list through BrowseTest's helper.
        loadMoreAddsPage2(results, list);

        tap(list, 0);
        // Tapping row 0 plays it, and the player bar shows that song's name and singer.
        until(() -> bar(results).equals("Bala Naxshisi 1 - Qushqach Xori"));
        Screens.longPress(list, 21);
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu from a long press is titled with that row's song name.
        assertEquals(text(row(list, 21), R.id.text_songName), text(menu.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void keywordWithNoneShowsTheEmptyText() {
        SearchResultActivity results = search("zzz");
        // Waits for a dialog to appear and close again, which the test takes as the search
        // finishing.
        until(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, rows(results.findViewById(R.id.list)));
        assertEquals(View.VISIBLE, results.findViewById(R.id.text_empty).getVisibility());
    }

    @Test
    public void historyKeepsTheLast20AndARowSearchesAgain() {
        // Adds 19 old keys, "old a" to "old s".
        for (char c = 'a'; c < 'a' + 19; c++) {
            history.add(new SearchOptions("old " + c));
        }
        search("bala");
        until(() -> keys().contains("bala"));
        search("zzz");
        until(() -> keys().contains("zzz"));
        // 19 old keys plus 2 searches make 21; the oldest, "old a", is dropped, so "old b" comes
        // first.
        assertEquals(20, keys().size());
        assertEquals("old b", keys().get(0));

        SearchActivity screen = searchScreen();
        ListView shown = screen.findViewById(R.id.list);
        // The search screen lists the history newest first, the reverse of the DAO's order.
        assertEquals("zzz", text(row(shown, 0), R.id.text_keyword));
        assertEquals("bala", text(row(shown, 1), R.id.text_keyword));
        tap(shown, 1);
        SearchResultActivity again = AppStart.follow(screen);
        // Tapping the "bala" row searches it again and opens its results.
        shown(again, R.id.list, 20);
    }
}
