/*
 * Turns app requests into Task objects and hands them off to be run. Each command method builds
 * one task from its arguments plus shared state, passes it to TaskQueue (or to DownloadQueue for
 * song downloads), and may return the task's serial id so the caller can match later results. One
 * eagerly created instance holds the session id, username, favorite-song list, order type and
 * valid-code flag. Session-bound commands copy sessionId when they are called, so setSessionId has
 * to run before them. Failures while building or enqueuing are logged and swallowed, never thrown,
 * and static helpers map server response codes, local error codes and exceptions to string
 * resource ids.
 */
package com.talromex.kuqi.controller;

import android.content.Context;
import android.text.TextUtils;

import com.talromex.kuqi.config.ServerConfig;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.request.RequestFactory;
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.controller.task.AddCommentTask;
import com.talromex.kuqi.controller.task.CheckUpdateTask;
import com.talromex.kuqi.controller.task.DestroyTask;
import com.talromex.kuqi.controller.task.DownloadRingTask;
import com.talromex.kuqi.controller.task.DownloadSongTask;
import com.talromex.kuqi.controller.task.GetAdvertTask;
import com.talromex.kuqi.controller.task.GetAllLanInfoTask;
import com.talromex.kuqi.controller.task.GetCommentTask;
import com.talromex.kuqi.controller.task.GetRadioTypeTask;
import com.talromex.kuqi.controller.task.GetSingerByTypeTask;
import com.talromex.kuqi.controller.task.GetSingerTask;
import com.talromex.kuqi.controller.task.GetSingerTypeTask;
import com.talromex.kuqi.controller.task.GetSongByRadioTypeTask;
import com.talromex.kuqi.controller.task.GetSongBySingerTask;
import com.talromex.kuqi.controller.task.GetSongByTopSongListTask;
import com.talromex.kuqi.controller.task.GetSongByTypeTask;
import com.talromex.kuqi.controller.task.GetSongByUserSongListTask;
import com.talromex.kuqi.controller.task.GetSongTypeTask;
import com.talromex.kuqi.controller.task.GetTopSongListTask;
import com.talromex.kuqi.controller.task.GetUserFavoriteSongTask;
import com.talromex.kuqi.controller.task.GetUserInfoTask;
import com.talromex.kuqi.controller.task.GetUserSongListTask;
import com.talromex.kuqi.controller.task.GetWishByTypeTask;
import com.talromex.kuqi.controller.task.GetWishTypeTask;
import com.talromex.kuqi.controller.task.GiveRingTask;
import com.talromex.kuqi.controller.task.GiveSongTask;
import com.talromex.kuqi.controller.task.ListenSongDownloadTask;
import com.talromex.kuqi.controller.task.ListenSongLrcTask;
import com.talromex.kuqi.controller.task.ListenSongRecordPostTask;
import com.talromex.kuqi.controller.task.LoginTask;
import com.talromex.kuqi.controller.task.LogoutTask;
import com.talromex.kuqi.controller.task.ModifyUserInfoTask;
import com.talromex.kuqi.controller.task.ModifyUserPasswdTask;
import com.talromex.kuqi.controller.task.OprUserFavoriteSongTask;
import com.talromex.kuqi.controller.task.OrderTask;
import com.talromex.kuqi.controller.task.RegisterTask;
import com.talromex.kuqi.controller.task.SearchTask;
import com.talromex.kuqi.controller.task.SendSongTask;
import com.talromex.kuqi.controller.task.SendValidCodeTask;
import com.talromex.kuqi.controller.task.SetRingTask;
import com.talromex.kuqi.controller.task.SetUserPasswdTask;
import com.talromex.kuqi.controller.task.SongShareSongTask;
import com.talromex.kuqi.controller.task.Task;
import com.talromex.kuqi.controller.task.ValidValidCodeTask;
import com.talromex.kuqi.controller.task.option.RegisterOptions;
import com.talromex.kuqi.controller.task.option.SearchOptions;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.xj.koznak.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * 负责生成所有Task，并放入Queue中等待执行
 */
public class TaskController {

    /**
     * Both addresses are read once, when the class is initialised, so a later change inside
     * ServerConfig is not seen through these constants.
     */
    public static final String SERVER_ADDRESS = ServerConfig.getServerAddress();
    public static final String APP_ICON_ADDRESS = ServerConfig.getAppIconAddress();

    /**
     * These are local error codes, separate from the server's string response codes. Their value 0
     * equals EVENT_TASK_BEGIN, so an int alone cannot tell an event from an error code without
     * knowing which extra it came from. getErrorCodeByException yields only these four values, and
     * getResIdByErrorCode maps each of them to a string resource.
     */
    public static final int ERROR_CODE_NETWORK = 0; // 网络问题
    public static final int ERROR_CODE_CANNOT_OPEN_FILE = 1; // 无法打开本地文件
    public static final int ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE = 2; // 存储空间不够
    /**
     * getErrorCodeByException returns -1 for anything it cannot classify, and getResIdByErrorCode
     * sends it to its default branch, the generic failure string.
     */
    public static final int ERROR_CODE_UNKNOWN = -1;

