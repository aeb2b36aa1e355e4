/*
 * Exercises the now playing screen: the highlighted lyric line following the playing time, pausing
 * on an incoming call, next and previous, the play list dialog, the four play modes, favouriting
 * and sharing, and setting a ring that costs money or is free. Each test opens it through
 * Screens.myMusic and nowPlayingFirstOf, then moves time on by idling the main looper for set
 * durations or ends the song with the shadow player's completion listener. Helpers read the
 * highlighted line by its text colour and a button's image by the drawable resource it was created
 * from, so assertions compare against R values. The service manager reached through service()
 * holds the current song, play state, play mode and position that the asserts read.
 */
package com.talromex.kuqi.ui;

import static com.talromex.kuqi.TestSupport.await;
import static com.talromex.kuqi.TestSupport.reply;
import static com.talromex.kuqi.TestSupport.until;
import static com.talromex.kuqi.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.kuqi.AppStart;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.DownloadRingResponse;
import com.talromex.kuqi.controller.response.SongShareSongResponse;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.media.middleware.MediaManager;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.activity.LrcShowActivity;
import com.talromex.kuqi.ui.activity.UserFavoriteSongActivity;
import com.talromex.xj.koznak.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 15: now playing (LrcShowActivity), opened from home's player bar while a song plays. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /**
     * The app's static service manager, which holds the current song, play state, play mode and
     * position.
     */
    private static ServiceManager service() {
        return KuQiApp.mServiceManager;
    }

    private static LrcShowActivity nowPlayingFirstOf(BasicTabHomeActivity home) {
        // Home's list has its header at 0, so 1 plays the first bought song.
        return nowPlaying(home, home.findViewById(R.id.song_list), 1); // the header is 0
    }

    /** The lyric line shown highlighted, -1 for none. */
    private static int highlighted(ListView lyric) {
        // Inflates each line fresh and compares its text colour with text_highlight; the first
        // match wins, and -1 means no line is highlighted.
        int highlight = app().getResources().getColor(R.color.text_highlight);
        for (int i = 0; i < lyric.getCount(); i++) {
            if (((TextView) lyric.getAdapter().getView(i, null, lyric)).getCurrentTextColor() == highlight) {
                return i;
            }
        }
        return -1;
    }

    private static int image(View button) {
        // Uses the Robolectric shadow of the drawable to get the resource id it was created from,
        // e.g. R.drawable.player_pause_btn_selector.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void lyricLineFollowsThePlayingTimeUntilAnIncomingCallPauses() {
        LrcShowActivity lrc = nowPlayingFirstOf(myMusic("2"));
        ListView lyric = lrc.findViewById(R.id.lyricshow);
        // The lyric loads asynchronously; the test waits for all four lines before timing them.
        until(() -> lyric.getCount() == 4); // its lines start at 0.5, 1.5, 2.5 and 3.5 s
        assertTrue(text(lrc, R.id.song_name).startsWith(service().getCurMusic().musicName));
        assertTrue(lrc.findViewById(R.id.playback_seekbar).isEnabled()); // a free song
        for (int line = 0; line < 3; line++) {
            // Moves time on 100 ms at a time, at most 50 steps (5 s) per line, until the wanted
            // line is highlighted; the assert after fails if it never is.
            for (int step = 0; step < 50 && highlighted(lyric) != line; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(line, highlighted(lyric));
            int at = service().position(); // within the line's second, or the timer's tick after it
            assertTrue(at + " ms", at >= 500 + 1000 * line && at < 2000 + 1000 * line);
        }
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // While playing, the first notification is built from R.layout.notification.
        assertEquals(R.layout.notification, shadowOf(notifications).getAllNotifications().get(0).contentView.getLayoutId());
        assertEquals(R.drawable.player_pause_btn_selector, image(lrc.findViewById(R.id.btn_play)));

        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the shadow call state to ringing alone changes nothing until the phone state
        // broadcast reaches the app's receivers.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        // 3 is the state this test expects after the call pauses the song; the play button goes
        // back to its play image and the notification is removed.
        assertEquals(3, service().getPlayState());
        assertEquals(R.drawable.player_play_btn_selector, image(lrc.findViewById(R.id.btn_play)));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, highlighted(lyric));
    }

    @Test
    public void nextPreviousThePlayListAndThePlayModesChangeTheSongAsEachSays() throws Exception {
        // The list plays 2, 5 and 14 in that order.
        LrcShowActivity lrc = nowPlayingFirstOf(myMusic("2", "5", "14"));
        String[] played = new String[5];
        for (int i = 0; i < played.length; i++) {
            played[i] = service().getCurMusicId();
            // Records the song before each click: three nexts go 2, 5, 14 and wrap to 2, then two
            // previous clicks go to 14 and 5, so 5 plays at the end.
            lrc.findViewById(i < 3 ? R.id.btn_playNext : R.id.btn_playPre).performClick();
            idle();
        }
        assertEquals(Arrays.asList("2", "5", "14", "2", "14"), Arrays.asList(played));

        lrc.findViewById(R.id.btn_more).performClick();
        // The more button shows a dialog whose contentLayout holds the play list as its first
        // child, one row per song.
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.contentLayout)).getChildAt(0);
        assertEquals(3, list.getCount());
        list.performItemClick(null, 0, 0); // not "5", which plays and would pause
        idle();
        assertEquals("2", service().getCurMusicId());
        assertStreams();

        // each click: the mode it changes to, its image, and the song after the playing one ends
        View mode = lrc.findViewById(R.id.btn_play_type);
        // Ending song 2 in mode 0 moves down the list to 5.
        player.invokeCompletionListener();
        idle();
        assertEquals("5", service().getCurMusicId()); // mode 0 goes down the list
        // Clicks cycle the mode 0, 2, 3, 1 and back to 0; each pair gives the mode a click sets
        // and the image that mode shows.
        int[][] modes = {{2, R.drawable.play_type_random_selector}, {3, R.drawable.play_type_cycle_single_selector},
            {1, R.drawable.play_type_sequentially_selector}, {0, R.drawable.play_type_cycle_selector}};
        for (int i = 0; i < modes.length; i++) {
            mode.performClick();
            assertEquals(modes[i][0], service().getPlayMode());
            assertEquals(modes[i][1], image(mode));
            // Before the mode 1 check, next is pressed until 14 plays, since mode 1 stops on the
            // last song.
            while (i == 2 && !"14".equals(service().getCurMusicId())) { // the last song, where mode 1 stays
                lrc.findViewById(R.id.btn_playNext).performClick();
                idle();
            }
            String before = service().getCurMusicId();
            player.invokeCompletionListener();
            idle();
            // Expected song after completion per click: random accepts whatever plays, single
            // cycle keeps before, mode 1 stays on 14, and mode 0 wraps from 14 to 2.
            String[] after = {service().getCurMusicId(), before, "14", "2"}; // random: any one
            assertEquals(after[i], service().getCurMusicId());
            assertStreams();
        }
    }

    /** The playing song, not downloaded, streams through the local proxy. */
    private static void assertStreams() throws Exception {
        // A song that is not downloaded plays through the local HTTP URL with source=remote
        // appended, and the state must be 2.
        String url = MediaManager.getInstance(app()).getLocalHTTPURL(service().getCurMusic());
        assertEquals(DataSource.toDataSource(url + "?source=remote"), player.getDataSource());
        assertEquals(2, service().getPlayState());
    }

    @Test
    public void favouriteTogglesAndShowsInFavouritesAndShareReachesTheShareSheetWithTheLink() {
        BasicTabHomeActivity home = myMusic("2");
        // The collect button's text shows whether the playing song is a favourite.
        TextView collect = nowPlayingFirstOf(home).findViewById(R.id.collect_btn);
        collect.performClick();
        until(() -> app().getString(R.string.has_collected).equals(collect.getText().toString()));
        // The button's context is the now playing screen; going back from it must land on home.
        assertEquals(home, AppStart.back((Activity) collect.getContext()));
        UserFavoriteSongActivity favourites = open(home, R.id.my_collection, UserFavoriteSongActivity.class);
        ListView songs = favourites.findViewById(R.id.song_listview);
        until(() -> songs.getCount() == 1);
        assertEquals("2", ((Song) songs.getItemAtPosition(0)).getsId());

        // Tapping the favourites screen's player bar opens now playing again for the same song.
        LrcShowActivity lrc = open(favourites, R.id.headicon_iv, LrcShowActivity.class);
        TextView again = lrc.findViewById(R.id.collect_btn);
        assertEquals(app().getString(R.string.has_collected), again.getText().toString());
        // A second click removes the favourite, so the text goes back to collect and the
        // controller's favourite list empties.
        again.performClick();
        until(() -> app().getString(R.string.collect).equals(again.getText().toString()));
        assertTrue(TaskController.getInstance().getUserFavoriteSongs().isEmpty());

        // The share button requests a share link; reply keeps that response so its URL can be
        // checked in the shared text.
        SongShareSongResponse link = reply(await(TaskController.ACTION_SONG_SHARE_SONG,
                () -> lrc.findViewById(R.id.share_btn).performClick()));
        // Choosing that share item starts a chooser intent that wraps the send intent.
        tap(R.string.share_to_weixin_talk);
        Intent chooser = shadowOf(lrc).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is "artist - name", a newline, then the link.
        assertEquals(service().getCurMusic().artist + " - " + service().getCurMusic().musicName + "\n" + link.getUrl(), shared);
    }

    @Test
    public void setRingAnswersUnpaidForAPaidRingAndSetsAFreeOneWithItsProgress() {
        LrcShowActivity lrc = nowPlayingFirstOf(myMusic("2", "14")); // rings: r2 costs 0.5, r14 is free
        // Song 2 plays first, so this ring costs money.
        lrc.findViewById(R.id.setring_btn).performClick();
        try {
            // The code dialog comes first; the price is confirmed after it.
            passValidCode(lrc); // asked first
            // Confirming sends the ring download, and the server answers 1003, which this test
            // takes as unpaid.
            DownloadRingResponse unpaid = reply(await(TaskController.ACTION_DOWNLOAD_RING, Screens::confirm));
            assertEquals("1003", unpaid.getRespCode());
        } finally {
            // Clears the shared controller's valid-code flag even when an assertion above fails.
            TaskController.getInstance().setValidCodeSucceed(false);
        }
        idle();
        assertEquals(app().getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());

        // Next moves to song 14, whose ring is free, so no code or price dialog follows.
        lrc.findViewById(R.id.btn_playNext).performClick();
        idle();
        await(TaskController.ACTION_DOWNLOAD_RING, () -> lrc.findViewById(R.id.setring_btn).performClick(), 5);
        // Counts the dialogs shown before the set, so the first dialog shown after this count is
        // the set's progress dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        await(TaskController.ACTION_SET_RING, Screens::confirm, 5);
        idle();
        // The toast is the song's name followed by set_ring_tip.
        assertEquals(service().getCurMusic().musicName + app().getString(R.string.set_ring_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().size() > dialogs);
        Dialog progress = ShadowDialog.getShownDialogs().get(dialogs); // shown at the set's begin
        assertNotNull(progress.findViewById(R.id.view_progress));
        assertFalse(progress.isShowing()); // and closed at its end
    }
}
