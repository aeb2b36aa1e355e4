/*
 * Stand-in for the app's music platform backend, which can't be had (see MusicPlatformServer).
 * Users, sessions, validation codes, subscriptions, purchases, rings, favourites and comments,
 * all kept in memory. Billing answers unpaid (1003) unless setPaid(true) was called.
 */
package standin.server;

import static standin.server.Call.NO_DATA;
import static standin.server.Call.OK;
import static standin.server.Call.json;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

final class Accounts {

    /** The commands whose request carries a session: 006 when it is not a live one. */
    static final Set<String> SESSION_COMMANDS = Set.of("MP_COMMAND_LOGOUT", "MP_COMMAND_GET_USER_INFO",
            "MP_COMMAND_MODIFY_USER_INFO", "MP_COMMAND_MODIFY_USER_PASSWD", "MP_COMMAND_ORDER", "MP_COMMAND_DESTROY",
            "MP_COMMAND_DOWNLOAD_SONG", "MP_COMMAND_DOWNLOAD_RING", "MP_COMMAND_SET_RING", "MP_COMMAND_GIVE_SONG",
            "MP_COMMAND_GIVE_RING", "MP_COMMAND_SEND_SONG", "MP_COMMAND_GET_USERSONGLIST",
            "MP_COMMAND_GET_SONG_BY_USERSONGLIST", "MP_COMMAND_GET_USER_FAVORITE_SONG",
            "MP_COMMAND_OPR_USER_FAVORITE_SONG", "MP_COMMAND_ADD_COMMENT", "MP_COMMAND_GET_COMMENT",
            "MP_COMMAND_GET_WISH_TYPE", "MP_COMMAND_GET_WISH_BY_TYPE");
    static final int RING_LIMIT = 5;
    static final long CODE_LIFE_MILLIS = 5 * 60 * 1000;

    /** A user; the preset accounts of catalogue.json come in with a plain password, hashed on load. */
    static final class User {
        String phone;
        String password;
        String email = "";
        String idNumber = "";
        int sex = 1;
        int orderType;
        boolean defaultPw;
        String ring;
        Set<String> favourites = new LinkedHashSet<>();
        Set<String> songs = new LinkedHashSet<>();
        Set<String> rings = new LinkedHashSet<>();
    }

    private static final class Code {
        final String code;
        final long expires;
        boolean validated;