    /**
     * None of the methods of this class reads any of these action names; the class only creates
     * and enqueues tasks. Keep each string unique, because two actions sharing one value could not
     * be told apart by whatever matches on them.
     */
    public static final String ACTION_LOGIN = "com.talromex.mway.xjmusic.ACTION_LOGIN";
    public static final String ACTION_LOGOUT = "com.talromex.mway.xjmusic.ACTION_LOGOUT";
    public static final String ACTION_REGISTER = "com.talromex.mway.xjmusic.ACTION_REGISTER";
    public static final String ACTION_GET_SINGER = "com.talromex.mway.xjmusic.ACTION_GET_SINGER";
    public static final String ACTION_GET_SONG_BY_TYPE = "com.talromex.mway.xjmusic.ACTION_GET_SONG_BY_TYPE";
    public static final String ACTION_GET_SONG_BY_SINGER = "com.talromex.mway.xjmusic.ACTION_GET_SONG_BY_SINGER";
    public static final String ACTION_GET_SONG_TYPE = "com.talromex.mway.xjmusic.ACTION_GET_SONG_TYPE";
    public static final String ACTION_GET_RADIO_TYPE = "com.talromex.mway.xjmusic.ACTION_GET_RADIO_TYPE";
    public static final String ACTION_ORDER = "com.talromex.mway.xjmusic.ACTION_ORDER";
    public static final String ACTION_DESTROY = "com.talromex.mway.xjmusic.ACTION_DESTROY";
    public static final String ACTION_GET_USER_INFO = "com.talromex.mway.xjmusic.ACTION_GET_USER_INFO";
    public static final String ACTION_MODIFY_USER_INFO = "com.talromex.mway.xjmusic.ACTION_MODIFY_USER_INFO";
    public static final String ACTION_MODIFY_USER_PASSWD = "com.talromex.mway.xjmusic.ACTION_MODIFY_USER_PASSWD";
    public static final String ACTION_SET_USER_PASSWD = "com.talromex.mway.xjmusic.ACTION_SET_USER_PASSWD";
    public static final String ACTION_GET_WISH_TYPE = "com.talromex.mway.xjmusic.ACTION_GET_WISH_TYPE";
    public static final String ACTION_GET_WISH_BY_TYPE = "com.talromex.mway.xjmusic.ACTION_GET_WISH_BY_TYPE";
    public static final String ACTION_GET_TOP_SONG_LIST = "com.talromex.mway.xjmusic.ACTION_GET_TOP_SONG_LIST";
    public static final String ACTION_GET_SONG_BY_TOP_SONG_LIST = "com.talromex.mway.xjmusic.ACTION_GET_SONG_BY_TOP_SONG_LIST";
    public static final String ACTION_GET_USER_SONG_LIST = "com.talromex.mway.xjmusic.ACTION_GET_USER_SONG_LIST";
    public static final String ACTION_GET_SONG_BY_USER_SONG_LIST = "com.talromex.mway.xjmusic.ACTION_GET_SONG_BY_USER_SONG_LIST";
    public static final String ACTION_GET_USER_FAVORITE_SONG = "com.talromex.mway.xjmusic.ACTION_GET_USER_FAVORITE_SONG";
    public static final String ACTION_OPR_USER_FAVORITE_SONG = "com.talromex.mway.xjmusic.ACTION_OPR_USER_FAVORITE_SONG";
    public static final String ACTION_SEND_SONG = "com.talromex.mway.xjmusic.ACTION_SEND_SONG";
    public static final String ACTION_SEARCH = "com.talromex.mway.xjmusic.ACTION_SEARCH";
    public static final String ACTION_GIVE_SONG = "com.talromex.mway.xjmusic.ACTION_GIVE_SONG";
    public static final String ACTION_DOWNLOAD_SONG = "com.talromex.mway.xjmusic.ACTION_DOWNLOAD_SONG";
    public static final String ACTION_GIVE_RING = "com.talromex.mway.xjmusic.ACTION_GIVE_RING";
    public static final String ACTION_DOWNLOAD_RING = "com.talromex.mway.xjmusic.ACTION_DOWNLOAD_RING";
    public static final String ACTION_SET_RING = "com.talromex.mway.xjmusic.ACTION_SET_RING";
    public static final String ACTION_SEND_VALIDCODE = "com.talromex.mway.xjmusic.ACTION_SEND_VALIDCODE";
    public static final String ACTION_VALID_VALIDCODE = "com.talromex.mway.xjmusic.ACTION_VALID_VALIDCODE";

