/*
 * Binds the views and button clicks of one player bar and redraws it from calls made elsewhere.
 * Buttons forward to KuQiApp.mServiceManager, mostly only after a song has been shown, and the
 * cover starts LrcShowActivity. refreshUI, showPreparing and initialise set the shown song, its
 * name and its duration. mHandler messages and refreshUI both route through refreshProgress, which
 * draws the position, the progress and bufferedPercent.
 */
package com.talromex.kuqi.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.ui.activity.LrcShowActivity;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.xj.koznak.R;

/**
 * The player bar (R.layout.bottom_layout) of a screen: the playing song, its time and progress,
 * play/pause, previous and next. Its cover opens the lyric screen. KuQiApp.bottomUIControl feeds it
 * the player's broadcasts, and a MusicTimer ticks mHandler while a song plays.
 */
public class BottomUIManager {

    /**
     * Every message re-reads the position and duration from the media service.
     */
    public Handler mHandler;
    /**
     * Secondary progress from 0 to 100, drawn on each refresh; initialise resets it to 0.
     */
    public int bufferedPercent;

    private Activity mActivity;
    private TextView mMusicNameTv;
    private TextView mPositionTv;
    private TextView mDurationTv;
    private ProgressBar mPlaybackProgress;
    private ImageButton mPlayBtn;
    private ImageView mHeadIcon;
    /**
     * The last song shown; while it is null, next, previous and resume do nothing.
     */
    private LocalSong mCurrentMusic;

    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_song_and_ad_logo)
            .showImageOnFail(R.drawable.default_song_and_ad_logo).cacheInMemory(true).cacheOnDisc(true)
            .build();
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @SuppressLint("HandlerLeak")
    public BottomUIManager(Activity activity, View root) {
        mActivity = activity;
        mMusicNameTv = (TextView) root.findViewById(R.id.musicname_tv);
        mPositionTv = (TextView) root.findViewById(R.id.position_tv);
        mDurationTv = (TextView) root.findViewById(R.id.duration_tv);
        mPlaybackProgress = (ProgressBar) root.findViewById(R.id.playback_seekbar2);
        mPlayBtn = (ImageButton) root.findViewById(R.id.iv_pause);
        mHeadIcon = (ImageView) root.findViewById(R.id.headicon_iv);

        mPlayBtn.setOnClickListener(onClickListener);
        root.findViewById(R.id.iv_next).setOnClickListener(onClickListener);
        root.findViewById(R.id.iv_previous).setOnClickListener(onClickListener);
        mHeadIcon.setOnClickListener(onClickListener);

        // Created on the Looper of the constructing thread, so the bar must be built on a thread
        // that has one, such as the main thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only the position text and the bars change here; the name and duration text stay
                // as last set.
                refreshProgress(KuQiApp.mServiceManager.position(), KuQiApp.mServiceManager.duration());
            }
        };
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ServiceManager serviceManager = KuQiApp.mServiceManager;
            switch (v.getId()) {
                case R.id.iv_pause:
                    // As on the lyric screen: 2 (playing) pauses; 4, 0 and 6 are ignored; any
                    // other state resumes once a song is shown.
                    int state = serviceManager.getPlayState();
                    if (state == 2) {
                        serviceManager.pause();
                    } else if (state != 4 && state != 0 && state != 6 && mCurrentMusic != null) {
                        serviceManager.rePlay();
                    }
                    break;
                case R.id.iv_next:
                    if (mCurrentMusic != null) {
                        serviceManager.next();
                    }
                    break;
                case R.id.iv_previous:
                    if (mCurrentMusic != null) {
                        serviceManager.prev();
                    }
                    break;
                case R.id.headicon_iv:
                    mActivity.startActivity(new Intent(mActivity, LrcShowActivity.class));
                    // Applied right after startActivity so the lyric screen slides in.
                    mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    break;
                default:
                    break;
            }
        }
    };

    public void refreshLogo(String artistKey) {
        // The URL comes from TaskController; a null or empty one shows the default logo through
        // options.
        String url = TaskController.getInstance().produceGetSongLogoUrl(2, artistKey);
        ImageLoader.getInstance().displayImage(url, mHeadIcon, options, animateFirstListener);
    }

    public void refreshUI(int curTime, int totalTime, LocalSong music) {
        mCurrentMusic = music;
        showName(music);
        // The duration text is set here, while refreshProgress updates only the position.
        mDurationTv.setText(formatTime(totalTime));
        refreshProgress(curTime, totalTime);
    }

    /**
     * true shows the play icon (not playing), false the pause icon.
     */
    public void showPlay(boolean flag) {
        mPlayBtn.setImageResource(flag ? R.drawable.player_play_btn_selector
                : R.drawable.player_pause_btn_selector);
    }

    public void showPreparing(LocalSong music) {
        mCurrentMusic = music;
        showName(music);
        // The loading text replaces the duration, and progress stays at zero until refreshUI
        // arrives.
        mDurationTv.setText(R.string.loading);
        refreshProgress(0, 0);
    }

    public void initialise(LocalSong music) {
        // Reset before refreshUI so the secondary bar clears for the new song.
        bufferedPercent = 0;
        refreshUI(0, 0, music);
        // music.artistKey is read here, so initialise needs a non-null song, unlike refreshUI.
        refreshLogo(music.artistKey);
        showPlay(true);
    }

    private void showName(LocalSong music) {
        // A null song leaves the previous name on screen.
        if (music != null) {
            mMusicNameTv.setText(music.musicName + " - " + music.artist);
        }
    }

    private void refreshProgress(int curTime, int totalTime) {
        mPositionTv.setText(formatTime(curTime));
        // Widened to long because curTime * 100 overflows an int past 21474836 ms; e.g. 30000 of
        // 120000 gives 25.
        mPlaybackProgress.setProgress(totalTime > 0 ? (int) ((long) curTime * 100 / totalTime) : 0);
        mPlaybackProgress.setSecondaryProgress(bufferedPercent);
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Minutes are not wrapped into hours: 125000 ms gives "02:05" and 3600000 gives "60:00".
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