        Code(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private final Catalogue catalogue;
    private final float orderPrice;
    private final float sendSongPrice;
    private final Map<String, User> users = new HashMap<>();
    /** sessionId to phone; one session a user. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    volatile boolean paid;

    Accounts(Catalogue catalogue, float orderPrice, float sendSongPrice) {
        this.catalogue = catalogue;
        this.orderPrice = orderPrice;
        this.sendSongPrice = sendSongPrice;
        for (User preset : catalogue.data.accounts) {
            preset.password = MusicPlatformServer.md5(preset.password);
            users.put(preset.phone, preset);
        }
    }

    User session(String sessionId) {
        return sessionId == null ? null : users.get(sessions.get(sessionId));
    }

    String lastCode(String receiver) {
        Code code = codes.get(receiver);
        return code == null ? null : code.code;
    }

    void register(Map<String, Function<Call, String>> c) {
        c.put("MP_COMMAND_REGISTER", this::register);
        c.put("MP_COMMAND_LOGIN", this::login);
        c.put("MP_COMMAND_LOGOUT", r -> {
            sessions.remove(r.str("sessionId"));
            return OK;
        });
        c.put("MP_COMMAND_GET_USER_INFO", r -> {
            r.out.addProperty("sex", r.user.sex);
            r.out.addProperty("email", r.user.email);
            r.out.addProperty("orderType", r.user.orderType);
            return OK;
        });
        c.put("MP_COMMAND_MODIFY_USER_INFO", r -> {
            r.user.sex = r.num("sex", r.user.sex);
            r.user.email = r.str("email") == null ? r.user.email : r.str("email");
            return OK;
        });
        c.put("MP_COMMAND_MODIFY_USER_PASSWD", r -> {
            if (!r.user.password.equalsIgnoreCase(String.valueOf(r.str("passwordBf")))) {
                return "008";
            }
            return setPassword(r.user, r.str("passwordAf"));
        });
        c.put("MP_COMMAND_SET_USER_PASSWD", r -> {
            User user = users.get(r.str("userPhone"));
            if (user == null) {
                return "1011";
            }
            Code code = codes.get(user.phone);
            if (code == null || !code.validated) {
                return "1006";
            }
            codes.remove(user.phone);
            return setPassword(user, r.str("password"));
        });
        c.put("MP_COMMAND_SEND_VALIDCODE", this::sendCode);
        c.put("MP_COMMAND_VALID_VALIDCODE", this::validCode);
        c.put("MP_COMMAND_ORDER", r -> r.user.orderType == 1 ? "1005" : bill(orderPrice, () -> r.user.orderType = 1));
        c.put("MP_COMMAND_DESTROY", r -> {
            if (r.user.orderType != 1) {
                return "1004";
            }
            r.user.orderType = 0;
            return OK;
        });
        purchases(c);
        c.put("MP_COMMAND_GET_USERSONGLIST", r -> r.page("userSongListObjList", List.of(json("uslistId",
                catalogue.data.userSongList.id, "uslistName", catalogue.data.userSongList.name(r.language())))));
        c.put("MP_COMMAND_GET_SONG_BY_USERSONGLIST", r -> songList(r, r.user.songs));
        c.put("MP_COMMAND_GET_USER_FAVORITE_SONG", r -> songList(r, r.user.favourites));
        c.put("MP_COMMAND_OPR_USER_FAVORITE_SONG", r -> catalogue.song(r.str("songId")) == null ? NO_DATA
                : favourite(r.user.favourites, r.str("songId"), r.num("oprType", 0)));
        c.put("MP_COMMAND_ADD_COMMENT", r -> {
            String content = r.str("commentContent");
            if (content == null || content.trim().isEmpty()) {
                return "001";
            }
            comments.add(json("commentId", comments.size() + 1, "userPhone", r.user.phone,
                    "commentContent", content, "timestamp", r.str("timestamp")));
            return OK;
        });
        c.put("MP_COMMAND_GET_COMMENT",
                r -> r.page("commentObjList", Catalogue.filter(comments, o -> o.get("userPhone").getAsString().equals(r.user.phone))));
    }

    /** Buying songs and rings, for oneself or for another user (1001 when the receiver has no account). */
    private void purchases(Map<String, Function<Call, String>> c) {
        c.put("MP_COMMAND_DOWNLOAD_SONG", r -> {
            Catalogue.Item s = catalogue.song(r.str("songId"));
            if (s == null) {
                return NO_DATA;
            }
            return r.user.songs.contains(s.id) ? OK : bill(s.songPrice, () -> r.user.songs.add(s.id));
        });
        c.put("MP_COMMAND_DOWNLOAD_RING", r -> buyRing(r.user, r.str("ringId")));
        c.put("MP_COMMAND_GIVE_RING", r -> users.containsKey(r.str("receivePhone"))
                ? buyRing(users.get(r.str("receivePhone")), r.str("ringId")) : "1001");
        c.put("MP_COMMAND_GIVE_SONG", r -> giveSong(r, catalogue.song(r.str("songId")) == null ? 0
                : catalogue.song(r.str("songId")).songPrice));
        // sending a song costs sendSongPrice; a subscriber sends for free
        c.put("MP_COMMAND_SEND_SONG", r -> giveSong(r, r.user.orderType == 1 ? 0 : sendSongPrice));
        c.put("MP_COMMAND_SET_RING", r -> {
            if (!r.user.rings.contains(r.str("ringId"))) {
                return "1009";
            }
            r.user.ring = r.str("ringId");
            return OK;
        });
    }

    private String giveSong(Call r, float price) {
        User receiver = users.get(r.str("receivePhone"));
        Catalogue.Item s = catalogue.song(r.str("songId"));
        if (receiver == null) {
            return "1001";
        }
        return s == null ? NO_DATA : bill(price, () -> receiver.songs.add(s.id));
    }

    private String buyRing(User user, String ringId) {
        Catalogue.Item s = catalogue.ring(ringId);
        if (s == null) {
            return "1009";
        }
        if (user.rings.contains(ringId)) {
            return "1013";
        }
        if (user.rings.size() >= RING_LIMIT) {
            return "1012";
        }
        return bill(s.ringPrice, () -> user.rings.add(ringId));
    }

    /** Charges the phone bill: free items and a paid server deliver, else 1003. */
    private String bill(float price, Runnable deliver) {
        if (price > 0 && !paid) {
            return "1003";
        }
        deliver.run();
        return OK;
    }

    private String register(Call r) {
        String phone = r.str("userPhone");
        String password = r.str("password");
        if (!isPhone(phone)) {
            return "1014";
        }
        if (users.containsKey(phone)) {
            return "011";
        }
        if (password == null || !password.matches("[0-9a-fA-F]{32}")) {
            return "001";
        }
        User user = new User();
        user.phone = phone;
        user.password = password;
        user.sex = r.num("sex", 1);
        user.idNumber = r.str("idNumber") == null ? "" : r.str("idNumber");
        user.email = r.str("email") == null ? "" : r.str("email");
        users.put(phone, user);
        return OK;
    }

    private String login(Call r) {
        User user = users.get(r.str("userPhone"));
        if (user == null) {
            return NO_DATA;
        }
        if (!user.password.equalsIgnoreCase(String.valueOf(r.str("password")))) {
            return "008";
        }
        sessions.values().remove(user.phone);
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user.phone);
        r.out.addProperty("sessionId", sessionId);
        r.out.addProperty("orderType", user.orderType);
        r.out.addProperty("isDefaultPw", user.defaultPw ? "1" : "0");
        return OK;
    }

