/*
 * Builds the app's three-tab home screen on a FragmentTabHost, ties a bottom playback bar to the
 * shared ServiceManager, and sets up Baidu push notifications. onCreate fills the tab names,
 * builds the tabs through initView and getTabItemView, and then calls initData. initData connects
 * the service and creates the BottomUIManager and MusicTimer, which the current-song display reads
 * straight after, so that order is required. Receivers registered in initData are released in
 * onDestroy, and a destroy that was not preceded by finish() also shuts down the service and the
 * process. Back presses go to the most recently registered OnBackListener; with none registered,
 * the task moves to the background.
 */
package com.talromex.kuqi.ui.activity;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.Listener.ShowMusicMenuListener;
import com.talromex.kuqi.aidl.MyMediaService;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.LoginInfo;
import com.talromex.kuqi.controller.model.SingerType;
import com.talromex.kuqi.lrc.IOnServiceConnectComplete;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.push.Utils;
import com.talromex.kuqi.ui.fragment.MyMusicFragment;
import com.talromex.kuqi.ui.fragment.SingerTypeFragment;
import com.talromex.kuqi.ui.fragment.SpecialFragment;
import com.talromex.kuqi.ui.fragment.TaogeFragment;
import com.talromex.kuqi.ui.view.BottomUIManager;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页新的显示界面
 *
 */
