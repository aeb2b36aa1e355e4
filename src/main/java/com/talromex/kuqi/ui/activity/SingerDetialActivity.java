/*
 * Shows a singer's name, introduction and logo, taken from intent extras. The logo is loaded with
 * Universal Image Loader from a URL that TaskController builds from the singer id. The bottom
 * player bar is then brought in line with the current playback. initView must run before the
 * playback block, because it creates mBottomUIManager and mMusicTimer.
 */
package com.talromex.kuqi.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.ui.view.BottomUIManager;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

public class SingerDetialActivity extends BaseActivity implements IConstants {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private BottomUIManager mBottomUIManager;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private ServiceManager mServiceManager = null;
	private MusicTimer mMusicTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or failed logo shows a transparent image instead of an error, and loaded logos
		// are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.transparent)
				.showImageOnFail(R.drawable.transparent).cacheOnDisc(true).cacheInMemory(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		setContentView(R.layout.singer_detial_layout);
		mServiceManager = KuQiApp.mServiceManager;
		// The playback block below depends on the views and timer that initView creates.
		initView();
		LocalSong song = mServiceManager.getCurMusic();
		if (song != null) {
			mBottomUIManager.refreshLogo(song.artistKey);
			mBottomUIManager.refreshUI(mServiceManager.position(), mServiceManager.duration(),
					mServiceManager.getCurMusic());
			// 2: currently playing
			if (mServiceManager.getPlayState() == 2) {
				mMusicTimer.startTimer();
				mBottomUIManager.showPlay(false);
			}
		}
	}

	private void initView() {
		TextView mTitleTv = (TextView) findViewById(R.id.title_bar_title);
		mTitleTv.setText(getIntent().getStringExtra("singerName"));
		ImageView mSingerLogo = (ImageView) findViewById(R.id.singer_logo);
		String singerId = getIntent().getStringExtra("singerId");
		TaskController controller = TaskController.getInstance();
		// The URL comes from the singerId extra, and the loading listener animates the logo the
		// first time it is shown.
		String url = controller.produceGetSongLogoUrl(5, singerId);
		imageLoader.displayImage(url, mSingerLogo, options, animateFirstListener);
		TextView mSingerIntr = (TextView) findViewById(R.id.singer_intr);
		mSingerIntr.setText(getIntent().getStringExtra("singerIntr"));
		View view = getWindow().getDecorView();
		mBottomUIManager = new BottomUIManager(this, view);
		mMusicTimer = new MusicTimer(mBottomUIManager.mHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is stopped so that it no longer posts to this screen's bottom bar once the
		// activity is destroyed.
		mMusicTimer.stopTimer();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UmengUtils.onResume (this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengUtils.onPause (this);
	}
}