    private String sendCode(Call r) {
        String receiver = r.str("receiver");
        boolean email = r.num("targetType", 1) == 2;
        if (email ? receiver == null || !receiver.contains("@") : !isPhone(receiver)) {
            return email ? "001" : "1014";
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(receiver, new Code(code, System.currentTimeMillis() + CODE_LIFE_MILLIS));
        // no SMS gateway: the code goes to the console, and tests read it with lastCode
        System.out.println("[stand-in server] validation code for " + receiver + ": " + code);
        return OK;
    }

    private String validCode(Call r) {
        Code code = codes.get(r.str("receiver"));
        if (code == null) {
            return "1006";
        }
        if (System.currentTimeMillis() > code.expires) {
            codes.remove(r.str("receiver"));
            return "1007";
        }
        if (!code.code.equals(r.str("code"))) {
            return "1008";
        }
        code.validated = true;
        return OK;
    }

    /** A user's own list answers 000 even when empty: the client takes only 000 for bought songs. */
    private String songList(Call r, Set<String> ids) {
        r.page("songObjList", catalogue.songJson(catalogue.songs(ids), r.language()));
        return OK;
    }

    /** oprType 1 adds (1002 when already there), 2 deletes (007 when not there). */
    private static String favourite(Set<String> favourites, String songId, int oprType) {
        if (oprType == 1) {
            return favourites.add(songId) ? OK : "1002";
        }
        if (oprType == 2) {
            return favourites.remove(songId) ? OK : NO_DATA;
        }
        return "001";
    }

    private static String setPassword(User user, String md5) {
        if (md5 == null || !md5.matches("[0-9a-fA-F]{32}")) {
            return "001";
        }
        user.password = md5;
        user.defaultPw = false;
        return OK;
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }
}
