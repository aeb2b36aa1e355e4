/*
 * Drives the my music tab of home under Robolectric: a guest logging in, collecting and deleting
 * favourites, downloading a free song and making it the ringtone, and refusing downloads of a paid
 * song the user has not paid for. Each test builds a new user through the Screens helpers buy,
 * myMusic and myMusicTab, which sign in against the test server and record the shadow media
 * player. It then clicks through activities with open, AppStart.follow and AppStart.back, and
 * waits for asynchronous TaskController actions with await and until. The assertions check both
 * the views and the state behind them: the service manager's current song and play state, the
 * download table, the song file on the SD card and the default ringtone's content.
 */
package com.talromex.kuqi.ui;

import static com.talromex.kuqi.TestSupport.await;
import static com.talromex.kuqi.TestSupport.reply;
import static com.talromex.kuqi.TestSupport.until;
import static com.talromex.kuqi.ui.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.kuqi.AppStart;
import com.talromex.kuqi.Host;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.TestSupport;
import com.talromex.kuqi.config.EncryptConfig;
import com.talromex.kuqi.controller.DownloadQueue;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.DownloadSongResponse;
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.database.DatabaseHelper;
import com.talromex.kuqi.media.middleware.MediaManager;
import com.talromex.kuqi.ui.activity.*;
import com.talromex.kuqi.utils.SDCardUtils;
import com.talromex.xj.koznak.R;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 14: my music, favourites, downloads and the downloaded songs, from home's my music tab. */
@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {

    /**
     * The singleton the app under test also uses; the tests read and change its session, username
     * and valid-code flag directly, so those values carry from one step to the next.
     */
    private final TaskController controller = TaskController.getInstance();

    @Test
    public void guestLogsInFromMyMusicSeesTheSongListAndATapPlays() {
        // Gives the new user song 2, so the list has a row to show after the login; clearing the
        // session afterwards makes home open as a guest.
        String phone = buy("2");
        controller.setSessionId(null); // the app starts logged out
        // A null phone reaches home without logging in on the launcher.
        BasicTabHomeActivity home = myMusicTab(null);
        ListView list = home.findViewById(R.id.song_list);
        assertEquals(app().getString(R.string.guest), text(home, R.id.user_name));
        // With nothing to show, the list still counts its header, so song rows start at position
        // 1.
        assertEquals(1, list.getCount()); // the header alone

        // Tapping the user area on home opens the login screen.
        LoginActivity login = open(home, R.id.layout_user, LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_userPhone)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_password)).setText(TestSupport.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        // The login request is asynchronous; waiting for the screen to finish itself makes the
        // back check below meaningful.
        until(login::isFinishing);
        assertEquals(home, AppStart.back(login));
        // Home fetches the user's list again after the login: the header plus song 2 gives 2.
        until(() -> list.getCount() == 2);
        assertEquals(phone, text(home, R.id.user_name));
        // Inflates row 1 fresh from the adapter, so the name shown can be compared with the Song
        // item behind that row.
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.text_songName);
        assertEquals(((Song) list.getItemAtPosition(1)).getsName(), name.getText().toString());

        // longPress asserts that the menu opens and nothing starts, so the click after it is the
        // first thing that plays.
        longPress(list, 1);
        list.performItemClick(null, 1, 0);
        idle();
        // 2 is the play state this test expects once a tap plays a song.
        assertEquals("2", KuQiApp.mServiceManager.getCurMusicId());
        assertEquals(2, KuQiApp.mServiceManager.getPlayState());
    }

    @Test
    public void twoFavouritesFromTheSongMenuShowAndTheSelectedOneIsDeleted() {
        // The user owns songs 2 and 5, which fill rows 1 and 2 below the header.
        BasicTabHomeActivity home = myMusic("2", "5");
        ListView list = home.findViewById(R.id.song_list);
        for (int row = 1; row <= 2; row++) {
            // Each row's more button opens its menu; await holds until the favourite request
            // returns before the next row is collected.
            more(list, row);
            await(TaskController.ACTION_OPR_USER_FAVORITE_SONG, () -> tap(R.string.collect));
        }
        UserFavoriteSongActivity favourites = open(home, R.id.my_collection, UserFavoriteSongActivity.class);
        ListView songs = favourites.findViewById(R.id.song_listview);
        // Favourites load asynchronously, and this list has no header, so its rows start at 0.
        until(() -> songs.getCount() == 2);
        longPress(songs, 0);

        SongSelectActivity select = open(favourites, R.id.edit_btn, SongSelectActivity.class);
        ListView rows = select.findViewById(R.id.list);
        // Selects the first row; its id is read from the selection adapter so the remaining
        // favourite can be checked to be a different song.
        rows.performItemClick(null, 0, 0);
        String deleted = ((Song) rows.getAdapter().getItem(0)).getsId();
        deleteSelected(favourites, select);
        until(() -> songs.getCount() == 1);
        assertNotEquals(deleted, ((Song) songs.getItemAtPosition(0)).getsId());
        // The count line is two resource strings around the number, e.g. gong + 1 + shou for one
        // song left.
        assertEquals(app().getString(R.string.gong) + 1 + app().getString(R.string.shou), text(favourites, R.id.song_num));
    }

    /** Confirms the selection screen, which hands host the chosen songs. */
    private static void deleteSelected(Activity host, SongSelectActivity select) {
        // The OK button raises a dialog; confirm presses its positive button, and the selection
        // screen must then finish back to host so callers can wait on host's list.
        select.findViewById(R.id.button_ok).performClick();
        confirm();
        assertEquals(host, AppStart.back(select));
    }

    @Test
    public void freeSongDownloadsShowsInBothScreensPlaysFromItsFileIsTheRingtoneAndIsDeleted() throws Exception {
        BasicTabHomeActivity home = myMusic("2");
        ListView list = home.findViewById(R.id.song_list);
        // Read before downloading; the download manager's record must later show this same name.
        String shown = ((Song) list.getItemAtPosition(1)).getsName(); // in the user's language
        more(list, 1);
        // Tapping download fetches the song's names in all languages first; reply keeps that
        // response to compare with the download table.
        GetAllLanInfoResponse names = reply(await(TaskController.ACTION_GET_ALL_LAN_INFO, () -> tap(R.string.download)));
        // await runs Host.runDownloads and waits for the listen-song-download action the queued
        // download fires.
        await(TaskController.ACTION_LISTEN_SONG_DOWNLOAD, Host::runDownloads, 5);

        // The file's path depends on the logged-in username and the song id.
        File file = SDCardUtils.getSongFileBySongId(controller.getUsername(), "2");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The stored file starts with the EncryptConfig.getMxrp() text, compared over exactly that
        // text's length in bytes.
        assertEquals(EncryptConfig.getMxrp(), new String(bytes, 0, EncryptConfig.getMxrp().length()));
        // The download row must hold the three names in the order getSongName1, getSongName2,
        // getSongName3.
        try (Cursor row = DatabaseHelper.getInstance(app()).rawQuery(
                "select musicname, musicname_ug, musicname_ug_new from download where songid='2'", null)) {
            assertTrue(row.moveToFirst());
            assertArrayEquals(new String[] {names.getSongName1(), names.getSongName2(), names.getSongName3()},
                    new String[] {row.getString(0), row.getString(1), row.getString(2)});
        }

        // The downloaded list has no header, so row 0 is song 2.
        DownloadedSongActivity downloaded = open(home, R.id.my_download, DownloadedSongActivity.class);
        ((ListView) downloaded.findViewById(R.id.song_listview)).performItemClick(null, 0, 0);
        idle();
        assertEquals(2, KuQiApp.mServiceManager.getPlayState());
        // A downloaded song plays through the local HTTP URL with source=local and the URL-encoded
        // file path, not the remote stream.
        String url = MediaManager.getInstance(app()).getLocalHTTPURL(KuQiApp.mServiceManager.getCurMusic())
                + "?source=local&filePath=" + URLEncoder.encode(file.getPath(), "UTF-8");
        assertEquals(DataSource.toDataSource(url), player.getDataSource());

        AppStart.back(downloaded);
        // Back on home first, since the download manager opens from home's layout_download view.
        DownloadActivity manager = open(home, R.id.layout_download, DownloadActivity.class);
        ExpandableListView groups = manager.findViewById(R.id.list);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        // Group 0 lists the queue, now empty; group 1 holds the finished downloads.
        assertEquals(0, adapter.getChildrenCount(0)); // the queue
        View record = adapter.getChildView(1, 0, true, null, groups);
        assertEquals(shown, ((TextView) record.findViewById(R.id.text_name)).getText().toString());
        // The record's more button opens a menu that includes setting the phone ring.
        record.findViewById(R.id.list_item_more).performClick();
        tap(R.string.set_moblie_ring);
        // Reads the default ringtone URI the app set, then compares its content byte for byte with
        // the file.
        Uri ring = RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app().getContentResolver().openInputStream(ring)) {
            assertArrayEquals(bytes, in.readAllBytes()); // the downloaded file is the phone's ringtone
        }
        // The edit button sits in group 1's header view and opens the selection screen.
        adapter.getGroupView(1, true, null, groups).findViewById(R.id.button_edit).performClick();
        SongSelectActivity select = AppStart.follow(manager);
        // Select all, then confirm, deletes every finished download.
        select.findViewById(R.id.check_selectAll).performClick();
        deleteSelected(manager, select);
        until(() -> adapter.getChildrenCount(1) == 0); // after the delete's AsyncTask
        // Deleting the record also removes the song file.
        assertFalse(file.exists());
    }

    @Test
    public void afterAFreeDownloadOpeningAPaidSongsMenuDownloadsNothing() {
        // A new user with no bought songs, so both songs below arrive only as favourites.
        BasicTabHomeActivity home = myMusic();
        for (String id : new String[] {"2", "9"}) {
            // Favourites song 2, which is free, and song 9, which is paid, straight through the
            // controller rather than the menus.
            await(TaskController.ACTION_OPR_USER_FAVORITE_SONG, () -> controller.addUserFavoriteSong(app(), id));
        }
        UserFavoriteSongActivity favourites = open(home, R.id.my_collection, UserFavoriteSongActivity.class);
        ListView songs = favourites.findViewById(R.id.song_listview);
        until(() -> songs.getCount() == 2);
        // The order of the favourites is not fixed here, so find song 2's row; the paid song is
        // then at 1 - free.
        int free = "2".equals(((Song) songs.getItemAtPosition(0)).getsId()) ? 0 : 1;
        // Opening a row's menu fetches the song's language info; the download tap below fetches it
        // again.
        await(TaskController.ACTION_GET_ALL_LAN_INFO, () -> more(songs, free));
        await(TaskController.ACTION_GET_ALL_LAN_INFO, () -> tap(R.string.download));
        await(TaskController.ACTION_LISTEN_SONG_DOWNLOAD, Host::runDownloads, 5);
        assertTrue(SDCardUtils.getSongFileBySongId(controller.getUsername(), "2").exists());

        // Opening the paid song's menu shows its price dialog, and the negative button declines
        // it.
        await(TaskController.ACTION_GET_ALL_LAN_INFO, () -> more(songs, 1 - free)); // its price only
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        idle();
        // Running the queue after declining must leave song 9 neither queued nor written to a
        // file.
        Host.runDownloads();
        assertFalse(DownloadQueue.getQueue(app()).isSongInQueue("9"));
        assertFalse(SDCardUtils.getSongFileBySongId(controller.getUsername(), "9").exists());
    }

    @Test
    public void paidSongFromFavouritesIsNotDownloadedUnpaidAndPlaysWithoutLyricsOrSeeking() {
        BasicTabHomeActivity home = myMusic();
        // Only the paid song 9 is a favourite, so it is row 0.
        await(TaskController.ACTION_OPR_USER_FAVORITE_SONG, () -> controller.addUserFavoriteSong(app(), "9"));
        UserFavoriteSongActivity favourites = open(home, R.id.my_collection, UserFavoriteSongActivity.class);
        ListView songs = favourites.findViewById(R.id.song_listview);
        until(() -> songs.getCount() == 1);
        await(TaskController.ACTION_GET_ALL_LAN_INFO, () -> more(songs, 0)); // its price
        // The download tap leads to the code dialog first, then the price.
        tap(R.string.download);
        try {
            passValidCode(favourites); // asked first
            TextView price = ShadowDialog.getLatestDialog().findViewById(R.id.text_message);
            // The message formats the price 2f into download_song_price_comfirm.
            assertEquals(app().getString(R.string.download_song_price_comfirm, 2f), price.getText().toString());
            // Confirming the price sends the download; the server answers 1003, which this test
            // takes as unpaid.
            DownloadSongResponse unpaid = reply(await(TaskController.ACTION_DOWNLOAD_SONG, Screens::confirm));
            assertEquals("1003", unpaid.getRespCode());
        } finally {
            // Clears the valid-code flag on the shared controller even when an assertion above
            // fails, so it does not carry into other tests.
            controller.setValidCodeSucceed(false);
        }
        idle();
        assertEquals(app().getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
        // Running the queue after the failed payment must not write song 9.
        Host.runDownloads();
        assertFalse(SDCardUtils.getSongFileBySongId(controller.getUsername(), "9").exists());

        // nowPlaying plays row 0 and opens now playing from the favourites screen's player bar.
        LrcShowActivity lrc = nowPlaying(favourites, songs, 0); // whose lyric request fails meanwhile
        assertEquals("9", KuQiApp.mServiceManager.getCurMusicId());
        // No lyric lines load, so the list is empty and the empty text shows instead.
        assertEquals(0, ((ListView) lrc.findViewById(R.id.lyricshow)).getCount());
        assertEquals(View.VISIBLE, lrc.findViewById(R.id.lyric_empty).getVisibility());
        assertFalse(lrc.findViewById(R.id.playback_seekbar).isEnabled()); // a paid song not bought
    }
}