    public static final String ACTION_ADD_COMMENT = "com.talromex.mway.xjmusic.ACTION_ADD_COMMENT";
    public static final String ACTION_GET_COMMENT = "com.talromex.mway.xjmusic.ACTION_GET_COMMENT";
    public static final String ACTION_LISTEN_SONG = "com.talromex.mway.xjmusic.ACTION_LISTEN_SONG";
    public static final String ACTION_LISTEN_SONG_DOWNLOAD = "com.talromex.mway.xjmusic.ACTION_LISTEN_SONG_DOWNLOAD";
    public static final String ACTION_SONG_SHARE_SONG = "com.talromex.mway.xjmusic.ACTION_SONG_SHARE_SONG";
    public static final String ACTION_LISTEN_SONG_LRC = "com.talromex.mway.xjmusic.ACTION_LISTEN_SONG_LRC";
    /**
     * No task is created for this action here; song logo addresses are built directly as a URL by
     * produceGetSongLogoUrl instead of being queued.
     */
    public static final String ACTION_GET_SONG_LOGO = "com.talromex.mway.xjmusic.ACTION_GET_SONG_LOGO";
    public static final String ACTION_GET_ALL_LAN_INFO = "com.talromex.mway.xjmusic.ACTION_GET_ALL_LAN_INFO";
    public static final String ACTION_GET_SINGER_TYPE = "com.talromex.mway.xjmusic.ACTION_GET_SINGER_TYPE";
    public static final String ACTION_LISTEN_SONG_RECORD_POST = "com.talromex.mway.xjmusic.ACTION_LISTEN_SONG_RECORD_POST";
    public static final String ACTION_GET_SINGER_BY_TYPE = "com.talromex.mway.xjmusic.ACTION_GET_SINGER_BY_TYPE";
    public static final String ACTION_GET_ADVERT = "com.talromex.mway.xjmusic.ACTION_GET_ADVERT";
    public static final String ACTION_CHECK_UPDATE = "com.talromex.mway.xjmusic.ACTION_CHECK_UPDATE";

    /**
     * Unlike most of the actions above, none of these three has a command method in this class
     * that builds a matching task.
     */
    public static final String ACTION_PASSWORD_IS_DEFAULT = "com.talromex.mway.xjmusic.ACTION_PASSWORD_IS_DEFAULT";
    public static final String ACTION_HEAD_PHOTO_CHANGED = "com.talromex.mway.xjmusic.ACTION_HEAD_PHOTO_CHANGED";
    public static final String ACTION_RELOGIN_NEEDED = "com.talromex.mway.xjmusic.ACTION_RELOGIN_NEEDED";

    public static final String EXTRA_SERIAL_ID = "EXTRA_SERIAL_ID";
    public static final String EXTRA_RESPONSE = "EXTRA_RESPONSE";
    public static final String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";
    public static final String EXTRA_PROGRESS_TOTAL = "EXTRA_PROGRESS_TOTAL";
    public static final String EXTRA_PROGRESS_DONE = "EXTRA_PROGRESS_DONE";
    public static final String EXTRA_EVENT = "EXTRA_EVENT";
    public static final int EVENT_TASK_BEGIN = 0; // 任务开始，EXTRA_ERROR_CODE无意义
    public static final int EVENT_TASK_PROGRESS = 1; // 任务进度，EXTRA_PROGRESS_TOTAL
                                                     // 和
                                                     // EXTRA_PROGRESS_DONE有效
    public static final int EVENT_TASK_SUCCEED = 2; // 任务成功，EXTRA_RESPONSE 有效
    public static final int EVENT_TASK_FAILED = 3; // 任务失败，EXTRA_ERROR_code有效
    public static final int EVENT_TASK_ERROR = 4; // 任务异常，EXTRA_ERROR_code有效
    public static final int EVENT_TASK_END = 5; // 任务结束，EXTRA_ERROR_CODE定义任务结束的原因

    /**
     * The instance is created during class initialisation, so getInstance never returns null and
     * needs no locking. Together with the private constructor, this is the only instance.
     */
    private static TaskController instance = new TaskController();

    /**
     * A null value means logged out, which is exactly what isLoggedIn tests. Every session-bound
     * task copies the current value when it is built, so a call made before setSessionId sends a
     * null session.
     */
    private String sessionId = null;
    /**
     * listenSongRecordPost reads this field directly, so it passes null until setUsername is
     * called. getUsername, by contrast, replaces null with an empty string.
     */
    private String username;
    /**
     * This flag is only stored and returned here. validValidCode does not set it, so it changes
     * only through setValidCodeSucceed.
     */
    private boolean isValidCodeSucceed;
    /**
     * The same list object is kept for the controller's whole lifetime, because
     * setUserFavoriteSongs refills it in place rather than replacing it.
     */
    private ArrayList<Song> userFavoriteSongs = new ArrayList<Song>();
    /**
     * The field defaults to 0, so isOrderedUser returns false until setOrderType stores 1.
     */
    private int orderType;

