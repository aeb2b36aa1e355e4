/*
 * Shows a browsable tree of radio categories for the RadioType passed in the launching intent,
 * above a bottom playback bar. onCreate syncs the bar with the current track from
 * KuQiApp.mServiceManager, registers a local broadcast receiver for playback events, sets the
 * title by language setting and adds the first fragment: a category list when the type has leaves,
 * otherwise a song list. Picking a subcategory replaces the fragment and pushes a back stack entry
 * named after it, and a back stack listener sets the title from the top entry or from the root
 * type. Song clicks go to the service manager, and long clicks open one shared SongMenuDialog.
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
import com.talromex.kuqi.controller.model.RadioType;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.ui.fragment.RadioTypeFragment;
import com.talromex.kuqi.ui.fragment.RadioTypeRadioFragment;
import com.talromex.kuqi.ui.view.BottomUIManager;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class RadioTypeActivity extends BaseActivity implements IConstants,
		RadioTypeFragment.OnSongTypeSelectedListener,
		RadioTypeRadioFragment.OnSongSelectedListener {


	/**
	 * Receiver class taken from SearchResultActivity and built with this screen's bottom bar and
	 * timer; registered in onCreate and unregistered in onDestroy.
	 */
	private SearchResultActivity.MusicPlayBroadcast mPlayBroadcast;

	private BottomUIManager mBottomUIManager;

	private MusicTimer mMusicTimer;


	/**
	 * Holds the category and song fragments in R.id.fragment_container; its back stack depth
	 * decides whether back pops one level or closes the screen.
	 */
	private FragmentManager fragmentManager;


	/**
	 * Root category read from the "radioType" extra; its localized name is the title whenever the
	 * back stack is empty.
	 */
	private RadioType radioType;

	private TextView text_title;

	/**
	 * One dialog shared by every song list fragment created here; each long click sets its song
	 * before it is shown.
	 */
	private SongMenuDialog mSongMenuDialog;

	/**
	 * Stores the type under the key "radioType", which onCreate reads back with
	 * getSerializableExtra.
	 */
	public static void startWithRadioType(Context context, RadioType radioType) {
		Intent intent = new Intent(context, RadioTypeActivity.class);
		intent.putExtra("radioType", radioType);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved fragments are not restored: the root fragment is added again below, and the song
		// lists take this instance's menu dialog.
		super.onCreate(null);

		setContentView(R.layout.song_type_activity);

		View rootView = getWindow().getDecorView();

		mBottomUIManager = new BottomUIManager(this, rootView);

		// The timer runs on the bottom bar's handler and is stopped in onDestroy.
		mMusicTimer = new MusicTimer(mBottomUIManager.mHandler);

		LocalSong curMusic = KuQiApp.mServiceManager.getCurMusic();
		if (curMusic != null) {//如果在播放，显示正在播放的歌曲信息
			mBottomUIManager.refreshLogo(curMusic.artistKey);
			mBottomUIManager.refreshUI(KuQiApp.mServiceManager.position(),
					KuQiApp.mServiceManager.duration(),
					KuQiApp.mServiceManager.getCurMusic());

			// 2: playing
			if (KuQiApp.mServiceManager.getPlayState() == 2) {
				// Only in play state 2 is the timer started and showPlay called with false; any
				// other state leaves the timer stopped.
				mMusicTimer.startTimer();
				mBottomUIManager.showPlay(false);
			}
		}

		/**
		 * 注册广播接收器
		 */
		mPlayBroadcast = new SearchResultActivity.MusicPlayBroadcast(mBottomUIManager, mMusicTimer);
		// Listens for the app's playback action plus TaskController.ACTION_LISTEN_SONG, through
		// LocalBroadcastManager, so only broadcasts from inside this process arrive.
		IntentFilter intentFilter = new IntentFilter("com.talromex.xjmusicplatform.broadcast");
		intentFilter.addAction(TaskController.ACTION_LISTEN_SONG);
		LocalBroadcastManager.getInstance(this).registerReceiver(mPlayBroadcast,
				intentFilter);//注册广播接收器

		// Must not be null, since it is used right below; startWithRadioType always sets it.
		radioType = (RadioType) getIntent().getSerializableExtra("radioType");

		text_title = (TextView) findViewById(R.id.text_title);
		// Language values 1, 2 and 3 pick getRadioName_1, _2 and _3; any other value leaves the
		// layout's own title text.
		switch (SettingUtil.getLanguageValue(this)) {
			case 1:
				text_title.setText(radioType.getRadioName_1());
				break;
			case 2:
				text_title.setText(radioType.getRadioName_2());
				break;
			case 3:
				text_title.setText(radioType.getRadioName_3());
				break;
			default:
				break;
		}
		findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
		// Created before the first fragment because RadioTypeRadioFragment takes the dialog when
		// it is built.
		mSongMenuDialog = new SongMenuDialog(this);

		//第一个fragment
		fragmentManager = getSupportFragmentManager();

		Fragment fragment;

		// A type with leaves shows another category level, otherwise its song list;
		// onSongTypeClicked makes the same choice.
		if (radioType.isHaveLeaf()) {

			fragment = RadioTypeFragment.createWithRadioType(radioType);

		} else {
			fragment = RadioTypeRadioFragment.createWithRadioType(mSongMenuDialog, radioType);
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// The root fragment is added without addToBackStack, so a back stack count of 0 means the
		// root is showing.
		transaction.add(R.id.fragment_container, fragment);

		transaction.commit();

		// Example: root A, then B picked, then C picked gives count 2 and title C; back gives
		// count 1 and title B; back again gives count 0 and A's localized name.
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {

				int backStackEntryCount = fragmentManager.getBackStackEntryCount();

				if (backStackEntryCount > 0) {

					FragmentManager.BackStackEntry backStackEntry = fragmentManager.

							getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);

					String title = backStackEntry.getName();

					text_title.setText(title);

				} else {

					switch (SettingUtil.getLanguageValue(context)) {
						case 1:
							text_title.setText(radioType.getRadioName_1());
							break;
						case 2:
							text_title.setText(radioType.getRadioName_2());
							break;
						case 3:
							text_title.setText(radioType.getRadioName_3());
							break;
						default:
							break;
					}
				}
			}
		});

	}


	/**
	 * Opens LrcShowActivity when the headicon_iv view is clicked, applying the push-right
	 * animations right after startActivity; other ids are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.headicon_iv://封面
				Intent lrcIntent = new Intent(this, LrcShowActivity.class);
				startActivity(lrcIntent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);//封面打开抽屉
				break;
			default:
				break;
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

				case R.id.title_bar_back:

					popFragmentOrFinish();

					break;

				default:
					break;
			}
		}
	};

	/**
	 * With no entries only the root fragment is shown, so the activity closes; otherwise one level
	 * is popped and the back stack listener restores the title.
	 */
	private void popFragmentOrFinish() {

		if (fragmentManager.getBackStackEntryCount() == 0) {

			finish();

		} else {

			fragmentManager.popBackStack();

		}

	}

	@Override
	public void onSongTypeClicked(RadioType selectedRadioType) {


		Fragment fragment;

		if (selectedRadioType.isHaveLeaf()) {

			fragment = RadioTypeFragment.createWithRadioType(selectedRadioType);

		} else {
			fragment = RadioTypeRadioFragment.createWithRadioType(mSongMenuDialog, selectedRadioType);
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Replace keeps a single fragment in the container; popping the entry brings back the
		// previous one.
		transaction.replace(R.id.fragment_container, fragment);

		// The entry name is the localized category name, which the back stack listener shows as
		// the title. For a language value outside 1 to 3 addToBackStack is not called, so the
		// count does not grow and back cannot undo this replacement.
		switch (SettingUtil.getLanguageValue(context)) {
			case 1:
				transaction.addToBackStack(selectedRadioType.getRadioName_1());
				break;
			case 2:
				transaction.addToBackStack(selectedRadioType.getRadioName_2());
				break;
			case 3:
				transaction.addToBackStack(selectedRadioType.getRadioName_3());
				break;
			default:
				break;
		}

		transaction.commit();

	}

	@Override
	public void onSongClicked(ArrayList<Song> songs, int selectedPosition) {

		// Passes the whole list with the chosen index, not just the clicked song.
		KuQiApp.mServiceManager.listenSong(songs, selectedPosition);

	}

	@Override
	public void onSongLongClicked(Song longClickedSong) {

		// The song is set before showing because one dialog serves every row.
		mSongMenuDialog.setSong(longClickedSong);

		mSongMenuDialog.showDialog();

	}

	@Override
	protected void onDestroy() {

		// Releases the dialog, unregisters the receiver and stops the timer before the base class
		// tears down.
		mSongMenuDialog.release();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayBroadcast);

		mMusicTimer.stopTimer();

		super.onDestroy();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {

		if (mSongMenuDialog != null) {

			// Every result goes to the song menu dialog first, then to the base class.
			mSongMenuDialog.onActivityResult(requestCode, resultCode, data);

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Paired with UmengUtils.onPause below.
		UmengUtils.onResume(this);

	}

	@Override
	protected void onPause() {

		super.onPause();

		UmengUtils.onPause(this);

	}

}
