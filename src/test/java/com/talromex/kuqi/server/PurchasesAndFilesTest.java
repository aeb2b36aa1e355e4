/*
 * Checks the requests of TaskController that write files or depend on payment, against the local
 * test server. It covers lyrics written into the lyric directory, a song file that a second
 * download completes after truncation, a purchase that follows the server's paid flag, signed logo
 * URLs and the update check. Song downloads go through the download helper, which runs the queued
 * work inside the await block so the broadcast arrives while await is listening.
 */
package com.talromex.kuqi.server;

import static com.talromex.kuqi.TestSupport.await;
import static com.talromex.kuqi.TestSupport.event;
import static com.talromex.kuqi.TestSupport.reply;
import static com.talromex.kuqi.controller.TaskController.ACTION_DOWNLOAD_SONG;
import static com.talromex.kuqi.controller.TaskController.ACTION_LISTEN_SONG_LRC;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talromex.kuqi.Host;
import com.talromex.kuqi.TestSupport;
import com.talromex.kuqi.config.EncryptConfig;
import com.talromex.kuqi.controller.DownloadQueue;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.CheckUpdateResponse;
import com.talromex.kuqi.controller.response.DownloadSongResponse;
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.controller.response.GetSongByUserSongListResponse;
import com.talromex.kuqi.utils.SDCardUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 6: purchases, lyric and song files, images and the update check, through the app's code. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesAndFilesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TaskController controller = TaskController.getInstance();

    @Test
    public void lyricFileLandsWhereLrcShowActivityReadsIt() throws Exception {
        // The path is built in the lyric directory from SDCardUtils, and song 1's file must begin
        // with its title tag, its artist tag and the first timed line.
        File lrc = new File(SDCardUtils.getLrcDirectoryPath(), "Kok Asman.lrc");
        assertEquals(2, event(await(ACTION_LISTEN_SONG_LRC, () -> controller.listenSongLrc(context, "1", lrc.getPath()))));
        String text = new String(Files.readAllBytes(lrc.toPath()), UTF_8);
        assertTrue(text.startsWith("[ti:Kok Asman]\n[ar:Aken]\n[00:00.50]"));
        assertTrue(lrc.length() > 100); // LrcShowActivity fetches again at 100 bytes or less
        File none = new File(SDCardUtils.getLrcDirectoryPath(), "Baghche.lrc");
        // Song 9 answers event 4 instead of 2, and no lyric text is read for it.
        assertEquals(4, event(await(ACTION_LISTEN_SONG_LRC, () -> controller.listenSongLrc(context, "9", none.getPath()))));
    }

    @Test
    public void songFileComesThroughDownloadQueueAndResumesByRange() throws Exception {
        Song song = new Song();
        song.setsId("2");
        GetAllLanInfoResponse names = reply(await(TaskController.ACTION_GET_ALL_LAN_INFO, () -> controller.getAllLanInfo(context, "2")));
        // The path depends on the current username and the song, so both download passes must end
        // up writing this same file. The names response is fetched first because
        // listenSongDownload takes it.
        File file = new File(SDCardUtils.getSongFilePath(controller.getUsername(), song));
        assertEquals(2, event(download(song, names)));
        byte[] whole = Files.readAllBytes(file.toPath());
        // The stored file begins with the EncryptConfig header text. getMxrpSize bytes in, the
        // audio itself starts with its RIFF tag.
        int header = EncryptConfig.getMxrpSize();
        assertEquals(EncryptConfig.getMxrp(), new String(whole, 0, EncryptConfig.getMxrp().length(), US_ASCII));
        assertEquals("RIFF", new String(whole, header, 4, US_ASCII));
        // This cuts the file to the header plus 1000 bytes of audio, so the second download finds
        // a partial file. Its result must equal the first whole file byte for byte, so any gap,
        // repeated data or duplicated header fails the comparison.
        try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
            cut.setLength(header + 1000);
        }
        assertEquals(2, event(download(song, names)));
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void purchaseAnswersUnpaidThenJoinsTheSongListWhenPaid() {
        TestSupport.signIn();
        Intent unpaid = await(ACTION_DOWNLOAD_SONG, () -> controller.downloadSong(context, "1"));
        // Signed in, but with the server's paid flag off, the purchase answers respCode 1003.
        assertEquals("1003", TestSupport.<DownloadSongResponse>reply(unpaid).getRespCode());
        // The flag lives on the shared test server. It is reset in finally, so a failing assertion
        // cannot leave later tests running as paid.
        TestSupport.server().setPaid(true);
        try {
            assertEquals(2, event(await(ACTION_DOWNLOAD_SONG, () -> controller.downloadSong(context, "1"))));
        } finally {
            TestSupport.server().setPaid(false);
        }
        GetSongByUserSongListResponse bought = reply(await(TaskController.ACTION_GET_SONG_BY_USER_SONG_LIST,
                () -> controller.getSongByUserSongList(context, "")));
        assertEquals(1, bought.getSongObjList().size());
        assertEquals("1", bought.getSongObjList().get(0).getsId());
    }

    @Test
    public void logoUrlGivesAPngOnlyWhenSigned() throws Exception {
        // This is called only for its side effect, before any request is made; its result is
        // unused.
        TestSupport.server();
        // The URL carries a verifyData parameter. With it, the server sends a PNG that is 64
        // pixels wide. The same URL with verifyData replaced by 0 gets 403.
        String url = controller.produceGetSongLogoUrl(2, "3");
        HttpURLConnection image = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("image/png", image.getContentType());
        try (InputStream in = image.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertEquals(64, bitmap.getWidth());
        }
        URL forged = new URL(url.replaceAll("verifyData=\\w+", "verifyData=0"));
        assertEquals(403, ((HttpURLConnection) forged.openConnection()).getResponseCode());
    }

    @Test
    public void updateCheckParsesTheVersion() {
        CheckUpdateResponse update = reply(await(TaskController.ACTION_CHECK_UPDATE, () -> controller.checkUpdate(context)));
        // fileVersion arrives as text, so it is parsed before it is compared with 2.
        assertEquals(2, Integer.parseInt(update.getFileVersion()));
        assertTrue(update.getDownloadUrl().startsWith("http://127.0.0.1:18088/"));
    }

    /** Does the system's part: the service DownloadQueue.enqueue starts is created and started. */
    private Intent download(Song song, GetAllLanInfoResponse names) {
        return await(TaskController.ACTION_LISTEN_SONG_DOWNLOAD, () -> {
            controller.listenSongDownload(context, song, names);
            Host.runDownloads();
        });
    }
}