    public static TaskController getInstance() {
        return instance;
    }

    private TaskController() {
    }

    /**
     * Login sends the phone and password without a session. Nothing here stores a session id, so
     * isLoggedIn stays false until setSessionId is called. Any exception while building or
     * enqueuing is logged as a warning and swallowed, which is the pattern every command method
     * below follows.
     */
    public void login(Context context, String userPhone, String password) {
        try {
            Task task = new LoginTask(userPhone, password);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute login command failed.", e);
        }
    }

    /**
     * Returns the logout task's serial id, or null if the task could not be built. The session id
     * is sent but not cleared here, so isLoggedIn only turns false after setSessionId(null).
     * Because the id is read before enqueue, a failing enqueue still returns it.
     */
    public String logout(Context context) {
        String serialId = null;
        try {
            Task task = new LogoutTask(sessionId);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute logout command failed.", e);
        }
        return serialId;
    }

    /**
     * Copies the required phone and password into the builder first, then the optional sex, id
     * number and email. A null options object throws inside the try and is only logged, so nothing
     * is queued and the caller gets no signal.
     */
    public void register(Context context, RegisterOptions options) {
        try {
            RegisterTask.Builder builder = new RegisterTask.Builder(options.getUserPhone(),
                    options.getPassword());
            builder.setSex(options.getSex());
            builder.setIdNumber(options.getIdNumber());
            builder.setEmail(options.getEmail());
            Task task = builder.build();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute register command failed.", e);
        }
    }

    /**
     * Like the other session-bound commands, this copies sessionId at call time. With no session,
     * the task is built with null, and nothing is returned for matching results.
     */
    public void order(Context context) {
        try {
            Task task = new OrderTask(sessionId);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute order command failed.", e);
        }
    }

    public void destroy(Context context) {
        try {
            Task task = new DestroyTask(sessionId);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute destroy command failed.", e);
        }
    }

    public void getUserInfo(Context context) {
        try {
            Task task = new GetUserInfoTask(sessionId);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getUserInfo command failed.", e);
        }
    }

    /**
     * The sex value and the email are passed through unchanged, with no check here; the current
     * session identifies the user whose data changes.
     */
    public void modifyUserInfo(Context context, int sex, String email) {
        try {
            Task task = new ModifyUserInfoTask(sessionId, sex, email);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute modifyUserInfo command failed.", e);
        }
    }

    /**
     * Sends the current session together with the old and new passwords. setUserPasswd below
     * instead identifies the account by phone and needs no session.
     */
    public void modifyUserPasswd(Context context, String passwordBf, String passwordAf) {
        try {
            Task task = new ModifyUserPasswdTask(sessionId, passwordBf, passwordAf);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute modifyUserPasswd command failed.", e);
        }
    }