public class BasicTabHomeActivity extends BaseActivity implements
        View.OnClickListener, IConstants, ShowMusicMenuListener, IOnServiceConnectComplete, SingerTypeFragment.OnSingerTypeSelectedListener {

    //主页界面TAB选项
    private String[] tabItemNameArray = new String[3];

    /**
     * Parallel to tabItemNameArray and fragmentArray: index i of each array describes the same
     * tab, and every loop is bounded by tabItemNameArray.length, so all three must keep the same
     * length.
     */
    private int[] tabItemIconArray = new int[]{R.drawable.characteristic, R.drawable.my_music, R.drawable.home_new};
    private Class<?>[] fragmentArray = new Class<?>[]{SpecialFragment.class,
            MyMusicFragment.class, TaogeFragment.class};

    private LayoutInflater layoutInflater;

    private FragmentTabHost mTabHost;
    private ImageView searchbt, menubt;
    private BottomUIManager mBottomUIManager;
    private MusicPlayBroadcast mPlayBroadcast;
    private MusicTimer mMusicTimer;
    private ServiceManager mServiceManager;
    private LinearLayout playLayout;

    private List<OnBackListener> mBackListeners = new ArrayList<OnBackListener>();

    /**
     * Set to the newest instance in onCreate and never cleared in this class.
     */
    public static BasicTabHomeActivity basicTabHome = null;

    /**
     * 是否由finish()方法销毁
     */
    private boolean isDestroyByFinish = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, BasicTabHomeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_tab_activity);
        basicTabHome = this;

        //百度推送初始化
        initBaiDuPush();
        //获取一个选中的页面索引，默认为第3页
        int initTabIndex = getIntent().getIntExtra("initTabIndex", 2);

        // Names must be filled before initView, because each tab's spec tag and label are read
        // from this array.
        tabItemNameArray[0] = getString(R.string.special);
        tabItemNameArray[1] = getString(R.string.mymusic);
        tabItemNameArray[2] = getString(R.string.taoge);

        KuQiApp.getInstance().mBasicTabHomeActivity = this;
        //初始化Tab控件
        initView(initTabIndex);

        //初始化数据
        initData();
        //加载底部音乐播放条显示
        LocalSong song = mServiceManager.getCurMusic();
        // With no current song, the bottom bar is left as BottomUIManager created it.
        if (song != null) {
            //音乐图片加载
            mBottomUIManager.refreshLogo(song.artistKey);
            //底部音乐播放条显示加载
            mBottomUIManager.refreshUI(mServiceManager.position(), mServiceManager.duration(),
                    mServiceManager.getCurMusic());

            // Only when the play state equals 2 is the progress timer started and showPlay(false)
            // called; for any other state the bar shows position and duration without a running
            // timer.
            if (mServiceManager.getPlayState() == 2) {
                mMusicTimer.startTimer();
                mBottomUIManager.showPlay(false);
            }
        }
        // Cleared on every creation so that only a finish() on this instance can suppress the
        // process exit in onDestroy.
        isDestroyByFinish = false;
    }

    /**
     * Resource IDs are looked up by name at runtime with getIdentifier, which returns 0 when a
     * name is missing. The finished builder is registered with PushManager under builder id 1.
     */
    private void initBaiDuPush() {
        Resources resource = this.getResources();
        String pkgName = this.getPackageName();
        // Push: 以apikey的方式登录，apikey存放于manifest文件中
        PushManager.startWork(getApplicationContext(),
                0,
                Utils.getMetaValue(this, "api_key"));

        // Push: 设置自定义的通知样式
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
                getApplicationContext(),
                resource.getIdentifier(
                        "notification_custom_builder", "layout",
                        pkgName),
                resource.getIdentifier("notification_icon", "id",
                        pkgName),
                resource.getIdentifier("notification_title", "id",
                        pkgName),
                resource.getIdentifier("notification_text", "id",
                        pkgName));
        // Notifications clear themselves when tapped and use the default sound and vibration.
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
        cBuilder.setLayoutDrawable(resource
                .getIdentifier("simple_notification_icon",
                        "drawable", pkgName));
        // 推送高级设置，通知栏样式设置为下面的ID
        PushManager.setNotificationBuilder(this, 1, cBuilder);
    }

    /**
     * Runs on every onResume. It logs in only when the controller is not already logged in and
     * both the stored username and password are non-empty.
     */
    private void tryLogin() {
        TaskController controller = TaskController.getInstance();
        if (!controller.isLoggedIn()) {
            LoginInfo info = SettingUtil.getLoginInfo(this);
            String name = info.getUsername();
            String pwd = info.getPassword();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)) {
                controller.login(this, name, pwd);
            }
        }
    }

    /**
     * 初始化控件
     */
    private void initView(int initTabIndex) {
        playLayout = (LinearLayout) findViewById(R.id.playrel);
        searchbt = (ImageView) findViewById(R.id.search_bt);
        menubt = (ImageView) findViewById(R.id.menu_bt);

        searchbt.setOnClickListener(this);
        menubt.setOnClickListener(this);
        layoutInflater = LayoutInflater.from(this);
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab; fragments for the tabs are placed in realtabcontent.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        for (int i = 0; i < tabItemNameArray.length; i++) {
            TabHost.TabSpec tabspec = mTabHost.newTabSpec(tabItemNameArray[i]);
            tabspec.setIndicator(getTabItemView(i));
            // Each tab's tag is its display name, and its fragment is created by the tab host from
            // the class at the same index.
            mTabHost.addTab(tabspec, fragmentArray[i], null);

        }
        // Registered before setCurrentTab, so moving from the first tab to a different start tab
        // (default 2) already runs changeTextcolor.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                changeTextcolor(mTabHost.getCurrentTab());
            }
        });
        mTabHost.setCurrentTab(initTabIndex);

    }

    /**
     * Assumes each tab indicator's root is a ViewGroup whose first child is the TextView. It
     * clears the background of every tab, then sets text_bg on the tab at pos, so exactly one tab
     * stays highlighted.
     */
    private void changeTextcolor(int pos) {
        TabWidget widget = mTabHost.getTabWidget();

        for (int i = 0; i < tabItemNameArray.length; i++) {
            View view = widget.getChildAt(i);
            TextView tv = (TextView) ((ViewGroup) view).getChildAt(0);
            tv.setBackgroundDrawable(null);
        }
        View view = widget.getChildAt(pos);
        TextView selectedTv = (TextView) ((ViewGroup) view).getChildAt(0);
        selectedTv.setBackgroundResource(R.color.text_bg);

    }

    /**
     * 绘制Tab按钮的视图
     */
    private View getTabItemView(int index) {
        // Inflated with no parent because the tab host attaches the indicator itself.
        View view = layoutInflater.inflate(R.layout.tab_item_view, null);

        TextView textView = (TextView) view.findViewById(R.id.item_name);
        textView.setText(tabItemNameArray[index]);

        Drawable drawable = this.getResources().getDrawable(tabItemIconArray[index]);
        // setCompoundDrawables does not size the drawable itself, so explicit bounds are needed or
        // the icon would not show. The icon is placed above the text.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, drawable, null, null);
        return view;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The callback is set after connectService; this class's onServiceConnectComplete does
        // nothing.
        mServiceManager = KuQiApp.mServiceManager;
        KuQiApp.mServiceManager.connectService();
        KuQiApp.mServiceManager.setOnServiceConnectComplete(this);
        View view = this.getWindow().getDecorView();
        mBottomUIManager = new BottomUIManager(this, view);
        // The timer posts to the bottom bar's handler, so it must be created after
        // mBottomUIManager.
        mMusicTimer = new MusicTimer(mBottomUIManager.mHandler);

        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media mount intents carry a file URI, so without the "file" scheme the filter would not
        // match them.
        filter.addDataScheme("file");
        registerReceiver(sdCardReceiver, filter);

        mPlayBroadcast = new MusicPlayBroadcast();
        // Local broadcasts only; the receiver checks for the same action string again before
        // updating the bar.
        IntentFilter playFilter = new IntentFilter("com.talromex.xjmusicplatform.broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlayBroadcast, playFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayBroadcast);
        mMusicTimer.stopTimer();
        unregisterReceiver(sdCardReceiver);

        // A false flag means the activity is being destroyed without finish() on this instance. In
        // that case the service is exited, the shared manager is nulled, and the whole process
        // ends.
        if (!isDestroyByFinish) {
            // 退出应用
            KuQiApp.mServiceManager.exit();
            KuQiApp.mServiceManager = null;
            System.exit(0);
        }
    }

    @Override
    public void finish() {
        // Marks a deliberate close so that onDestroy keeps the service and the process alive;
        // onNewIntent relies on this when it restarts the screen.
        isDestroyByFinish = true;
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to every fragment held by the support fragment manager before the
        // default handling.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            f.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onServiceConnectComplete(MyMediaService service) {

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.search_bt:
                intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_bt:
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            // Opens the lyrics screen with a slide-in-from-right animation.
            case R.id.headicon_iv:
                intent = new Intent(this, LrcShowActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            default:
                break;
        }
    }

    /**
     * Ignores a listener that is already registered, so each listener appears in the list at most
     * once.
     */
    public void registerBackListener(OnBackListener mBackListener) {
        if (!mBackListeners.contains(mBackListener)) {
            mBackListeners.add(mBackListener);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Unless is_restart is true, this instance finishes and a fresh one is started with the
        // requested tab index (default 2). Because finish() runs first, the old instance's
        // onDestroy does not exit the process.
        boolean isRestart = intent.getBooleanExtra("is_restart", false);
        if (!isRestart) {
            finish();
            Intent toMain = new Intent(this, BasicTabHomeActivity.class);
            int initTabIndex = intent.getIntExtra("initTabIndex", 2);
            toMain.putExtra("initTabIndex", initTabIndex);
            startActivity(toMain);
        }
    }

    /**
     * Removes the listener if it is present; removing one that was never registered leaves the
     * list unchanged.
     */
    public void unRegisterBackListener(OnBackListener mBackListener) {
        if (mBackListeners.size() != 0) {
            mBackListeners.remove(mBackListener);
        }
    }

    /**
     * 处理返回事件
     */
    public interface OnBackListener {
        void onBack();
    }

    @Override
    public void onBackPressed() {
        // With no listeners, the task is moved to the background instead of finishing, so the
        // process and playback keep running. Otherwise only the last registered listener is
        // called, which gives last-in-first-out handling.
        if (mBackListeners.size() == 0)
            moveTaskToBack(true);
        else if (mBackListeners.size() > 0) {
            mBackListeners.get(mBackListeners.size() - 1).onBack();
        }
    }

    private class MusicPlayBroadcast extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Forwards the broadcast to KuQiApp.bottomUIControl, which updates this screen's bar
            // and timer.
            if (intent.getAction().equals("com.talromex.xjmusicplatform.broadcast")) {
                KuQiApp.bottomUIControl(intent, mBottomUIManager, mMusicTimer);
            }
        }
    }

    //SD卡广播
    private final BroadcastReceiver sdCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Removed, unmounted, bad-removal and shared events show a toast; a mounted event
            // matches the filter but triggers nothing.
            if (action.equals(Intent.ACTION_MEDIA_REMOVED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || action.equals(Intent.ACTION_MEDIA_SHARED)) {
                toast(R.string.sdcardtip);
            }
        }
    };

    /**
     * 点击歌手类型
     */
    @Override
    public void onSingerTypeClicked(SingerType selectedSingerType) {
        // Opens the singer-type screen for the type picked in SingerTypeFragment.
        SingerTypeActivity.startWithSingerType(this, selectedSingerType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tries an automatic login on each resume, then reports the resume to analytics; onPause
        // sends the matching pause.
        tryLogin();
        UmengUtils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengUtils.onPause(this);
    }

    @Override
    public void showMusicMenu() {

    }
}
