/*
 * Checks the catalogue answers that TaskController gets from the local test server, with one kind
 * of request per test. Each test wraps a controller call in await with the action it expects.
 * reply turns the delivered Intent into the typed response, and the helpers reduce songs or names
 * to string lists, so a whole order can be compared in one assertion. Only the favourite and
 * comment tests call TestSupport.signIn first; the other requests go out as they are.
 */
package com.talromex.kuqi.server;

import static com.talromex.kuqi.TestSupport.respCode;
import static com.talromex.kuqi.TestSupport.await;
import static com.talromex.kuqi.TestSupport.event;
import static com.talromex.kuqi.TestSupport.reply;
import static com.talromex.kuqi.controller.TaskController.ACTION_GET_SONG_BY_TYPE;
import static com.talromex.kuqi.controller.TaskController.ACTION_GET_SONG_TYPE;
import static com.talromex.kuqi.controller.TaskController.ACTION_GET_USER_FAVORITE_SONG;
import static com.talromex.kuqi.controller.TaskController.ACTION_OPR_USER_FAVORITE_SONG;
import static com.talromex.kuqi.controller.TaskController.ACTION_SEARCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.talromex.kuqi.TestSupport;
import com.talromex.kuqi.config.HotSongsConfig;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Singer;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.model.SongType;
import com.talromex.kuqi.controller.response.GetAdvertResponse;
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.controller.response.GetRadioTypeResponse;
import com.talromex.kuqi.controller.response.GetSingerByTypeResponse;
import com.talromex.kuqi.controller.response.GetSingerTypeResponse;
import com.talromex.kuqi.controller.response.GetSongBySingerResponse;
import com.talromex.kuqi.controller.response.GetSongByTopSongListResponse;
import com.talromex.kuqi.controller.response.GetSongByTypeResponse;
import com.talromex.kuqi.controller.response.GetSongTypeResponse;
import com.talromex.kuqi.controller.response.GetUserFavoriteSongResponse;
import com.talromex.kuqi.controller.response.SearchResponse;
import com.talromex.kuqi.controller.task.option.SearchOptions;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 5: the catalogue from stubs/standin/server/catalogue.json, in the app's default language
 * (2), so names are the data file's second ones.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the instance getInstance returns, so requests go through the app's own controller
     * code rather than a copy made for the test.
     */
    private final TaskController controller = TaskController.getInstance();

    @Test
    public void songTypesAndTheirChildren() {
        // An empty parent id asks for the top level. Its first entry must report isHaveLeaf, and
        // its own id is then passed back to list its two children in the order the server gives.
        GetSongTypeResponse root = reply(await(ACTION_GET_SONG_TYPE, () -> controller.getSongType(context, "")));
        SongType folk = root.getSongTypeList().get(0);
        assertEquals("Xelq Naxshisi", folk.getStName());
        assertTrue(folk.isHaveLeaf());
        GetSongTypeResponse children = reply(await(ACTION_GET_SONG_TYPE, () -> controller.getSongType(context, folk.getStId())));
        assertEquals(List.of("Muqam", "Dolan"), map(children.getSongTypeList(), SongType::getStName));
    }

    @Test
    public void songsByTypeComePagedAndSorted() {
        // getSongByType returns a serial id at once, and a lambda cannot assign a local, so this
        // one-slot array carries the id out. Comparing it with the id echoed in the reply ties the
        // reply to this request.
        String[] serialId = new String[1];
        Intent first = await(ACTION_GET_SONG_BY_TYPE, () -> serialId[0] = controller.getSongByType(context, "1", 1, 5, 1));
        GetSongByTypeResponse page1 = reply(first);
        assertEquals(serialId[0], page1.getSerialId());
        // Type 1 is read five songs at a time, and the last argument is the number of the first
        // song. Beginning at 1 gives these five, at 6 the two that remain, and at 11 an empty list
        // rather than an error. The order is checked whole and is not id order.
        assertEquals(List.of("2", "9", "3", "1", "13"), ids(page1.getSongObjList()));
        assertEquals(List.of("5", "10"), ids(songsByType(6)));
        assertEquals(List.of(), ids(songsByType(11)));
    }

    @Test
    public void singerTypesSingersAndTheirSongs() {
        GetSingerTypeResponse types = reply(await(TaskController.ACTION_GET_SINGER_TYPE, () -> controller.getSingerType(context, "")));
        assertEquals("Yekke", types.getSingerTypeList().get(0).getSitName());
        // The first singer type's id picks its singers, listed by name. The first of those, Aken,
        // then picks the three songs.
        GetSingerByTypeResponse singers = reply(await(TaskController.ACTION_GET_SINGER_BY_TYPE,
                () -> controller.getSingerByType(context, types.getSingerTypeList().get(0).getSitId(), 1, 20, 1)));
        assertEquals(List.of("Aken", "Mariya", "Pahati", "Saniye"), map(singers.getSingerObjList(), Singer::getSingerName));
        GetSongBySingerResponse songs = reply(await(TaskController.ACTION_GET_SONG_BY_SINGER,
                () -> controller.getSongBySinger(context, singers.getSingerObjList().get(0).getSingerId(), 1, 20, 1)));
        assertEquals(List.of("7", "1", "13"), ids(songs.getSongObjList()));
    }

    @Test
    public void radioTypesAndTheirSongs() {
        GetRadioTypeResponse radios = reply(await(TaskController.ACTION_GET_RADIO_TYPE, () -> controller.getRadioType(context, "0")));
        // Names are read through the language-2 getter. Songs of radio type 2 come back under
        // ACTION_GET_SONG_BY_TYPE, the same action as songs by type, so that is what await must
        // wait for.
        assertEquals(List.of("Etigen", "Kechqurun"), map(radios.getRadioTypeList(), r -> r.getRadioName_2()));
        GetSongByTypeResponse songs = reply(await(ACTION_GET_SONG_BY_TYPE,
                () -> controller.getSongByRadioType(context, "2", 0, 20, 1)));
        assertEquals(List.of("3", "4", "7", "8", "10", "12"), ids(songs.getSongObjList()));
    }

    @Test
    public void topListByTheIdConfigGives() {
        // The list id comes from HotSongsConfig, so this follows whichever id the app itself uses
        // for its hot list; all six songs arrive in this order.
        GetSongByTopSongListResponse hot = reply(await(TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST,
                () -> controller.getSongByTopSongList(context, HotSongsConfig.getHotSong(), 10, 1)));
        assertEquals(List.of("1", "4", "7", "2", "9", "12"), ids(hot.getSongObjList()));
    }

    @Test
    public void searchByContainsByPrefixAndWithoutMatch() {
        // Song 2 contains "bul" but not at its start, so prefix mode drops it and keeps only 6. A
        // key that nothing contains yields an empty list, not an error.
        assertEquals(List.of("2", "6"), ids(search("bul", SearchOptions.SEARCH_MODE_ALL_MATCH)));
        assertEquals(List.of("6"), ids(search("bul", SearchOptions.SEARCH_MODE_PREFIX_MATCH)));
        assertEquals(List.of(), ids(search("zzz", SearchOptions.SEARCH_MODE_ALL_MATCH)));
    }

    @Test
    public void allLanguageInfoOfASong() {
        // Song 3 gives its name once for each of the three languages. Singer and price come with
        // it, and a delta of 0 works because 1.5 is exact in a float.
        GetAllLanInfoResponse info = reply(await(TaskController.ACTION_GET_ALL_LAN_INFO, () -> controller.getAllLanInfo(context, "3")));
        assertEquals(List.of("Shan Gu", "Jilgha", "Jilghisi"), List.of(info.getSongName1(), info.getSongName2(), info.getSongName3()));
        assertEquals("Saniye", info.getSingerName2());
        assertEquals(1.5f, info.getSongPrice(), 0f);
    }

    @Test
    public void adverts() {
        GetAdvertResponse adverts = reply(await(TaskController.ACTION_GET_ADVERT, () -> controller.getAdvert(context)));
        assertEquals(2, adverts.getAdvertList().size());
        assertTrue(adverts.getAdvertList().get(0).getLinkUrl().startsWith("http://127.0.0.1:18088/"));
    }

    @Test
    public void favouriteIsAddedListedAndDeletedButNotAddedTwice() {
        TestSupport.signIn();
        // A signed-in add gives event 2. Adding the same song again answers respCode 1002 instead,
        // and the list still holds "3" only once. The delete gives event 2 again and leaves the
        // list empty.
        assertEquals(2, event(await(ACTION_OPR_USER_FAVORITE_SONG, () -> controller.addUserFavoriteSong(context, "3"))));
        Intent twice = await(ACTION_OPR_USER_FAVORITE_SONG, () -> controller.addUserFavoriteSong(context, "3"));
        assertEquals("1002", respCode(twice));
        assertEquals(List.of("3"), ids(favourites()));
        assertEquals(2, event(await(ACTION_OPR_USER_FAVORITE_SONG, () -> controller.deleteUserFavoriteSong(context, "3"))));
        assertEquals(List.of(), ids(favourites()));
    }

    @Test
    public void commentIsAdded() {
        TestSupport.signIn();
        assertEquals(2, event(await(TaskController.ACTION_ADD_COMMENT, () -> controller.addComment(context, "More muqam, please"))));
    }

    /**
     * Pages of type 1, five songs each; beginNo is the number of the first song asked for, as in
     * songsByTypeComePagedAndSorted.
     */
    private List<Song> songsByType(int beginNo) {
        GetSongByTypeResponse page = reply(await(ACTION_GET_SONG_BY_TYPE, () -> controller.getSongByType(context, "1", 1, 5, beginNo)));
        return page.getSongObjList();
    }

    private List<Song> search(String key, int mode) {
        // The mode must be set on the options before search is called, since the options object is
        // what the controller receives.
        SearchOptions options = new SearchOptions(key);
        options.setMode(mode);
        SearchResponse found = reply(await(ACTION_SEARCH, () -> controller.search(context, options)));
        return found.getSongObjList();
    }

    private List<Song> favourites() {
        GetUserFavoriteSongResponse list = reply(await(ACTION_GET_USER_FAVORITE_SONG, () -> controller.getUserFavoriteSong(context)));
        return list.getSongObjList();
    }

    private static List<String> ids(List<Song> songs) {
        return map(songs, Song::getsId);
    }

    /**
     * Keeps the items' order, and an empty list maps to an empty list, so whole sequences can be
     * compared with List.of.
     */
    private static <T> List<String> map(List<T> items, Function<T, String> f) {
        return items.stream().map(f).collect(Collectors.toList());
    }
}
