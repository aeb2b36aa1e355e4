/*
 * Round-trips rows through DownloadedSongDao, FavoriteInfoDao, TempSongListDao, SearchOptionsDao
 * and AnalysisDao on the Robolectric application's database. Song rows come from one helper, and
 * the downloaded-song test switches the app language through SettingUtil between reads to see
 * which stored name the DAO returns.
 */
package com.talromex.kuqi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.controller.task.option.SearchOptions;
import com.talromex.kuqi.utils.Language;
import com.talromex.kuqi.utils.SettingUtil;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each DAO writes and reads back through DatabaseHelper's schema.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    /**
     * Robolectric builds a fresh application for each test, so every test starts from empty
     * tables; the _id check below depends on that.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills only the fields the DAOs are checked on; the singer and ring ids derive from the id,
     * so "7" gives "s7" and "r7".
     */
    private static Song song(String id, String name) {
        Song song = new Song();
        song.setsId(id);
        song.setsName(name);
        song.setSingerName("Singer " + id);
        song.setSingerId("s" + id);
        song.setRingId("r" + id);
        song.setSongPrice(2f);
        return song;
    }

    @Test
    public void downloadedSongKeepsTheNameOfEachLanguage() {
        // Gson's default parsing is lenient, so it accepts the unquoted keys and single-quoted
        // values; these per-language names are stored alongside the song.
        GetAllLanInfoResponse names = new Gson().fromJson("{songName1:'Zh',songName2:'Ug',"
                + "songName3:'UgNew',singerName1:'A1',singerName2:'A2',singerName3:'A3',"
                + "singerId:'s1',songPrice:1.5,ringPrice:0.5}", GetAllLanInfoResponse.class);
        DownloadedSongDao dao = new DownloadedSongDao(context);
        // The song's own name "x" never comes back; reads return one of the per-language names
        // from the response.
        dao.add("138", song("1", "x"), "/sdcard/1.mp3", names);

        // The language is applied when get() reads, not when add() writes, so one stored row
        // answers in either language.
        SettingUtil.setLanguage(context, Language.LANGUAGE_ZH_CN);
        LocalSong zh = dao.get("138", false).get(0);
        assertEquals("Zh", zh.musicName);
        assertEquals("/sdcard/1.mp3", zh.data);
        assertEquals(1.5f, zh.songPrice, 0f);
        SettingUtil.setLanguage(context, Language.LANGUAGE_UG_CN);
        // Under LANGUAGE_UG_CN the artist comes from singerName2, while ZH_CN gave songName1
        // above.
        assertEquals("A2", dao.get("138", true).get(0).artist);
        // hasData matches both the user and the song id, so the same song under another user is
        // not found.
        assertTrue(dao.hasData("138", "1"));
        assertFalse(dao.hasData("other", "1"));

        dao.deleteBySongId("138", "1");
        assertTrue(dao.get("138", true).isEmpty());
    }

    @Test
    public void favouriteTempListSearchAndAnalysisRowsReadBack() {
        FavoriteInfoDao favourites = new FavoriteInfoDao(context);
        favourites.saveMusicInfo(song("7", "Fav"));
        assertTrue(favourites.hasData("7"));
        assertEquals("Fav", favourites.getMusicInfo().get(0).getsName());

        TempSongListDao temp = new TempSongListDao(context);
        temp.saveMusicInfo(song("8", "Temp"), "/data/8");
        assertEquals("/data/8", temp.getData("8"));
        temp.saveMusicInfo(song("9", "Next"), "/data/9");
        // Rows are numbered from 1 in insertion order, so the second saved song has _id 2.
        assertEquals(2, temp.getTempSongById("9")._id); // the row's own id
        temp.deleteTable();
        assertEquals(0, temp.getDataCount());

        SearchOptionsDao searches = new SearchOptionsDao(context);
        SearchOptions options = new SearchOptions("love");
        options.setScope(SearchOptions.SEARCH_SCOPE_SINGER);
        searches.add(options);
        ArrayList<SearchOptions> saved = searches.get();
        assertEquals("love", saved.get(0).getKey());
        assertEquals(SearchOptions.SEARCH_SCOPE_SINGER, saved.get(0).getScope());

        AnalysisDao analysis = new AnalysisDao(context);
        // Seven rows with durations 0 to 6 for the same action.
        for (int i = 0; i < 7; i++) {
            AnalysisDao.Analysis row = new AnalysisDao.Analysis();
            row.setAction(AnalysisDao.Analysis.ACTION_LISTEN);
            row.setDuration(i);
            row.setTime("t" + i);
            row.setNetwork("WIFI");
            analysis.add(row);
        }
        // at most five rows are kept per action, the latest ones
        ArrayList<AnalysisDao.Analysis> rows = analysis.get(AnalysisDao.Analysis.ACTION_LISTEN);
        assertEquals(5, rows.size());
        // The five kept rows carry durations 2 to 6, oldest first, so the last one holds 6.
        assertEquals(6, rows.get(4).getDuration());
    }
}
