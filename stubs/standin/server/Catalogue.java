/*
 * Stand-in for the app's music platform backend, which can't be had (see MusicPlatformServer).
 * The catalogue read from catalogue.json: types, singers, songs, top lists, adverts and search,
 * answered in the asked language, plus the lyric and audio bytes of a song.
 */
package standin.server;

import static standin.server.Call.NO_DATA;
import static standin.server.Call.OK;
import static standin.server.Call.json;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

final class Catalogue {

    /** Any catalogue entry; each kind fills the fields it needs. Names are [language 1, 2, 3]. */
    static final class Item {
        String id;
        String parent = "";
        String singer;
        String ringId;
        String logoPath;
        String linkUrl;
        String lrc;
        String[] name = {};
        String[] types = {};
        String[] radios = {};
        String[] songs = {};
        float songPrice;
        float ringPrice;
        int seconds = 3;
        int listens;
        int downloads;

        String name(int language) {
            return name.length == 0 ? "" : name[Math.min(language, name.length) - 1];
        }
    }

    /** The layout of catalogue.json. */
    static final class Data {
        List<Item> songTypes, singerTypes, radioTypes, wishTypes, wishes, singers, songs, topLists, adverts;
        Item special, userSongList;
        LinkedHashMap<String, String> update;
        List<Accounts.User> accounts;
    }

    final Data data;
    /** protocal://ip:port/, which relative links in the data file are joined to. */
    private final String base;
    private final String specialUrl;

    Catalogue(Data data, String base, String specialUrl) {
        this.data = data;
        this.base = base;
        this.specialUrl = specialUrl;
    }

    void register(Map<String, Function<Call, String>> c) {
        c.put("MP_COMMAND_GET_SONG_TYPE", r -> types(r, data.songTypes, "stId", "songTypeList"));
        c.put("MP_COMMAND_GET_SINGER_TYPE", r -> types(r, data.singerTypes, "sitId", "singerTypeList"));
        c.put("MP_COMMAND_GET_RADIO_TYPE", r -> types(r, data.radioTypes, "radioId", "radioTypeList"));
        c.put("MP_COMMAND_GET_WISH_TYPE", r -> types(r, data.wishTypes, "wtId", "wishTypeList"));
        c.put("MP_COMMAND_GET_SONG_BY_TYPE",
                r -> songs(r, tagged(data.songs, s -> s.types, data.songTypes, r.str("stId"))));
        c.put("COMMAND_GET_SONG_BY_RADIO_TYPE",
                r -> songs(r, tagged(data.songs, s -> s.radios, data.radioTypes, r.str("radioId"))));
        c.put("MP_COMMAND_GET_SONG_BY_SINGER",
                r -> songs(r, filter(data.songs, s -> s.singer.equals(r.str("singerId")))));
        c.put("MP_COMMAND_GET_SINGER_BY_TYPE",
                r -> singers(r, tagged(data.singers, g -> g.types, data.singerTypes, r.str("sitId"))));
        c.put("MP_COMMAND_GET_SINGER", r -> {
            List<Item> songs = tagged(data.songs, s -> s.types, data.songTypes, r.str("stId"));
            return singers(r, filter(data.singers, g -> songs.stream().anyMatch(s -> s.singer.equals(g.id))));
        });
        c.put("MP_COMMAND_GET_WISH_BY_TYPE", r -> r.page("wishObjList",
                map(tagged(data.wishes, w -> w.types, data.wishTypes, r.str("wtId")),
                        w -> json("wishId", w.id, "wishContent", w.name(r.language())))));
        c.put("MP_COMMAND_GET_TOPSONGLIST", r -> r.page("topSongListObjList",
                map(data.topLists, t -> json("tslistId", t.id, "tslistName", t.name(r.language())))));
        c.put("MP_COMMAND_GET_SONG_BY_TOPSONGLIST", r -> {
            Item list = find(data.topLists, r.str("tslistId"));
            return r.page("songObjList", songJson(list == null ? List.of() : songs(list.songs), r.language()));
        });
        c.put("MP_COMMAND_SEARCH", this::search);
        c.put("MP_COMMAND_GET_ALL_LANINFO", this::allLanInfo);
        c.put("MP_COMMAND_GET_ADVERT", r -> r.page("advertList",
                map(data.adverts, a -> json("adId", a.id, "linkUrl", base + a.linkUrl))));
        c.put("MP_COMMAND_SONG_SHARE_SONG", r -> withSong(r, s -> r.out.addProperty("url", specialUrl + "?songId=" + s.id)));
        c.put("MP_COMMAND_LISTEN_SONG_RECORD_POST", r -> withSong(r, s -> s.listens++));
        c.put("MP_COMMAND_LISTEN_SONG_LRC", r -> {
            Item s = song(r.str("songId"));
            if (s == null || s.lrc == null) {
                return NO_DATA;
            }
            r.body = s.lrc.getBytes(StandardCharsets.UTF_8);
            return OK;
        });
        c.put("MP_COMMAND_LISTEN_SONG", r -> withSong(r, s -> r.body = Media.wav(s)));
        c.put("MP_COMMAND_DOWNLOAD_SONG_FILE", r -> withSong(r, s -> {
            if (r.range == null) {
                s.downloads++; // a download from the start, not a resumed one
            }
            r.body = Media.wav(s);
        }));
    }

