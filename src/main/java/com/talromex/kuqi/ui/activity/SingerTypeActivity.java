/*
 * Browses a tree of singer categories in one fragment container, down to one singer's song list,
 * while the bottom now-playing bar follows the shared player service. The root SingerType comes
 * from the launching intent. onCreate shows either its sub-categories or its singers, depending on
 * isHaveLeaf. Each selection callback from a fragment replaces the container and pushes a
 * back-stack entry named after the chosen item. A back-stack listener reads that name to keep the
 * title current, and the title-bar back button pops one level or finishes at the root. Song taps
 * go to the player service; long taps open one menu dialog shared by all song lists.
 */
package com.talromex.kuqi.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Singer;
import com.talromex.kuqi.controller.model.SingerType;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.ui.fragment.SingerSongFragment;
import com.talromex.kuqi.ui.fragment.SingerTypeFragment;
import com.talromex.kuqi.ui.fragment.SingerTypeSingerFragment;
import com.talromex.kuqi.ui.view.BottomUIManager;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class SingerTypeActivity extends BaseActivity implements IConstants, SingerSongFragment.OnSongSelectedListener, SingerTypeFragment.OnSingerTypeSelectedListener, SingerTypeSingerFragment.OnSingerSelectedListener
{
    /**
     * Root category from the launching intent; its name is the title whenever the back stack is
     * empty.
     */
    private SingerType singerType;

    private FragmentManager fragmentManager;

    private TextView text_title;

    private SongMenuDialog mSongMenuDialog;

    private BottomUIManager mBottomUIManager;
    private MusicTimer mMusicTimer;

    /**
     * Updates the bottom bar from player broadcasts; it is registered in onCreate and unregistered
     * in onDestroy, and the two calls must stay paired so LocalBroadcastManager does not keep
     * delivering to a destroyed activity.
     */
    private SearchResultActivity.MusicPlayBroadcast mPlayBroadcast;

    /**
     * The category travels as a Serializable extra under "singerType", the same key onCreate
     * reads; onCreate calls getSitName on it with no null check, so the extra is required.
     */
    public static void startWithSingerType(Context context, SingerType type)
    {
        Intent intent = new Intent(context, SingerTypeActivity.class);
        intent.putExtra("singerType", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Saved fragments are not restored: the root fragment is added again below, and the song
        // lists take this instance's menu dialog.
        super.onCreate(null);
        setContentView(R.layout.song_type_activity);

        // 底部正在播放控件初始化
        View decorView = getWindow().getDecorView();
        mBottomUIManager = new BottomUIManager(this, decorView);
        // The timer is given the bottom bar's handler, so the bar has to be built first.
        mMusicTimer = new MusicTimer(mBottomUIManager.mHandler);
        LocalSong curMusic = KuQiApp.mServiceManager.getCurMusic();
        // 如果有正在播放的音乐，自动加载控制条
        if (curMusic != null)
        {
            mBottomUIManager.refreshLogo(curMusic.artistKey);
            mBottomUIManager.refreshUI(KuQiApp.mServiceManager.position(), KuQiApp.mServiceManager.duration(), KuQiApp.mServiceManager.getCurMusic());
            // 2 表示正在播放
            if (KuQiApp.mServiceManager.getPlayState() == 2)
            {
                mMusicTimer.startTimer();
                mBottomUIManager.showPlay(false);
            }
        }
        // 注册并接收音乐播放广播
        mPlayBroadcast = new SearchResultActivity.MusicPlayBroadcast(mBottomUIManager, mMusicTimer);
        // One filter carries two actions, this broadcast string and
        // TaskController.ACTION_LISTEN_SONG, and both reach the same receiver.
        IntentFilter intentFilter = new IntentFilter("com.talromex.xjmusicplatform.broadcast");
        intentFilter.addAction(TaskController.ACTION_LISTEN_SONG);
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlayBroadcast, intentFilter);

        singerType = (SingerType) getIntent().getSerializableExtra("singerType");

        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText(singerType.getSitName());
        findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);

        // Built before any fragment so that onSingerClicked can hand it to SingerSongFragment and
        // onSongLongClicked can fill it.
        mSongMenuDialog = new SongMenuDialog(SingerTypeActivity.this);

        fragmentManager = getSupportFragmentManager();
        Fragment showFragment;
        // A category with children shows the sub-category list; a leaf category shows its singers
        // directly.
        if (singerType.isHaveLeaf())
        {
            showFragment = SingerTypeFragment.createWithSingerType(singerType);
        }
        else
        {
            showFragment = SingerTypeSingerFragment.createWithSingerType(singerType);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added without addToBackStack, so the root fragment is the bottom level: popping never
        // removes it, and an empty back stack means the root is on screen.
        transaction.add(R.id.fragment_container, showFragment);
        transaction.commit();

        // 监听回退
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {

            @Override
            public void onBackStackChanged()
            {
                // Each entry name is the item name passed to addToBackStack, so the top entry
                // names the screen now shown. Example: root "A", then sub-category "B", then
                // singer "C" gives titles A, B, C; two pops give B, then A.
                int backStackEntryCount = fragmentManager.getBackStackEntryCount();
                if (backStackEntryCount > 0)
                {
                    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                    String str = entry.getName();
                    text_title.setText(str);
                }
                else
                {
                    text_title.setText(singerType.getSitName());
                }
            }
        });
    }

    /**
     * Called from a SingerTypeFragment row; picks the next fragment with the same isHaveLeaf rule
     * as onCreate and pushes it, so each selection adds one back level.
     */
    @Override
    public void onSingerTypeClicked(SingerType selectedSingerType)
    {
        Fragment fragment;
        if (selectedSingerType.isHaveLeaf())
        {
            fragment = SingerTypeFragment.createWithSingerType(selectedSingerType);
        }
        else
        {
            fragment = SingerTypeSingerFragment.createWithSingerType(selectedSingerType);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(selectedSingerType.getSitName());
        transaction.commit();
    }

    /**
     * Set only on the title-bar back button in onCreate.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.title_bar_back:
                popFragmentOrFinish();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Not set as a listener in this class; for headicon_iv it opens the lyric screen with a slide
     * transition, and any other id does nothing.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.headicon_iv: // 歌词界面
            Intent lrcIntent = new Intent(this, LrcShowActivity.class);
            startActivity(lrcIntent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            break;
        default:
            break;
        }
    }

    /**
     * With no entries the root fragment is showing, so the activity closes; otherwise one level is
     * popped and the back-stack listener restores the previous title.
     */
    private void popFragmentOrFinish()
    {
        if (fragmentManager.getBackStackEntryCount() == 0)
        {
            finish();
        }
        else
        {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onSongClicked(ArrayList<Song> songList, int selectedPosition)
    {
        // Hands the full list and the tapped index to the shared player service.
        KuQiApp.mServiceManager.listenSong(songList, selectedPosition);
    }

    @Override
    public void onSongLongClicked(Song longClickedSong)
    {
        // One dialog serves every song: each long tap sets its song before showing it.
        mSongMenuDialog.setSong(longClickedSong);
        mSongMenuDialog.showDialog();
    }

    @Override
    public void onSingerClicked(Singer selectedSinger)
    {
        // The entry is named with the singer's name, which the back-stack listener then shows as
        // the title.
        SingerSongFragment fragment = SingerSongFragment.createWithSinger(mSongMenuDialog, selectedSinger);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(selectedSinger.getSingerName());
        transaction.commit();
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the setup from onCreate (dialog, receiver, timer) before the base class finishes
        // destruction.
        mSongMenuDialog.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayBroadcast);
        mMusicTimer.stopTimer();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The menu dialog sees every result first, before the base class handles it.
        if (mSongMenuDialog != null)
            mSongMenuDialog.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the UmengUtils.onPause call in onPause.
        UmengUtils.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        UmengUtils.onPause(this);
    }
}
