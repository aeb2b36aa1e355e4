/*
 * Browses a tree of song categories in one fragment container, down to a category's song list,
 * while the bottom now-playing bar follows the shared player service. The root SongType comes from
 * the launching intent. A category with children shows a SongTypeFragment, and a leaf category
 * shows a SongTypeSongFragment that shares this activity's menu dialog. Each selection replaces
 * the container and pushes a back-stack entry named after the category. That name drives the
 * title, and the title-bar back button pops one level or finishes at the root. Song taps go to the
 * player service; long taps fill and show the shared dialog.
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
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.model.SongType;
import com.talromex.kuqi.ui.fragment.SongTypeFragment;
import com.talromex.kuqi.ui.fragment.SongTypeSongFragment;
import com.talromex.kuqi.ui.view.BottomUIManager;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class SongTypeActivity extends BaseActivity implements IConstants, SongTypeFragment.OnSongTypeSelectedListener, SongTypeSongFragment.OnSongSelectedListener
{
    /**
     * Root category from the launching intent; its name is the title whenever the back stack is
     * empty.
     */
    private SongType songType;

    private FragmentManager fragmentManager;

    private TextView text_title;

    private SongMenuDialog mSongMenuDialog;

    private BottomUIManager mBottomUIManager;
    private MusicTimer mMusicTimer;

    /**
     * Updates the bottom bar from player broadcasts; it is registered in onCreate and unregistered
     * in onDestroy, and the two must stay paired.
     */
    private SearchResultActivity.MusicPlayBroadcast mPlayBroadcast;

    /**
     * The category travels as a Serializable extra under "songType"; onCreate calls getStName on
     * it with no null check, so the extra is required.
     */
    public static void startWithSongType(Context context, SongType songType)
    {
        Intent intent = new Intent(context, SongTypeActivity.class);
        intent.putExtra("songType", songType);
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
        // The timer is given the bottom bar's handler, so the bar must exist first.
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
        // Both this broadcast action and TaskController.ACTION_LISTEN_SONG reach the same
        // receiver.
        IntentFilter intentFilter = new IntentFilter("com.talromex.xjmusicplatform.broadcast");
        intentFilter.addAction(TaskController.ACTION_LISTEN_SONG);
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlayBroadcast, intentFilter);

        songType = (SongType) getIntent().getSerializableExtra("songType");

        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText(songType.getStName());
        findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);

        // Built before the fragments because leaf song lists take it as a constructor argument.
        mSongMenuDialog = new SongMenuDialog(SongTypeActivity.this);

        fragmentManager = getSupportFragmentManager();
        Fragment showFragment;
        // A category with children shows sub-categories; a leaf category goes straight to its
        // songs, which get the menu dialog for long taps.
        if (songType.isHaveLeaf())
        {
            showFragment = SongTypeFragment.createWithSongType(songType);
        }
        else
        {
            showFragment = SongTypeSongFragment.createWithSongType(mSongMenuDialog, songType);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added without addToBackStack, so the root stays as the bottom level and an empty back
        // stack means it is showing.
        transaction.add(R.id.fragment_container, showFragment);
        transaction.commit();

        // 监听回退
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {

            @Override
            public void onBackStackChanged()
            {
                // The top entry's name is the category name given to addToBackStack. Example: root
                // "A", then "B", then "C" shows titles A, B, C; popping twice shows B, then A.
                int backStackEntryCount = fragmentManager.getBackStackEntryCount();
                if (backStackEntryCount > 0)
                {
                    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                    String str = entry.getName();
                    text_title.setText(str);
                }
                else
                {
                    text_title.setText(songType.getStName());
                }
            }
        });
    }

    /**
     * Called from a SongTypeFragment row; uses the same leaf test as onCreate and pushes the
     * result, so each selection adds one back level.
     */
    @Override
    public void onSongTypeClicked(SongType selectSongType)
    {
        Fragment fragment;
        if (selectSongType.isHaveLeaf())
        {
            fragment = SongTypeFragment.createWithSongType(selectSongType);
        }
        else
        {
            fragment = SongTypeSongFragment.createWithSongType(mSongMenuDialog, selectSongType);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // The category name becomes the entry name that the back-stack listener shows as the
        // title.
        transaction.addToBackStack(selectSongType.getStName());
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
     * Not set as a listener in this class; headicon_iv opens the lyric screen with a slide
     * transition, and other ids do nothing.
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
     * No entries means the root is showing, so the activity closes; otherwise one level is popped
     * and the listener restores the earlier title.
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
        // Passes the full list and the tapped index to the shared player service.
        KuQiApp.mServiceManager.listenSong(songList, selectedPosition);
    }

    @Override
    public void onSongLongClicked(Song longClickedSong)
    {
        // One dialog serves every song list here; each long tap replaces its song before showing
        // it.
        mSongMenuDialog.setSong(longClickedSong);
        mSongMenuDialog.showDialog();
    }
    
    @Override
    protected void onDestroy()
    {
        // Undoes onCreate's setup (dialog, receiver, timer) before the base class is destroyed.
        mSongMenuDialog.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayBroadcast);
        mMusicTimer.stopTimer();
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The menu dialog sees each result before the base class does.
        if (mSongMenuDialog != null)
        {
            mSongMenuDialog.onActivityResult(requestCode, resultCode, data);
        }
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