    Item song(String id) {
        return find(data.songs, id);
    }

    Item singer(String id) {
        return find(data.singers, id);
    }

    /** The song whose ring this is. */
    Item ring(String ringId) {
        return ringId == null ? null : data.songs.stream().filter(s -> ringId.equals(s.ringId)).findFirst().orElse(null);
    }

    /** What a GET_IMG type names: 2 and 5 singer, 4 song or radio type, 6 singer type, 7 advert. */
    Item imageOwner(int type, String id) {
        switch (type) {
        case 2:
        case 5:
            return singer(id);
        case 4:
            Item songType = find(data.songTypes, id);
            return songType != null ? songType : find(data.radioTypes, id);
        case 6:
            return find(data.singerTypes, id);
        case 7:
            return find(data.adverts, id);
        default:
            return null;
        }
    }

    List<Item> songs(Iterable<String> ids) {
        List<Item> songs = new ArrayList<>();
        for (String id : ids) {
            Item s = song(id);
            if (s != null) {
                songs.add(s);
            }
        }
        return songs;
    }

    List<Item> songs(String[] ids) {
        return songs(List.of(ids));
    }

    JsonObject songJson(Item s, int language) {
        return json("sId", s.id, "sName", s.name(language), "singerId", s.singer,
                "singerName", singer(s.singer).name(language), "ringId", s.ringId, "sMode", 1,
                "songPrice", s.songPrice, "ringPrice", s.ringPrice);
    }

    List<JsonObject> songJson(List<Item> songs, int language) {
        return map(songs, s -> songJson(s, language));
    }

    /** Runs then on the request's song, or answers 007 when there is no such song. */
    String withSong(Call r, Consumer<Item> then) {
        Item s = song(r.str("songId"));
        if (s == null) {
            return NO_DATA;
        }
        then.accept(s);
        return OK;
    }

