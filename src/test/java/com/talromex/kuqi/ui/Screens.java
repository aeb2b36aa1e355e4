/*
 * Helpers that play a user's moves for the screen tests: making a new user who owns songs, opening
 * home on the my music tab, following taps to the next activity, opening song menus, tapping
 * dialog items and passing the code check. They share the static player, which the create listener
 * set in myMusicTab points at the latest shadow media player, so tests read it only after opening
 * home through myMusicTab or myMusic. Waits come in three forms: idle runs what is due on the main
 * looper, await waits for a TaskController action, and until polls a condition. Most helpers
 * assert their own step, for example open checks the class of the screen and tap fails when no
 * item matches.
 */
package com.talromex.kuqi.ui;

import static com.talromex.kuqi.TestSupport.await;
import static com.talromex.kuqi.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talromex.kuqi.AppStart;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.TestSupport;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.activity.LrcShowActivity;
import com.talromex.kuqi.ui.activity.ValidValidCodeActivity;
import com.talromex.xj.koznak.R;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A user's moves on the screens of issues 14 and 15, from the launcher (the start runner). */
final class Screens {

    /** The media player of the song playing now. */
    static ShadowMediaPlayer player;

    /**
     * Only static helpers; no instances.
     */
    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs what is due on the main looper without moving the clock; callers use idleFor where
        // time must pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a new user in who buys these songs (free ones cost nothing); returns the phone. */
    static String buy(String... songs) {
        // signIn makes a new user each time, so tests do not share bought songs or favourites.
        String phone = TestSupport.signIn();
        for (String id : songs) {
            // Free songs go through the same download request, at no cost; until then waits until
            // the refetched user list holds each id.
            await(TaskController.ACTION_DOWNLOAD_SONG, () -> TaskController.getInstance().downloadSong(app(), id));
            until(() -> KuQiApp.isInUserSongList(id)); // the list the app fetches again after buying
        }
        return phone;
    }

    /** Home's my music tab, after a login (or as guest, phone null) on the launcher's first screen. */
    static BasicTabHomeActivity myMusicTab(String phone) {
        BasicTabHomeActivity home = AppStart.home(phone, TestSupport.PASSWORD);
        // Each player created from here on replaces player, so it holds the latest one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        ((TabWidget) home.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        idle();
        return home;
    }

    /** My music for a new user who bought these songs. */
    static BasicTabHomeActivity myMusic(String... bought) {
        BasicTabHomeActivity home = myMusicTab(buy(bought));
        ListView list = home.findViewById(R.id.song_list);
        // Two bought songs make a count of 3 with the header.
        until(() -> list.getCount() == bought.length + 1); // and the list's header
        return home;
    }

    /** Taps the view with this id on screen, and returns the screen that opens. */
    static <T extends Activity> T open(Activity screen, int id, Class<T> type) {
        screen.findViewById(id).performClick();
        // follow returns the activity the click started; the class assertion fails the test when a
        // different screen opens.
        Activity next = AppStart.follow(screen);
        assertEquals(type, next.getClass());
        return type.cast(next);
    }

    /** Plays the list's song at position and opens now playing from the screen's player bar. */
    static LrcShowActivity nowPlaying(Activity screen, ListView list, int position) {
        // idle lets playback start before the player bar is tapped.
        list.performItemClick(null, position, 0);
        idle();
        return open(screen, R.id.headicon_iv, LrcShowActivity.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The more button of a song row opens its menu. */
    static void more(ListView list, int position) {
        // Inflates a fresh row view from the adapter and clicks its more button, without needing
        // the row on screen.
        list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_more).performClick();
    }

    /**
     * A finger held on the row of position, scrolled into view, past the long-press time, then
     * lifted, opens the song menu and plays nothing.
     */
    static void longPress(AbsListView list, int position) {
        String playing = KuQiApp.mServiceManager.getCurMusicId();
        // setSelection scrolls the row into view; the child index is its position minus the first
        // visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays the row out
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch point is a quarter across and halfway down the row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 4f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the finger past the tap timeout plus the long-press timeout plus 100 ms, so the
        // long-press check fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The lift after a long press must not count as a tap, so the playing song stays the same.
        assertEquals(playing, KuQiApp.mServiceManager.getCurMusicId());
    }

    /** Taps the item labelled label in the dialog on top. */
    static void tap(int label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.list_items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Compares each item's toString with the label's string and clicks the first match,
            // passing its index as both position and id.
            if (app().getString(label).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        fail("no item " + app().getString(label));
    }

    static void confirm() {
        // Presses the positive button of the dialog shown last.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
    }

    /** Confirms the code dialog; the user enters the code sent (by SMS: the server's console), back on host. */
    static void passValidCode(Activity host) {
        // Confirming opens the get-code screen, which in turn opens the code entry.
        confirm();
        Activity getCode = AppStart.follow(host);
        ValidValidCodeActivity enter = AppStart.follow(getCode);
        String phone = TaskController.getInstance().getUsername();
        ((EditText) enter.findViewById(R.id.edit_validCode)).setText(TestSupport.server().lastCode(phone));
        await(TaskController.ACTION_VALID_VALIDCODE, () -> enter.findViewById(R.id.button_ok).performClick());
        // Two backs, from the entry and then the get-code screen, must land on host.
        assertEquals(host, AppStart.back(AppStart.back(enter)));
    }
}
