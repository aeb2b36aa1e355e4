/*
 * Drives the browse pages of the home screen and the radio screens in Robolectric, against the
 * catalogue of the local test server, and checks what rows show and where taps lead. Data arrives
 * asynchronously, so each read goes through shown, which polls with until for a view holding the
 * expected number of rows. row builds a row through the adapter so its text can be read, and tap
 * clicks it. AppStart.follow picks up each screen that a tap starts. rebuiltShowsItsFirstListAlone
 * and loadMoreAddsPage2 are static, package-visible checks that can be reused for other screens.
 */
package com.talromex.kuqi.ui;

import static com.talromex.kuqi.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.kuqi.AppStart;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.activity.RadioTypeActivity;
import com.talromex.kuqi.ui.activity.SingerTypeActivity;
import com.talromex.kuqi.ui.activity.SongTypeActivity;
import com.talromex.kuqi.ui.fragment.RadioFragment;
import com.talromex.xj.koznak.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 11: the browse pages of home (recommend, rank, sort, singers) and the radio screens. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * openHome sets this before each test, so every test starts on a newly opened home screen.
     */
    BasicTabHomeActivity home;

    @Before
    public void openHome() {
        home = AppStart.home();
    }

    /** The list or grid of that id once it shows count rows. */
    static AbsListView shown(Activity screen, int id, int count) {
        // Waiting for the exact count, not just for the view, keeps a list that is still filling
        // from being read early.
        until(() -> screen.findViewById(id) != null && rows(screen.findViewById(id)) == count);
        return screen.findViewById(id);
    }

    static View row(AbsListView list, int position) {
        // A null convertView makes the adapter build a new row, so any position can be read even
        // if the list has not laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(AbsListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Rows of a list or grid, without its footer. */
    static int rows(AbsListView list) {
        // A ListView counts its footers in getCount, so they are taken off; a grid is taken as it
        // is. A list of 20 songs with one footer gives getCount 21 and rows 20.
        return list.getCount() - (list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0);
    }

    static String bar(Activity activity) {
        // The bottom bar shows the playing song as "name - singer".
        return text(activity.getWindow().getDecorView(), R.id.musicname_tv);
    }

    static String title(Activity activity) {
        return text(activity.getWindow().getDecorView(), R.id.text_title);
    }

    @Test
    public void recommendShowsAdvertsAndBothLists() {
        // song_list holds the six hot songs and hot_list the five new ones, and each list's first
        // row is named.
        AbsListView hot = shown(home, R.id.song_list, 6);
        AbsListView fresh = shown(home, R.id.hot_list, 5);
        assertEquals("Kok Asman", text(row(hot, 0), R.id.text_songName));
        assertEquals("Qarliq Tagh", text(row(fresh, 0), R.id.text_songName));
        Screens.longPress(hot, 1);
        Screens.longPress(fresh, 1);

        ViewPager adverts = home.findViewById(R.id.viewpager);
        // the server's adverts take a tap; the placeholders shown before them do not
        until(() -> adverts.getChildAt(0).findViewById(R.id.image).hasOnClickListeners());
        // One page dot is shown for each of the two adverts.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.gallery_point)).getChildCount());
        int shown = adverts.getCurrentItem();
        // Five seconds on the main looper with nothing tapped must move the pager one page forward
        // by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown + 1, adverts.getCurrentItem());

        // Tapping an advert opens a dialog with two actions. The first starts a VIEW intent on the
        // special page of the test server.
        adverts.getChildAt(0).findViewById(R.id.image).performClick();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_items);
        assertEquals(2, items.getCount());
        tap(items, 0);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("http://127.0.0.1:18088/musicplatform/special.html"));
        adverts.getChildAt(0).findViewById(R.id.image).performClick();
        // After item 1 is tapped, getLatestDialog returns the next dialog, the platform list, not
        // the action list.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.list_items), 1);
        ListView platforms = ShadowDialog.getLatestDialog().findViewById(R.id.list_items);
        assertEquals(home.getString(R.string.share_to_weixin_talk), platforms.getAdapter().getItem(0).toString());

        // A row's more button opens a menu dialog titled with that row's song.
        row(fresh, 0).findViewById(R.id.list_item_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals("Qarliq Tagh", text(menu.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void tappingASongPlaysItOnTheBottomBar() {
        // Row 1 of hot_list is Toghraq, so the bar must show it with its singer.
        tap(shown(home, R.id.hot_list, 5), 1);
        until(() -> bar(home).equals("Toghraq - Aken"));
    }

    @Test
    public void rankShowsItsFourLists() {
        home.findViewById(R.id.topSong).performClick();
        int[] lists = {R.id.week_list, R.id.mon_list, R.id.album_list, R.id.singer_list};
        // The sizes match the lists in order: week 4, month 5, album 3, singer 3. Each list is
        // waited for in turn.
        int[] sizes = {4, 5, 3, 3};
        for (int i = 0; i < lists.length; i++) {
            shown(home, lists[i], sizes[i]);
        }
        Screens.longPress(home.findViewById(R.id.mon_list), 1);
    }

    @Test
    public void songTypeOpensItsSongsAndLoadMoreAddsPage2() {
        home.findViewById(R.id.sort).performClick();
        // Type 0 of the four opens SongTypeActivity on its two children. Child 0 then swaps in its
        // four songs and the title follows, and back restores the parent title without leaving the
        // activity.
        tap(shown(home, R.id.sort_grid, 4), 0);
        SongTypeActivity folk = AppStart.follow(home);
        assertEquals("Xelq Naxshisi", title(folk));
        tap(shown(folk, R.id.sort_grid, 2), 0);
        shown(folk, R.id.song_list, 4);
        assertEquals("Muqam", title(folk));
        folk.findViewById(R.id.title_bar_back).performClick();
        until(() -> title(folk).equals("Xelq Naxshisi"));
        rebuiltShowsItsFirstListAlone(folk, R.id.sort_grid, 2);

        // Type 3 from home leads straight to a song list long enough to need a second page.
        tap(home.findViewById(R.id.sort_grid), 3);
        SongTypeActivity children = AppStart.follow(home);
        loadMoreAddsPage2(children, children.findViewById(R.id.song_list));
    }

    /** A list of 20 shows "load more", which adds the 2 of page 2 and hides. */
    static void loadMoreAddsPage2(Activity screen, ListView list) {
        // With the footer excluded by rows, the first page shows 20 rows and the click must bring
        // the count to exactly 22.
        shown(screen, list.getId(), 20);
        View loadMore = screen.findViewById(R.id.layout_loadMore);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        until(() -> rows(list) == 22);
        assertEquals(View.GONE, loadMore.getVisibility());
    }

    @Test
    public void singerTypeLeadsToASingersSongs() {
        home.findViewById(R.id.singer).performClick();
        // Singer type 0 opens SingerTypeActivity. Its first grid entry lists two singers, and
        // tapping Aken shows three songs under a title changed to the singer's name.
        tap(shown(home, R.id.grid, 2), 0);
        SingerTypeActivity singers = AppStart.follow(home);
        tap(shown(singers, R.id.grid, 2), 0);
        AbsListView list = shown(singers, R.id.list, 2);
        assertEquals("Aken", text(row(list, 0), R.id.text_singerName));
        tap(list, 0);
        assertEquals("Ay Nuri", text(row(shown(singers, R.id.song_list, 3), 0), R.id.text_songName));
        assertEquals("Aken", title(singers));
        rebuiltShowsItsFirstListAlone(singers, R.id.grid, 2);
    }

    /** The screen as the system builds it again, as after a rotation: one list, none saved under it. */
    static void rebuiltShowsItsFirstListAlone(Activity screen, int id, int count) {
        Bundle saved = new Bundle();
        // onSaveInstanceState is protected, so reflection calls it. The bundle then holds what the
        // system would keep for the screen.
        ReflectionHelpers.callInstanceMethod(screen, "onSaveInstanceState", ClassParameter.from(Bundle.class, saved));
        // A new instance of the same class with the same intent is set up from that bundle.
        // fragment_container must hold only one child, so a restored fragment and a newly added
        // one are never both shown.
        Activity again = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(saved).get();
        shown(again, id, count);
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void radioTypeLeadsToItsSongs() {
        // no screen hosts RadioFragment: a bare activity does
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its grid can be looked for straight away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RadioFragment()).commitNow();
        // Radio type 1 opens RadioTypeActivity titled with its name. Its single entry lists three
        // songs, and tapping one changes the title and starts it playing on the bar.
        tap(shown(host, R.id.sort_grid, 2), 1);
        RadioTypeActivity evening = AppStart.follow(host);
        assertEquals("Kechqurun", title(evening));
        tap(shown(evening, R.id.sort_grid, 1), 0);
        AbsListView songs = shown(evening, R.id.song_list, 3);
        String[] byName = {"Ay Nuri", "Derya", "Yaylaq"}; // the order asked
        for (int i = 0; i < byName.length; i++) {
            assertEquals(byName[i], text(row(songs, i), R.id.text_songName));
        }
        tap(songs, 0);
        assertEquals("Jimjit Kech", title(evening));
        until(() -> bar(evening).equals("Ay Nuri - Aken"));
    }
}
