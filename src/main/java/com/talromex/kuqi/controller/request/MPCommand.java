/*
 * Holds command-name string constants, each value spelled exactly like its constant name, for use
 * inside this package only. The class and every constant are package-private and final, and since
 * each is a compile-time constant, the Java compiler copies the literal into every class that uses
 * it, so changing a value needs those classes recompiled too.
 */
package com.talromex.kuqi.controller.request;

/**
 * Has no instance members; it is final, so no class can extend it.
 */
final class MPCommand
{

    /**
     * The one constant without the MP_ prefix in name or value; its value still equals its name.
     */
    final static String COMMAND_GET_SONG_BY_RADIO_TYPE     = "COMMAND_GET_SONG_BY_RADIO_TYPE";

    /** 用户认证 */
    final static String MP_COMMAND_LOGIN                   = "MP_COMMAND_LOGIN";

    final static String MP_COMMAND_LOGOUT                  = "MP_COMMAND_LOGOUT";

    /** 获取用户信息 */
    final static String MP_COMMAND_GET_USER_INFO           = "MP_COMMAND_GET_USER_INFO";

    final static String MP_COMMAND_ADD_COMMENT             = "MP_COMMAND_ADD_COMMENT";

    final static String MP_COMMAND_SONG_SHARE_SONG         = "MP_COMMAND_SONG_SHARE_SONG";

    final static String MP_COMMAND_DESTROY                 = "MP_COMMAND_DESTROY";

    final static String MP_COMMAND_SET_USER_PASSWD         = "MP_COMMAND_SET_USER_PASSWD";

    final static String MP_COMMAND_DSMP                    = "MP_COMMAND_DSMP";

    final static String MP_COMMAND_SEND_SONG               = "MP_COMMAND_SEND_SONG";

    /**
     * Its value begins with MP_COMMAND_LISTEN_SONG's, as does
     * MP_COMMAND_LISTEN_SONG_RECORD_POST's, so matching commands with startsWith rather than
     * equals would conflate the three.
     */
    final static String MP_COMMAND_LISTEN_SONG_LRC         = "MP_COMMAND_LISTEN_SONG_LRC";

    final static String MP_COMMAND_LISTEN_SONG_RECORD_POST = "MP_COMMAND_LISTEN_SONG_RECORD_POST";

    final static String MP_COMMAND_GIVE_SONG               = "MP_COMMAND_GIVE_SONG";

    final static String MP_COMMAND_GET_COMMENT             = "MP_COMMAND_GET_COMMENT";

    /** 用户注册 */
    final static String MP_COMMAND_REGISTER                = "MP_COMMAND_REGISTER";

    /** 根据用户歌单获取歌曲 */
    final static String MP_COMMAND_GET_SONG_BY_USERSONGLIST  = "MP_COMMAND_GET_SONG_BY_USERSONGLIST";

    final static String MP_COMMAND_GET_ALL_LANINFO         = "MP_COMMAND_GET_ALL_LANINFO";

    /**
     * Distinct from MP_COMMAND_VALID_VALIDCODE below; the two values differ only in the SEND or
     * VALID word.
     */
    final static String MP_COMMAND_SEND_VALIDCODE          = "MP_COMMAND_SEND_VALIDCODE";

    final static String MP_COMMAND_VALID_VALIDCODE         = "MP_COMMAND_VALID_VALIDCODE";

    final static String MP_COMMAND_MODIFY_USER_INFO        = "MP_COMMAND_MODIFY_USER_INFO";

    /**
     * Separate value from MP_COMMAND_SET_USER_PASSWD above, so a comparison against one never
     * matches the other.
     */
    final static String MP_COMMAND_MODIFY_USER_PASSWD      = "MP_COMMAND_MODIFY_USER_PASSWD";

    final static String MP_COMMAND_GET_USER_FAVORITE_SONG  = "MP_COMMAND_GET_USER_FAVORITE_SONG";

    final static String MP_COMMAND_OPR_USER_FAVORITE_SONG  = "MP_COMMAND_OPR_USER_FAVORITE_SONG";

    final static String MP_COMMAND_SEARCH                  = "MP_COMMAND_SEARCH";

    final static String MP_COMMAND_GET_TOPSONGLIST         = "MP_COMMAND_GET_TOPSONGLIST";

    final static String MP_COMMAND_GET_SONG_BY_TOPSONGLIST = "MP_COMMAND_GET_SONG_BY_TOPSONGLIST";

    final static String MP_COMMAND_DOWNLOAD_RING           = "MP_COMMAND_DOWNLOAD_RING";

    final static String MP_COMMAND_SET_RING                = "MP_COMMAND_SET_RING";

    final static String MP_COMMAND_GIVE_RING               = "MP_COMMAND_GIVE_RING";

    final static String MP_COMMAND_GET_IMG                 = "MP_COMMAND_GET_IMG";

    final static String MP_COMMAND_LISTEN_SONG             = "MP_COMMAND_LISTEN_SONG";

    final static String MP_COMMAND_GET_ADVERT              = "MP_COMMAND_GET_ADVERT";

    /** 获取广播分类 */
    final static String MP_COMMAND_GET_RADIO_TYPE          = "MP_COMMAND_GET_RADIO_TYPE";

    /** 根据歌曲分类编号获取歌曲 */
    final static String MP_COMMAND_GET_SONG_BY_TYPE        = "MP_COMMAND_GET_SONG_BY_TYPE";

    /** 获取歌曲分类 */
    final static String MP_COMMAND_GET_SONG_TYPE           = "MP_COMMAND_GET_SONG_TYPE";

    /**
     * This value is a prefix of both MP_COMMAND_GET_SINGER_TYPE and MP_COMMAND_GET_SINGER_BY_TYPE,
     * so only equals-based matching keeps the three apart.
     */
    final static String MP_COMMAND_GET_SINGER              = "MP_COMMAND_GET_SINGER";

    final static String MP_COMMAND_ORDER                   = "MP_COMMAND_ORDER";

    final static String MP_COMMAND_GET_WISH_TYPE           = "MP_COMMAND_GET_WISH_TYPE";

    final static String MP_COMMAND_GET_WISH_BY_TYPE        = "MP_COMMAND_GET_WISH_BY_TYPE";

    /** 获取歌手分类 */
    final static String MP_COMMAND_GET_SINGER_TYPE         = "MP_COMMAND_GET_SINGER_TYPE";

    /** 根据歌手分类编号获取歌手信息 */
    final static String MP_COMMAND_GET_SINGER_BY_TYPE      = "MP_COMMAND_GET_SINGER_BY_TYPE";

    /** 根据歌手ID获取歌曲信息 */
    final static String MP_COMMAND_GET_SONG_BY_SINGER      = "MP_COMMAND_GET_SONG_BY_SINGER";

    final static String MP_COMMAND_DOWNLOAD_SONG           = "MP_COMMAND_DOWNLOAD_SONG";

    /**
     * Its value starts with MP_COMMAND_DOWNLOAD_SONG's, so a startsWith check for that shorter
     * name would also accept this one.
     */
    final static String MP_COMMAND_DOWNLOAD_SONG_FILE      = "MP_COMMAND_DOWNLOAD_SONG_FILE";
}