    static Item find(List<Item> items, String id) {
        for (Item item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The children of the asked type ("" and "0" are the root), with isHaveLeaf 1 where they have their own. */
    private String types(Call r, List<Item> types, String idKey, String listKey) {
        String parent = root(r.str(idKey));
        List<JsonObject> list = new ArrayList<>();
        for (Item t : types) {
            if (t.parent.equals(parent)) {
                int leaf = filter(types, c -> c.parent.equals(t.id)).isEmpty() ? 0 : 1;
                JsonObject o = json(idKey, t.id, "isHaveLeaf", leaf);
                if (listKey.equals("radioTypeList")) {
                    for (int l = 1; l <= 3; l++) {
                        o.addProperty("radioName_" + l, t.name(l));
                    }
                    o.addProperty("parentId", parent.isEmpty() ? "0" : parent);
                    o.addProperty("logoPath", t.logoPath);
                } else {
                    o.addProperty(idKey.replace("Id", "Name"), t.name(r.language()));
                }
                list.add(o);
            }
        }
        return r.page(listKey, list);
    }

    private String songs(Call r, List<Item> songs) {
        return r.page("songObjList", songJson(sorted(songs, r.num("orderType", 0), r.language()), r.language()));
    }

    private String singers(Call r, List<Item> singers) {
        return r.page("singerObjList", map(sorted(singers, r.num("orderType", 0), r.language()),
                g -> json("singerId", g.id, "singerName", g.name(r.language()))));
    }

    /** orderType 1 by name, 2 by listens, 3 by downloads (a singer counts its songs'); else as listed. */
    private List<Item> sorted(List<Item> items, int orderType, int language) {
        List<Item> list = new ArrayList<>(items);
        if (orderType == 1) {
            list.sort(Comparator.comparing(i -> i.name(language).toLowerCase()));
        } else if (orderType == 2 || orderType == 3) {
            list.sort(Comparator.comparingInt((Item i) -> count(i, orderType)).reversed());
        }
        return list;
    }

    private int count(Item item, int orderType) {
        if (item.singer == null) {
            return filter(data.songs, s -> s.singer.equals(item.id)).stream().mapToInt(s -> count(s, orderType)).sum();
        }
        return orderType == 2 ? item.listens : item.downloads;
    }

    /** key against names in the asked language: mode 0 contains, 1 prefix; scope 0 song or singer, 1 song, 2 singer, 3 price. */
    private String search(Call r) {
        int language = r.language();
        int scope = r.num("scope", 0);
        boolean prefix = r.num("mode", 0) == 1;
        String key = r.str("key") == null ? "" : r.str("key").toLowerCase();
        Predicate<String> match = text -> prefix ? text.toLowerCase().startsWith(key) : text.toLowerCase().contains(key);
        return songs(r, filter(data.songs, s -> scope == 3 ? match.test(price(s.songPrice))
                : scope != 2 && match.test(s.name(language)) || scope != 1 && match.test(singer(s.singer).name(language))));
    }

    private String allLanInfo(Call r) {
        return withSong(r, s -> {
            for (int l = 1; l <= 3; l++) {
                r.out.addProperty("songName" + l, s.name(l));
                r.out.addProperty("singerName" + l, singer(s.singer).name(l));
            }
            r.out.addProperty("singerId", s.singer);
            r.out.addProperty("songPrice", s.songPrice);
            r.out.addProperty("ringPrice", s.ringPrice);
        });
    }

    private static String price(float price) {
        return price == (int) price ? String.valueOf((int) price) : String.valueOf(price);
    }

    private static String root(String id) {
        return id == null || id.equals("0") ? "" : id;
    }

    /** The items tagged with the type id or any type below it. */
    private static List<Item> tagged(List<Item> items, Function<Item, String[]> tags, List<Item> types, String id) {
        Set<String> ids = new HashSet<>(Set.of(root(id)));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Item t : types) {
                grew |= ids.contains(t.parent) && ids.add(t.id);
            }
        }
        return filter(items, i -> List.of(tags.apply(i)).stream().anyMatch(ids::contains));
    }

    static <T> List<T> filter(List<T> items, Predicate<T> keep) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            if (keep.test(item)) {
                list.add(item);
            }
        }
        return list;
    }

    static <T> List<JsonObject> map(List<T> items, Function<T, JsonObject> f) {
        List<JsonObject> list = new ArrayList<>();
        for (T item : items) {
            list.add(f.apply(item));
        }
        return list;
    }
}