    /**
     * The language is read from settings on every call, so each task carries the setting in force
     * when it was built. returnCount and beginNo go through unchanged as paging values. The serial
     * id is read after enqueue, so a failing enqueue leaves the result null.
     */
    public String getSinger(Context context, String stId, int returnCount, int beginNo) {
        String serialId = null;
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetSingerTask(language, stId, returnCount, beginNo);
            TaskQueue.enqueue(context, task);
            serialId = task.getSerialId();
        } catch (Exception e) {
            LogUtils.w("Execute getSinger command failed.", e);
        }
        return serialId;
    }

    /**
     * This is the same pattern as getSinger, keyed by singer type and with an extra orderType
     * passed through unchanged. It needs no session.
     */
    public String getSingerByType(Context context, String sitId, int orderType, int returnCount,
            int beginNo) {
        String serialId = null;
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetSingerByTypeTask(language, sitId, orderType, returnCount, beginNo);
            TaskQueue.enqueue(context, task);
            serialId = task.getSerialId();
        } catch (Exception e) {
            LogUtils.w("Execute getSingerByType command failed.", e);
        }
        return serialId;
    }

    public void setUserPasswd(Context context, String userPhone, String password) {
        try {
            Task task = new SetUserPasswdTask(userPhone, password);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute setUserPasswd command failed.", e);
        }
    }

    /**
     * Here the serial id is read before enqueue. So, unlike getSinger, a non-null id comes back
     * whenever the task was built, even if enqueuing then failed.
     */
    public String getSongType(Context context, String stId) {
        String serialId = null;
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetSongTypeTask(language, stId);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getSongType command failed.", e);
        }
        return serialId;
    }

    /**
     * This follows the same flow as getSongType, keyed by a radio value. It also reads the serial
     * id before enqueue.
     */
    public String getRadioType(Context context, String radio) {
        String serialId = null;
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetRadioTypeTask(language, radio);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getSongType command failed.", e);
        }
        return serialId;
    }

    /**
     * Passes the username field rather than getUsername, so before setUsername the task receives
     * null instead of an empty string. No session id is sent.
     */
    public String listenSongRecordPost(Context context, String songId) {
        String serialId = null;
        try {
            Task task = new ListenSongRecordPostTask(username, songId);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);

        } catch (Exception e) {
            LogUtils.w("Execute listenSongRecordPost command failed.", e);
        }
        return serialId;
    }

    /**
     * The type id, orderType and paging values are passed through unchanged along with the current
     * language. The serial id is taken after enqueue.
     */
    public String getSongByType(Context context, String stId, int orderType, int returnCount,
            int beginNo) {
        String serialId = null;
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetSongByTypeTask(language, stId, orderType, returnCount, beginNo);
            TaskQueue.enqueue(context, task);
            serialId = task.getSerialId();
        } catch (Exception e) {
            LogUtils.w("Execute getSongByType command failed.", e);
        }
        return serialId;
    }

    /**
     * This mirrors getSongByType but is keyed by a radio id. It uses the same read-after-enqueue
     * order for the serial id.
     */
    public String getSongByRadioType(Context context, String radioId, int orderType,
            int returnCount, int beginNo) {
        String serialId = null;
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetSongByRadioTypeTask(language, radioId, orderType, returnCount,
                    beginNo);
            TaskQueue.enqueue(context, task);
            serialId = task.getSerialId();
        } catch (Exception e) {
            LogUtils.w("Execute getSongByType command failed.", e);
        }
        return serialId;
    }

    /**
     * Lists one singer's songs in the current language. orderType and paging values are passed
     * through unchanged.
     */
    public String getSongBySinger(Context context, String singerId, int orderType, int returnCount,
            int beginNo) {
        String serialId = null;
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetSongBySingerTask(language, singerId, orderType, returnCount, beginNo);
            TaskQueue.enqueue(context, task);
            serialId = task.getSerialId();
        } catch (Exception e) {
            LogUtils.w("Execute getSongBySinger command failed.", e);
        }
        return serialId;
    }

    /**
     * Sends the session together with the language. The method returns nothing, so callers cannot
     * match results by serial id.
     */
    public void getWishType(Context context, String wtId) {
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetWishTypeTask(sessionId, language, wtId);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getWishType command failed.", e);
        }
    }

    public void getWishByType(Context context, String wtId) {
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetWishByTypeTask(sessionId, language, wtId);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getWishByType command failed.", e);
        }
    }

    /**
     * This is the only command here that hands the Context itself to the task, in addition to the
     * language. No session is sent.
     */
    public void getTopSongList(Context context) {
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetTopSongListTask(context, language);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getTopSongList command failed.", e);
        }
    }

    /**
     * The serial id comes from the task's request object rather than from the task. The variable
     * is declared as the concrete task class so that getRequest can be called. The id is read
     * before enqueue.
     */
    public String getSongByTopSongList(Context context, String tslistId, int returnCount,
            int beginNo) {
        String serialId = null;
        try {
            int language = SettingUtil.getLanguage(context).value();
            GetSongByTopSongListTask task = new GetSongByTopSongListTask(language, tslistId,
                    returnCount, beginNo);
            serialId = task.getRequest().getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getSongByTopSongList command failed.", e);
        }
        return serialId;
    }

    /**
     * This and getSongByUserSongList send the session and language but return no serial id.
     */
    public void getUserSongList(Context context) {
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetUserSongListTask(sessionId, language);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getUserSongList command failed.", e);
        }
    }

    public void getSongByUserSongList(Context context, String uslistId) {
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetSongByUserSongListTask(sessionId, language, uslistId);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getSongByUserSongList command failed.", e);
        }
    }

    /**
     * Asks for the favorites but does not fill userFavoriteSongs itself; that list changes only
     * through setUserFavoriteSongs.
     */
    public void getUserFavoriteSong(Context context) {
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetUserFavoriteSongTask(sessionId, language);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getUserFavoriteSong command failed.", e);
        }
    }

    /**
     * Adding and deleting share one task type and differ only in the operation code: 1 adds and 2
     * deletes. The local favorites list is not touched by either call.
     */
    public void addUserFavoriteSong(Context context, String songId) {
        try {
            final int OPR_TYPE_ADD = 1;
            Task task = new OprUserFavoriteSongTask(sessionId, songId, OPR_TYPE_ADD);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute addUserFavoriteSong command failed.", e);
        }
    }

    public void deleteUserFavoriteSong(Context context, String songId) {
        try {
            final int OPR_TYPE_DELETE = 2;
            Task task = new OprUserFavoriteSongTask(sessionId, songId, OPR_TYPE_DELETE);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute deleteUserFavoriteSong command failed.", e);
        }
    }

    /**
     * The receiver phone, song, wish and sending time are all passed through unchanged as strings;
     * no formatting or validation happens here.
     */
    public String sendSong(Context context, String receivePhone, String songId, String wishId,
            String sendTiming) {
        String serialId = null;
        try {
            Task task = new SendSongTask(sessionId, receivePhone, songId, wishId, sendTiming);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute sendSong command failed.", e);
        }
        return serialId;
    }

    public String giveSong(Context context, String receivePhone, String songId) {
        String serialId = null;
        try {
            Task task = new GiveSongTask(sessionId, receivePhone, songId);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute giveSong command failed.", e);
        }
        return serialId;
    }

    /**
     * Despite the name, this goes through TaskQueue, not DownloadQueue, so cancelDownload does not
     * apply to its serial id.
     */
    public String downloadSong(Context context, String songId) {
        String serialId = null;
        try {
            Task task = new DownloadSongTask(sessionId, songId);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute downloadSong command failed.", e);
        }
        return serialId;
    }

    public void giveRing(Context context, String receivePhone, String ringId) {
        try {
            Task task = new GiveRingTask(sessionId, receivePhone, ringId);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute giveRing command failed.", e);
        }
    }

    /**
     * Ring downloads also go through TaskQueue with the current session. The serial id is read
     * before enqueue.
     */
    public String downloadRing(Context context, String ringId) {
        String serialId = null;
        try {
            Task task = new DownloadRingTask(sessionId, ringId);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute downloadRing command failed.", e);
        }
        return serialId;
    }

    /**
     * setRingType is passed through unchanged, and the ring is tied to the current session.
     */
    public String setRing(Context context, String ringId, int setRingType) {
        String serialId = null;
        try {
            Task task = new SetRingTask(sessionId, ringId, setRingType);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute setRing command failed.", e);
        }
        return serialId;
    }

    /**
     * Search needs no session, and all of its parameters travel inside the options object. A null
     * options value fails only if the task constructor throws.
     */
    public void search(Context context, SearchOptions options) {
        try {
            Task task = new SearchTask(options);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute setRing command failed.", e);
        }
    }

    public void addComment(Context context, String commentContent) {
        try {
            Task task = new AddCommentTask(sessionId, commentContent);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute addComment command failed.", e);
        }
    }

    public void getComment(Context context) {
        try {
            Task task = new GetCommentTask(sessionId);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getComment command failed.", e);
        }
    }

    /**
     * This is the only command that goes to DownloadQueue rather than TaskQueue. Its serial id is
     * the value cancelDownload takes, so a caller has to keep it in order to cancel. The download
     * uses the song and language info objects as given.
     */
    public String listenSongDownload(Context context, Song song, GetAllLanInfoResponse languageInfo) {
        String serialId = null;
        try {
            ListenSongDownloadTask task = new ListenSongDownloadTask(song, languageInfo);
            serialId = task.getSerialId();
            DownloadQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute listenSongDownload command failed.", e);
        }
        return serialId;
    }

    /**
     * Sharing takes only the song id, with no session or language.
     */
    public String songShareSong(Context context, String songId) {
        String serialId = null;
        try {
            Task task = new SongShareSongTask(songId);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute songShareSong command failed.", e);
        }
        return serialId;
    }

    /**
     * A null or empty id is ignored, so passing the null that a failed listenSongDownload returns
     * does nothing.
     */
    public void cancelDownload(Context context, String serialId) {
        if (!TextUtils.isEmpty(serialId)) {
            DownloadQueue.cancel(context, serialId);
        }
    }

    /**
     * Delegates straight to DownloadQueue for the given context.
     */
    public DownloadQueue.Queue getQueue(Context context) {
        return DownloadQueue.getQueue(context);
    }

    /**
     * The file path is passed through unchanged together with the session and language. No serial
     * id is returned.
     */
    public void listenSongLrc(Context context, String songId, String filePath) {
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new ListenSongLrcTask(sessionId, language, songId, filePath);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute listenSongLrc command failed.", e);
        }
    }

    /**
     * A receiver containing '@' is sent as target 2, and anything else, including null, as target
     * 1. For example, a digits-only string yields 1.
     */
    public void sendValidCode(Context context, String receiver) {
        try {
            // 1: 手机号, 2: 邮箱
            int target = 1;
            if (receiver != null && receiver.contains("@")) {
                target = 2;
            }
            Task task = new SendValidCodeTask(target, receiver);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute sendValidCode command failed.", e);
        }
    }

    /**
     * Uses the same '@' rule as sendValidCode, so both calls for one receiver pick the same
     * target. The outcome does not update isValidCodeSucceed here.
     */
    public void validValidCode(Context context, String receiver, String code) {
        try {
            // 1: 手机号, 2: 邮箱
            int target = 1;
            if (receiver != null && receiver.contains("@")) {
                target = 2;
            }
            Task task = new ValidValidCodeTask(target, receiver, code);
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute validValidCode command failed.", e);
        }
    }

    /**
     * Builds the address synchronously instead of queuing a task, passing the current sessionId to
     * RequestFactory. If the factory throws, it prints the stack trace instead of logging through
     * LogUtils and returns null.
     */
    public String produceGetSongLogoUrl(int logotype, String songId) {
        String fileUrl = null;
        try {
            fileUrl = RequestFactory.produceGetSongLogoUrl(sessionId, logotype, songId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileUrl;
    }

    /**
     * This task takes only the song id, with no session or language.
     */
    public String getAllLanInfo(Context context, String songId) {
        String serialId = null;
        try {
            Task task = new GetAllLanInfoTask(songId);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getAllLanInfo command failed.", e);
        }
        return serialId;
    }

    /**
     * Uses the current language with the singer-type id and reads the serial id before enqueue.
     */
    public String getSingerType(Context context, String sitId) {
        String serialId = null;
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetSingerTypeTask(language, sitId);
            serialId = task.getSerialId();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute getSingerType command failed.", e);
        }
        return serialId;
    }

    /**
     * Needs neither session nor language and returns no serial id.
     */
    public void checkUpdate(Context context) {
        try {
            Task task = new CheckUpdateTask();
            TaskQueue.enqueue(context, task);
        } catch (Exception e) {
            LogUtils.w("Execute checkUpdate command failed.", e);
        }
    }

    /**
     * Only the language is sent. The serial id is read after enqueue, so a failing enqueue returns
     * null.
     */
    public String getAdvert(Context context) {
        String serialId = null;
        try {
            int language = SettingUtil.getLanguage(context).value();
            Task task = new GetAdvertTask(language);
            TaskQueue.enqueue(context, task);
            serialId = task.getSerialId();
        } catch (Exception e) {
            LogUtils.w("Execute getAdvert command failed.", e);
        }
        return serialId;
    }

    /**
     * This is the only writer of sessionId. Passing null makes isLoggedIn false, and later
     * session-bound tasks are then built with a null session.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Never returns null. A null field is replaced by an empty string and stored, so after
     * setUsername(null) the first call turns the field into an empty string.
     */
    public String getUsername() {
        if (username == null) {
            username = "";
        }
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isValidCodeSucceed() {
        return isValidCodeSucceed;
    }

    public void setValidCodeSucceed(boolean isValidCodeSucceed) {
        this.isValidCodeSucceed = isValidCodeSucceed;
    }

    /**
     * Returns the live list itself. Callers that modify it change the controller's state, and
     * refills by setUserFavoriteSongs show up through references obtained earlier.
     */
    public ArrayList<Song> getUserFavoriteSongs() {
        return userFavoriteSongs;
    }

    public void setUserFavoriteSongs(ArrayList<Song> userFavoriteSongs) {
        // Clearing and refilling keeps the same list object, so references already handed out stay
        // valid. A null argument just leaves the list empty; the live list itself is kept as it is.
        if (userFavoriteSongs == this.userFavoriteSongs)
            return;
        // The early return above for the live list is needed because clear would otherwise empty
        // the source before addAll copies from it.
        this.userFavoriteSongs.clear();
        if (userFavoriteSongs != null) {
            this.userFavoriteSongs.addAll(userFavoriteSongs);
        }
    }

    public boolean isLoggedIn() {
        return sessionId != null;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    /**
     * Only the value 1 counts as ordered; 0, the default, and any other value mean not ordered.
     */
    public boolean isOrderedUser() {
        final int ORDERED_USER = 1;
        return orderType == ORDERED_USER;
    }

    /**
     * 根据相应吗获取对应提示字符串，文字内容在String.xml中定义
     * 
     * @param respCode 响应的相应吗 （"000"：操作成功）
     * @return 提示字符串
     */
    public static int getResIdByRespCode(String respCode) {
        // Codes are matched as exact strings, so "000" succeeds while "0" or "000 " fall through
        // to the generic failure text. A null code also reaches process_failed, because equals on
        // a constant never throws. For example, "1007" maps to valid_code_expired and "1099" to
        // process_failed.
        final String SUCCEED_CODE = "000";
        final String WRONG_PASSWORD = "008";
        final String USERNAME_USED = "011";
        final String ERROR_TIMESTAMP = "005";
        final String RECEIVER_NOT_EXIST = "1001";
        final String SONG_EXIST_IN_SONG_LIST = "1002";
        final String PAY_FAILED = "1003";
        final String DESTROY_AGAIN = "1004";
        final String ORDER_AGAIN = "1005";
        final String VALID_CODE_NOT_EXIST = "1006";
        final String VALID_CODE_EXPIRED = "1007";
        final String VALID_CODE_WRONG = "1008";
        final String RING_NOT_EXIST = "1009";
        final String DATA_FORMAT_ERROR = "1010";
        final String USER_NOT_VALID = "1011";
        final String RING_FULL = "1012";
        final String PHONE_NUMBER_WRONG = "1014";
        final String RING_HAS_DOWNLOADED = "1013";

        // Every branch assigns resId, so it is always set before the return. The order of the
        // checks does not change any result, because all the codes differ.
        int resId;
        if (SUCCEED_CODE.equals(respCode)) {
            resId = R.string.process_succeed;
        } else if (WRONG_PASSWORD.equals(respCode)) {
            resId = R.string.error_wrong_password;
        } else if (USERNAME_USED.equals(respCode)) {
            resId = R.string.username_used;
        } else if (ERROR_TIMESTAMP.equals(respCode)) {
            resId = R.string.error_timestamp;
        } else if (RECEIVER_NOT_EXIST.equals(respCode)) {
            resId = R.string.receiver_not_exist;
        } else if (SONG_EXIST_IN_SONG_LIST.equals(respCode)) {
            resId = R.string.song_exist_in_song_list;
        } else if (PAY_FAILED.equals(respCode)) {
            resId = R.string.pay_failed;
        } else if (DESTROY_AGAIN.equals(respCode)) {
            resId = R.string.destory_again;
        } else if (ORDER_AGAIN.equals(respCode)) {
            resId = R.string.order_again;
        } else if (VALID_CODE_NOT_EXIST.equals(respCode)) {
            resId = R.string.valid_code_not_exist;
        } else if (VALID_CODE_EXPIRED.equals(respCode)) {
            resId = R.string.valid_code_expired;
        } else if (VALID_CODE_WRONG.equals(respCode)) {
            resId = R.string.valid_code_wrong;
        } else if (RING_NOT_EXIST.equals(respCode)) {
            resId = R.string.ring_not_exist;
        } else if (DATA_FORMAT_ERROR.equals(respCode)) {
            resId = R.string.data_format_error;
        } else if (USER_NOT_VALID.equals(respCode)) {
            resId = R.string.user_not_valid;
        } else if (RING_FULL.equals(respCode)) {
            resId = R.string.ring_full;
        } else if (RING_HAS_DOWNLOADED.equals(respCode)) {
            resId = R.string.ring_has_downloaded;
        } else if (PHONE_NUMBER_WRONG.equals(respCode)) {
            resId = R.string.phone_not_valid;
        } else {
            resId = R.string.process_failed;
        }
        return resId;
    }

    /**
     * 根据错误码意义获取对应string
     * 
     * @param errorCode 错误码
     * @return string
     */
    public static int getResIdByErrorCode(int errorCode) {
        // ERROR_CODE_UNKNOWN, and any other value not listed, takes the default branch and gets
        // the generic failure string.
        int resId;
        switch (errorCode) {
            case ERROR_CODE_NETWORK:
                resId = R.string.error_network;
                break;
            case ERROR_CODE_CANNOT_OPEN_FILE:
                resId = R.string.error_cannot_open_file;
                break;
            case ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE:
                resId = R.string.not_enough_storage_space;
                break;
            default:
                resId = R.string.process_failed;
                break;
        }
        return resId;
    }

    /**
     * SocketTimeoutException is not a subclass of SocketException, so both tests are needed. Both
     * are IOExceptions, so they must come before the IOException branch. FileNotFoundException is
     * also an IOException and is tested first for the same reason; otherwise it would usually end
     * up as unknown.
     */
    public static int getErrorCodeByException(Exception e) {
        if (e instanceof SocketException || e instanceof SocketTimeoutException) {
            return ERROR_CODE_NETWORK;
        } else if (e instanceof FileNotFoundException) {
            return ERROR_CODE_CANNOT_OPEN_FILE;
        } else if (e instanceof IOException) {
            // Only an IOException whose message equals this text exactly counts as out of space.
            // Any other message, or a null one, falls through to ERROR_CODE_UNKNOWN. For example,
            // that exact message gives 2.
            String NO_SPACE_MESSAGE = "No space left on device";
            if (NO_SPACE_MESSAGE.equals(e.getMessage())) {
                return ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE;
            }
        }
        // Every exception that is not an IOException ends here, and so does a null argument,
        // because instanceof is false for null.
        return ERROR_CODE_UNKNOWN;
    }
}
