/*
 * Drives the app's player the way the home screen does: KuQiApp's ServiceManager plays Song or
 * LocalSong lists, and the bottom bar of BasicTabHomeActivity shows and controls the current song.
 * MediaManager's local HTTP URL serves audio either from a file on storage or relayed from
 * MusicPlatformServer. Host.start() is called before each home screen is built, and the playback
 * tests idle the main looper after each step so that state changes posted there become visible.
 */
package com.talromex.kuqi.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.talromex.kuqi.Host;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.TestSupport;
import com.talromex.kuqi.config.EncryptConfig;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.media.middleware.MediaManager;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.utils.SDCardUtils;
import com.talromex.xj.koznak.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Only the id, name and singer are set; the bottom bar shows them as "name - singer".
     */
    private static Song song(String id, String name) {
        Song song = new Song();
        song.setsId(id);
        song.setsName(name);
        song.setSingerName("Singer");
        return song;
    }

    @Test
    public void listenPausesAndGoesToTheNextSongOnTheBottomBar() {
        Host.start();
        BasicTabHomeActivity home = Robolectric.buildActivity(BasicTabHomeActivity.class).setup().get();
        ArrayList<Song> songs = new ArrayList<Song>(Arrays.asList(song("2", "First"), song("5", "Second")));
        ServiceManager player = KuQiApp.mServiceManager;

        // Starts at index 0, the song with id "2".
        player.listenSong(songs, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.getPlayState());
        TextView name = (TextView) home.findViewById(R.id.musicname_tv);
        assertEquals("First - Singer", name.getText().toString());

        // Clicks go through the view's own listener, as a tap would, and state is read only after
        // idling.
        home.findViewById(R.id.iv_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, player.getPlayState());

        // Next moves to index 1, whose id "5" and name the bar then shows, and the play state
        // returns to 2.
        home.findViewById(R.id.iv_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.getPlayState());
        assertEquals("5", player.getCurMusicId());
        assertEquals("Second - Singer", name.getText().toString());
    }

    @Test
    public void theSameSongTappedInAShorterListPauses() {
        Host.start();
        Robolectric.buildActivity(BasicTabHomeActivity.class).setup();
        ServiceManager player = KuQiApp.mServiceManager;
        ArrayList<LocalSong> songs = new ArrayList<LocalSong>();
        for (String id : new String[] {"1", "2", "3"}) {
            LocalSong local = song(id, "Song " + id).convertToLocalSong();
            // Each data path points under the song directory; the test never writes these files.
            local.data = SDCardUtils.getSongDirectoryPath(null) + "/" + id;
            songs.add(local);
        }
        // Plays the third song of three.
        player.listenLocalSong(songs, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.getPlayState());

        // A new one-element list holding that same song at index 0: the player pauses it as the
        // song already playing, even though the list and index changed.
        player.listenLocalSong(new ArrayList<LocalSong>(songs.subList(2, 3)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, player.getPlayState());
    }

    /**
     * Opens a GET, optionally with a Range header, and asserts the status first; for 400 and above
     * it returns null without reading, because getInputStream throws on an error status.
     */
    private static byte[] get(String url, String range, int expectedCode) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        assertEquals(expectedCode, conn.getResponseCode());
        if (expectedCode >= 400) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 or 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void localProxyServesADownloadBehindItsMarkerAndRelaysARemoteSong() throws Exception {
        // 20000 bytes of a repeating pattern (i * 7 cut to a byte), so any shifted or missing
        // range fails the array comparison.
        byte[] payload = new byte[20000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 7);
        }
        // The file is getMxrpSize() bytes reserved at the front, with the marker's ASCII bytes at
        // its start, followed by the payload.
        byte[] marked = new byte[EncryptConfig.getMxrpSize() + payload.length];
        byte[] marker = EncryptConfig.getMxrp().getBytes("US-ASCII");
        System.arraycopy(marker, 0, marked, 0, marker.length);
        System.arraycopy(payload, 0, marked, EncryptConfig.getMxrpSize(), payload.length);
        File file = new File(SDCardUtils.getSongDirectoryPath(null), "song.mp3");
        Files.write(file.toPath(), marked);
        File missing = new File(SDCardUtils.getSongDirectoryPath(null), "deleted.mp3");

        String base = MediaManager.getInstance(RuntimeEnvironment.getApplication())
                .getLocalHTTPURL(song("3", "Local"));
        // The path is URL-encoded because it travels in the query string.
        String local = base + "?source=local&filePath=" + URLEncoder.encode(file.getPath(), "UTF-8");
        // A full request returns only the payload, so the proxy skips the marker prefix.
        assertArrayEquals(payload, get(local, null, 200));
        // bytes=15000- counts from the payload's start, not the file's, and yields the payload's
        // last 5000 bytes with status 206.
        assertArrayEquals(Arrays.copyOfRange(payload, 15000, 20000), get(local, "bytes=15000-", 206));
        get(local, "bytes=30000-", 416);
        get(base + "?source=local&filePath=" + URLEncoder.encode(missing.getPath(), "UTF-8"), null, 500);
        // A start beyond the 20000-byte payload got 416 above; the request for a file that does
        // not exist got 500 and left no file behind.
        assertFalse(missing.exists());

        // Called for its check: it starts the in-process server, or throws if another process
        // holds the address, before the remote relay is requested.
        TestSupport.server();
        byte[] remote = get(base + "?source=remote", null, 200);
        // Longer than a 44-byte canonical WAV header and starting with RIFF, so the relayed reply
        // carries audio data beyond the header.
        assertTrue(remote.length > 44);
        assertEquals("RIFF", new String(remote, 0, 4, "US-ASCII"));
        // A relayed range must equal the same slice of the full reply, so each request to the
        // relay has to yield the same bytes.
        byte[] tail = get(base + "?source=remote", "bytes=100-", 206);
        assertArrayEquals(Arrays.copyOfRange(remote, 100, remote.length), tail);
        HttpURLConnection partial = (HttpURLConnection) new URL(base + "?source=remote").openConnection();
        partial.setRequestProperty("Range", "bytes=100-");
        // Content-Range is "bytes first-last/total" with an inclusive last byte: for a 1000-byte
        // reply it reads "bytes 100-999/1000".
        assertEquals("bytes 100-" + (remote.length - 1) + "/" + remote.length, partial.getHeaderField("Content-Range"));
    }
}
