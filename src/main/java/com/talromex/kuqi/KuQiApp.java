/*
 * Sets up process-wide state when the app starts: the saved UI language, strict mode on debug
 * builds, a crash handler, the playback service manager, a force-logout receiver, one local
 * receiver for task events, and the image loader. The task receiver logs every event it gets and,
 * on success, chains follow-up requests and keeps the static user song list in step with the
 * server. Static helpers let other screens check song ids against that list and against a list of
 * songs already tipped, and turn playback-state broadcasts into updates of the bottom player bar.
 * onCreate must have run before bottomUIControl is called, because mServiceManager is only
 * assigned there.
 */
package com.talromex.kuqi;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.frontia.FrontiaApplication;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.GetSongByUserSongListResponse;
import com.talromex.kuqi.controller.response.GetUserInfoResponse;
import com.talromex.kuqi.controller.response.LoginResponse;
import com.talromex.kuqi.crash.CrashHandler;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.receiver.ForceLogoutReceiver;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.view.BottomUIManager;
import com.talromex.kuqi.utils.Language;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.SettingUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KuQiApp extends Application implements IConstants{

    /**
     * Set by the constructor, so once the system builds the Application object this holds the
     * running instance.
     */
    private static KuQiApp instance;

    public KuQiApp() {
        instance = this;
    }

    /**
     * Returns the instance that the constructor stored; only when none exists yet does it
     * construct one, and that constructor stores itself here too.
     */
    public static KuQiApp getInstance() {
        if (instance == null) {
            instance = new KuQiApp();
        }
        return instance;
    }

    public static boolean mIsSleepClockSetting = false;

    /**
     * Assigned only in onCreate; bottomUIControl dereferences it, so it is null until the
     * application has been created.
     */
    public static ServiceManager mServiceManager = null;

    public static boolean isMyMusicListNeedupdate = false; 

    // 用户歌曲列表
    private static ArrayList<Song> userSongList = new ArrayList<Song>();

    /**
     * 用于记录已经inUserList的提示列表
     */
    public static List<Song> mHasToastTipsList = new ArrayList<Song>();

    // call with Application
    public BasicTabHomeActivity mBasicTabHomeActivity;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // 百度星云初始化
        FrontiaApplication.initFrontiaApplication(this);
        // Runs before the rest of startup so that disk and network work done during startup can
        // already be reported on debug builds.
        maybeSetupStrictMode();
        CrashHandler.start();
        
        // Applied before any later code loads resources, so strings fetched from here on use the
        // saved language rather than the system one.
        setLanguage();

        // 服务的初始化
        mServiceManager = new ServiceManager(this);
        // Registered on the Application context rather than the local manager and never
        // unregistered, so it stays active for the whole process.
        IntentFilter filter = new IntentFilter(ForceLogoutReceiver.ACTION_FORCE_LOGOUT);
        registerReceiver(new ForceLogoutReceiver(), filter);
        // The filter variable is reused for a fresh filter that collects every task action handled
        // by taskEventReceiver below.
        filter = new IntentFilter();

        // 用户登录相关
        filter.addAction(TaskController.ACTION_LOGIN);

        filter.addAction(TaskController.ACTION_LOGOUT);

        filter.addAction(TaskController.ACTION_REGISTER);

        filter.addAction("com.talromex.mway.xjmusic.ACTION_ORDER");

        filter.addAction("com.talromex.mway.xjmusic.ACTION_DESTROY");

        filter.addAction(TaskController.ACTION_GET_USER_INFO);

        filter.addAction(TaskController.ACTION_MODIFY_USER_INFO);
        filter.addAction(TaskController.ACTION_MODIFY_USER_PASSWD);

        // 获取歌手
        filter.addAction(TaskController.ACTION_GET_SINGER);

        // 歌曲分类
        filter.addAction(TaskController.ACTION_GET_SONG_TYPE);
        // 获取分类歌曲
        filter.addAction(TaskController.ACTION_GET_SONG_BY_TYPE);
        filter.addAction(TaskController.ACTION_GET_SONG_BY_SINGER);
        filter.addAction(TaskController.ACTION_LISTEN_SONG_LRC);
        filter.addAction(TaskController.ACTION_LISTEN_SONG);

        // 点歌体
        filter.addAction(TaskController.ACTION_GET_WISH_TYPE);
        filter.addAction(TaskController.ACTION_GET_WISH_BY_TYPE);

        // 点歌台
        filter.addAction(TaskController.ACTION_GET_TOP_SONG_LIST);
        filter.addAction(TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST);

        // 用户歌曲列表
        filter.addAction(TaskController.ACTION_GET_SONG_BY_USER_SONG_LIST);
        filter.addAction(TaskController.ACTION_GET_USER_SONG_LIST);

        // 赠送下载
        filter.addAction(TaskController.ACTION_SEND_SONG);

        // 送点歌券
        filter.addAction(TaskController.ACTION_GIVE_SONG);

        // 下载歌曲
        filter.addAction(TaskController.ACTION_DOWNLOAD_SONG);

        // 赠送铃声
        filter.addAction(TaskController.ACTION_GIVE_RING);

        // 下载铃声
        filter.addAction(TaskController.ACTION_DOWNLOAD_RING);

        // 设置铃声
        filter.addAction(TaskController.ACTION_SET_RING);

        // 全文搜索
        filter.addAction(TaskController.ACTION_SEARCH);

        // 评论
        filter.addAction(TaskController.ACTION_ADD_COMMENT);
        filter.addAction(TaskController.ACTION_GET_COMMENT);

        // 登陆失效后需要重新登陆
        filter.addAction(TaskController.ACTION_RELOGIN_NEEDED);

        // 升级检查
        filter.addAction(TaskController.ACTION_CHECK_UPDATE);

        filter.addAction(TaskController.ACTION_HEAD_PHOTO_CHANGED);

        filter.addAction(TaskController.ACTION_GET_SONG_LOGO);

        filter.addAction(TaskController.ACTION_SONG_SHARE_SONG);
        filter.addAction(TaskController.ACTION_LISTEN_SONG_DOWNLOAD);

        // 添加验证码发送请求
        filter.addAction(TaskController.ACTION_SEND_VALIDCODE);

        // 验证验证码是否有效
        filter.addAction(TaskController.ACTION_VALID_VALIDCODE);

        // 获取所有语言环境的信息
        filter.addAction(TaskController.ACTION_GET_ALL_LAN_INFO);

        // 设置用户密码
        filter.addAction(TaskController.ACTION_SET_USER_PASSWD);

        // 获取歌手类别
        filter.addAction(TaskController.ACTION_GET_SINGER_TYPE);

        // 获取歌手信息
        filter.addAction(TaskController.ACTION_GET_SINGER_BY_TYPE);

        // 密码是否为默认
        filter.addAction(TaskController.ACTION_PASSWORD_IS_DEFAULT);

        // 查询用户收藏歌曲
        filter.addAction(TaskController.ACTION_GET_USER_FAVORITE_SONG);

        // 用户从平台添加收藏歌曲和收藏库删除收藏歌曲
        filter.addAction(TaskController.ACTION_OPR_USER_FAVORITE_SONG);

        // 获取广告信息
        filter.addAction(TaskController.ACTION_GET_ADVERT);

        filter.addAction(TaskController.ACTION_LISTEN_SONG_RECORD_POST);

        // The local manager only delivers broadcasts sent inside this process through
        // LocalBroadcastManager, so task results from TaskController reach taskEventReceiver
        // without leaving the app.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(taskEventReceiver, filter);

        // The image loader singleton has to be initialised before any screen asks it to display an
        // image, so this happens during application creation.
        initImageLoder();

    }

    /**
     * Created when the object is constructed, before onCreate registers it, so the field is never
     * null at registration time.
     */
    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without the event extra yields -1, which falls to the default branch and
            // only logs the action name.
            int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
            switch (event) {
            case TaskController.EVENT_TASK_BEGIN:
                LogUtils.d(action + ": EVENT_TASK_BEGIN");
                break;
            // Progress events are not logged, which keeps frequent progress updates out of the
            // log.
            case TaskController.EVENT_TASK_PROGRESS:
                break;
            case TaskController.EVENT_TASK_FAILED:
                LogUtils.d(action + ": EVENT_TASK_FAILED");
                break;
            case TaskController.EVENT_TASK_ERROR:
                LogUtils.d(action + ": EVENT_TASK_ERROR");
                break;
            case TaskController.EVENT_TASK_END:
                LogUtils.d(action + ": EVENT_TASK_END");
                break;
            case TaskController.EVENT_TASK_SUCCEED:
                LogUtils.d(action + ": EVENT_TASK_SUCCEED");
                break;
            default:
                LogUtils.d(action);
                break;
            }
            // 任务成功后的处理
            if (event == TaskController.EVENT_TASK_SUCCEED) {
                // Follow-up work below runs only on a success event; begin, failure, error and end
                // events are only logged.
                if (TaskController.ACTION_LOGIN.equals(action)) {
                    // 获取用户信息
                    TaskController taskController = TaskController
                            .getInstance();
                    // After login the user song list, user info and favourite songs are requested
                    // one after another from the shared TaskController.
                    taskController.getSongByUserSongList(KuQiApp.this, "");
                    taskController.getUserInfo(KuQiApp.this);
                    // 查询用户收藏歌曲
                    taskController.getUserFavoriteSong(KuQiApp.this);

                    LoginResponse response = (LoginResponse) intent
                            .getSerializableExtra(TaskController.EXTRA_RESPONSE);
                    // When the server reports a default password, a bare
                    // ACTION_PASSWORD_IS_DEFAULT broadcast is sent. That action is in this
                    // receiver's own filter, so the intent comes back here with no event extra,
                    // reads as -1 and is only logged; other receivers of that action react to it.
                    if (response.isDefaultPw()) {
                        // 初始化密码
                        Intent intentSecond = new Intent(TaskController.ACTION_PASSWORD_IS_DEFAULT);
                        LocalBroadcastManager.getInstance(KuQiApp.this).sendBroadcast(intentSecond);
                    }
                } else if(TaskController.ACTION_OPR_USER_FAVORITE_SONG.equals(action)){
                    //用户操作收藏歌曲，重新获取列表
                    TaskController taskController = TaskController
                            .getInstance();
                    // Any add or remove of a favourite song triggers a fresh fetch of the whole
                    // favourites list.
                    taskController.getUserFavoriteSong(KuQiApp.this);
                } else if (TaskController.ACTION_DOWNLOAD_SONG.equals(action)) {
                    // A successful download re-requests the user song list, so isInUserSongList
                    // reflects the new song once that response arrives.
                    TaskController.getInstance().getSongByUserSongList(
                            KuQiApp.this, "");
                } else if (TaskController.ACTION_LOGOUT.equals(action)) {
                    // Logout empties both static lists, so the next user starts with no owned
                    // songs and no earlier tips.
                    KuQiApp.userSongList.clear();
                    //退出是清空重复提示列表
                    KuQiApp.mHasToastTipsList.clear();
                } else if (TaskController.ACTION_GET_SONG_BY_USER_SONG_LIST.equals(action)) {
                    // Locks the same list object that isInUserSongList locks. Clearing and
                    // refilling the existing instance keeps that lock object unchanged, and a
                    // check running at the same time never sees the list half replaced.
                    synchronized (userSongList) {
                        GetSongByUserSongListResponse response = (GetSongByUserSongListResponse) intent
                                .getSerializableExtra(TaskController.EXTRA_RESPONSE);
                        KuQiApp.userSongList.clear();
                        KuQiApp.userSongList.addAll(response.getSongObjList());
                    }
                } else if ("com.talromex.mway.xjmusic.ACTION_GET_USER_INFO".equals(action)) {
                    // The order type from the user info response is stored on the TaskController
                    // singleton for later payment requests.
                    GetUserInfoResponse response = (GetUserInfoResponse) intent
                            .getSerializableExtra("EXTRA_RESPONSE");
                    final int orderType = response.getOrderType();
                    TaskController taskController = TaskController
                            .getInstance();
                    // 设置支付类型
                    taskController.setOrderType(orderType);
                }
            }
        }
    };

    /**
     * 初始化ImageLoader
     */
    private void initImageLoder() {
        StorageUtils.getCacheDirectory(getApplicationContext());
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                getApplicationContext());
        // Decoded bitmaps kept in memory are limited to at most 480 by 800 pixels.
        builder.memoryCacheExtraOptions(480, 800); // default = device screen
                                                   // dimensions
        builder.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75, null);
        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below normal threads
        // such as the UI thread.
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        // Only one decoded size per image URI is kept in memory; loading another size replaces the
        // earlier one.
        builder.denyCacheImageMultipleSizesInMemory();
        builder.memoryCache(new WeakMemoryCache()); // 使用弱引用缓存
        // 10 * 1024 * 1024 gives a memory cache limit of 10485760 bytes.
        builder.memoryCacheSize(10 * 1024 * 1024); // 缓存到内存的最大数据
        builder.discCacheFileNameGenerator(new Md5FileNameGenerator()); // 将保存的时候的URI名称用MD5
                                                                        // 加密
        builder.tasksProcessingOrder(QueueProcessingType.LIFO); // 图片加载优先级
        ImageLoaderConfiguration config = builder.build();
        // The configuration takes effect only through this init call on the shared ImageLoader
        // instance.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Reads the saved language, maps it to a Locale, and writes a copy of the current
     * configuration with that locale back into the application's resources.
     */
    private void setLanguage() {
        // 获取配置
        Language language = SettingUtil.getLanguage(this);
        Locale locale = Language.getLocaleByLanguage(this, language);
        // 改变应用程序顶层的Context一些全局参数
        Resources resources = getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        // Only language and country are copied into the new Locale, so a variant on the mapped
        // locale is not carried over.
        config.locale = new Locale(locale.getLanguage(), locale.getCountry());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * A configuration change from the system, such as a rotation or a new system locale, would
     * bring back the system locale. The saved language is applied again on a copy of newConfig,
     * and that modified copy is what super passes on to registered callbacks.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Language language = SettingUtil.getLanguage(this);
        // 获取配置
        Locale locale = Language.getLocaleByLanguage(this, language);
        Configuration config = new Configuration(newConfig);
        Resources resources = getResources();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        super.onConfigurationChanged(config);
    }

    // Whether strict mode disk reads/writes and network accesses should be
    // logged. This can be useful to quickly find areas of
    // the code that do these things. Strict mode definitions only sent on debug
    // builds.
    private void maybeSetupStrictMode() {
        // Strict mode is only set up when LogUtils.IS_DEBUG is true.
        if (LogUtils.IS_DEBUG) {
            try {
                // Using reflection here so this code compiles cleanly with all
                // build configs.
                Class<?> strictModeClazz = Class.forName("android.os.StrictMode");
                // enableDefaults is static, so the class object passed to invoke is ignored as a
                // receiver. If the class or method cannot be found, the exception is caught and
                // only a warning is logged.
                Method enableDefaultsMethod = strictModeClazz
                        .getMethod("enableDefaults");
                enableDefaultsMethod.invoke(strictModeClazz);
            } catch (Exception e) {
                LogUtils.w("Failed to turn on strict mode", e);
            }

        }
    }

    // 检查当前歌曲是否已在用户列表中了
    public static boolean isInUserSongList(String songId) {
        // Linear scan under the list's lock, matching on the song id; returns false for an empty
        // list.
        synchronized (userSongList) {
            for (Song song : userSongList) {
                if (song.getsId().equals(songId))
                    return true;
            }
        }
        return false;
    }
    /**
     * 检查当前歌曲是否已在mHasToastTipsList
     * @param songId
     * @return
     */
    public static boolean isInHasToastTipsList(String songId) {
        // Same id scan as isInUserSongList, but under the lock of the tips list.
        synchronized (mHasToastTipsList) {
            for (Song song : mHasToastTipsList) {
                if (song.getsId().equals(songId))
                    return true;
            }
        }
        return false;
    }
    /**
     * 将歌曲信息添加进mHasToastTipsList
     * @param song
     */
    public static void putSongToHasToastTipsList(Song song) {
            // Appends without a duplicate check, so adding the same song twice leaves two entries;
            // callers can use isInHasToastTipsList first to avoid that.
            mHasToastTipsList.add(song);
    }

    // 根据播放状态刷新底部播放栏
    public static void bottomUIControl(Intent intent,BottomUIManager bottomUImanager,MusicTimer musicTimer){
        // Starts from an empty LocalSong, so when the intent carries no music bundle the fields
        // read below keep their default values.
        LocalSong music=new LocalSong();
        // A missing play state reads as -1 and falls to the default branch, which changes nothing
        // except the buffered percent set just below.
        int playState = intent.getIntExtra("PLAY_STATE_NAME", -1);
        // The buffered percent is copied before the switch, so it is updated for every state,
        // including ones the switch ignores.
        bottomUImanager.bufferedPercent=intent.getIntExtra("PLAY_BUFFERED_PERCENT", 0);
        Bundle bundle = intent.getBundleExtra(LocalSong.KEY_MUSIC);
        if(bundle!=null)
            music = (LocalSong)bundle.getParcelable(LocalSong.KEY_MUSIC);
        // Only state 2 starts the timer, calls showPlay(false) and shows the notification. Every
        // other handled state except 4 stops the timer.
        switch (playState) {
            // Shows position 0 against the current duration with the play button visible.
            case 0:
                musicTimer.stopTimer();
                bottomUImanager.refreshUI(0, mServiceManager.duration(),music);
                bottomUImanager.showPlay(true);
                break;
            // Shows the preparing view and artist logo for the incoming song; no position or
            // duration is read.
            case 6:
                musicTimer.stopTimer();
                bottomUImanager.showPreparing(music);
                bottomUImanager.refreshLogo(music.artistKey);
                bottomUImanager.showPlay(true);
                break;
            // Keeps the current playback position on screen and removes the playback notification.
            case 3:
                musicTimer.stopTimer();
                bottomUImanager.refreshUI(mServiceManager.position(), mServiceManager.duration(),music);
                bottomUImanager.showPlay(true);
                mServiceManager.cancelNotification();
                break;
            // The notification is updated with the song name and artist, and passes null as its
            // first argument.
            case 2:
                musicTimer.startTimer();
                bottomUImanager.refreshUI(mServiceManager.position(), mServiceManager.duration(),music);
                bottomUImanager.showPlay(false);
                mServiceManager.updateNotification(null, music.musicName, music.artist);
                break;
            // Same screen result as state 5: position reset to 0, artist logo refreshed, play
            // button shown.
            case 1:
                musicTimer.stopTimer();
                bottomUImanager.refreshUI(0, mServiceManager.duration(),music);
                bottomUImanager.refreshLogo(music.artistKey);
                bottomUImanager.showPlay(true);
                break;
            // The only handled state that leaves the timer running or stopped as it was; it just
            // re-initialises the bar with the song.
            case 4:
                bottomUImanager.initialise(music);
                break;
            case 5:
                musicTimer.stopTimer();
                bottomUImanager.refreshUI(0, mServiceManager.duration(),music);
                bottomUImanager.refreshLogo(music.artistKey);
                bottomUImanager.showPlay(true);
                break;
            default:
                break;
        }
    }
}
