/*
 * Shows the lyrics of the song that the shared ServiceManager is playing, along with play, prev,
 * next and play-mode controls, seek and volume bars, the singer logo, and share, favorite and
 * ring-tone actions. Playback-state broadcasts reach MusicPlayBroadcast, which refreshes the
 * labels and timer and reloads the lyric, logo and favorite icon when the song changes. Each
 * MusicTimer tick goes to mHandler, which calls refreshSeekProgress; that feeds
 * LyricLoadHelper.notifyTime, and mLyricListener then moves the highlighted sentence.
 * TaskController results arrive as local broadcasts in taskEventReceiver, and ring-tone events
 * count only when their serial id is in serialIds. Both receivers are registered in onCreate and
 * removed in onDestroy.
 */
package com.talromex.kuqi.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.adapter.LyricAdapter;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.LyricSentence;
import com.talromex.kuqi.controller.response.DownloadRingResponse;
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.controller.response.SetRingResponse;
import com.talromex.kuqi.controller.response.SongShareSongResponse;
import com.talromex.kuqi.database.FavoriteInfoDao;
import com.talromex.kuqi.lrc.LyricLoadHelper;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.share.ShareUtils;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.MusicUtils;
import com.talromex.kuqi.utils.SDCardUtils;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放歌词的界面
 */
@SuppressLint("HandlerLeak")
public class LrcShowActivity extends BaseActivity implements View.OnClickListener,
	SeekBar.OnSeekBarChangeListener, IConstants {

	/**
	 * Request code for both the login screen and the valid-code prompt; onActivityResult with
	 * RESULT_OK resumes handleRingItem for whatever song is current by then.
	 */
	private static final int REQUEST_DOWNLOAD_RING = 0;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreate: the default singer logo is shown for an empty URI or a failed load, and
	 * the image is cached in memory and on disc.
	 */
	private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Progress dialog for the share task, shown on begin and dismissed on end in
	 * handleSongShareSongAction.
	 */
	private CustomDialog dialog;
	/**
	 * Progress dialog for ring download and set-ring tasks, shown on event 0 and dismissed on
	 * event 5 when the serial id belongs to this screen.
	 */
	private CustomDialog progressDialog;

	private TextView mCollectBtn;
	private TextView mCurTimeTv;
	private TextView mTotalTimeTv;
	private TextView mMusicNameTv;
	private ListView mLrcListView;
	private TextView mLrcEmptyView;
	private ImageButton mPrevBtn;
	private ImageButton mPlayBtn;
	private ImageButton mNextBtn;
	private ImageButton mShowMoreBtn;
	private ImageButton mPlayTypeBtn;
	private SeekBar mPlaybackSeekBar;
	private SeekBar mVolumeSeekBar;
	private ImageView mSingerLogo;
	private ServiceManager mServiceManager;
	private LyricAdapter mLyricAdapter;
	private LyricLoadHelper mLyricLoadHelper;
	private MusicTimer mMusicTimer;
	private LocalSong mCurrentMusicInfo;
	private AudioManager mAudioManager;
	private FavoriteInfoDao mFavoriteDao;

	/**
	 * Playlist fetched from the service in onCreate; the list dialog and every curIndex lookup
	 * read it.
	 */
	private ArrayList<LocalSong> tempSongList;
	private CustomDialog listDialog;

	/**
	 * Serial ids that TaskController returned for the ring downloads and set-ring requests started
	 * here; the ring handlers check membership before showing progress or success toasts.
	 */
	private ArrayList<String> serialIds;
	private int mScreenWidth;

	/**
	 * Position of the current song in tempSongList, -1 until found; the list dialog highlights
	 * this row.
	 */
	private int curIndex = -1;
	/**
	 * Filled from each playback broadcast and reset to 0 in states 0 and 4.
	 */
	private int bufferedPercent = 0;
	private int mMaxVolume;
	private int mCurVolume;

	private boolean mIsLyricDownloading;
	private Resources resources;
	private SongListAdapter adapter;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serialIds = new ArrayList<String>();
		// Options must exist before updateLogo, which runs later in this method.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.singer_logo_default)
				.showImageOnFail(R.drawable.singer_logo_default).cacheOnDisc(true).cacheInMemory(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		setContentView(R.layout.lrc_show_activity);
		resources = getResources();
		mServiceManager = KuQiApp.mServiceManager;

		// curIndex is worked out against this snapshot, so both come from the same list.
		tempSongList = mServiceManager.getMusicList();
		curIndex = MusicUtils.seekPosInListById(tempSongList,
				mServiceManager.getCurMusicId());

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels; // 屏幕宽度（像素）

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The volume bar's max is the stream's max index, so bar progress and stream volume are
		// the same number.
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mCurVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// initView must come before initLrc, because initLrc gives mLrcEmptyView to the list as
		// its empty view; the volume fields are read just above for the same reason.
		initView();
		initLrc();
		initHandler();
		initFavoriteIcon();

		// The timer delivers its ticks to mHandler, so initHandler must have run first.
		mMusicTimer = new MusicTimer(mHandler);
		// Receives playback-state broadcasts on this action and dispatches them by state in
		// MusicPlayBroadcast.
		mPlayBroadcast = new MusicPlayBroadcast();
		IntentFilter filter = new IntentFilter("com.talromex.xjmusicplatform.broadcast");
		LocalBroadcastManager.getInstance(this).registerReceiver(mPlayBroadcast, filter);
		// Fills the labels from the service at once rather than waiting for the next state
		// broadcast.
		if (mServiceManager.getCurMusic() != null) {
			refreshUI(mServiceManager.position(), mServiceManager.duration(), mServiceManager.getCurMusic());
		}
		// State 2 gets the same treatment as in the broadcast: the timer runs and the button shows
		// the pause image.
		if (mServiceManager.getPlayState() == 2) {
			mMusicTimer.startTimer();
			showPlay(false);
		}

		// 加载歌词
		loadLyric(mServiceManager.getCurMusic());
		updateLogo();

		// Every action listed here is dispatched by taskEventReceiver; the two ring actions are
		// literal strings, and their handlers read extras by literal keys.
		IntentFilter taskIntentFilter = new IntentFilter();
		taskIntentFilter.addAction(TaskController.ACTION_SONG_SHARE_SONG);
		taskIntentFilter.addAction(TaskController.ACTION_LISTEN_SONG_LRC);
		taskIntentFilter.addAction(TaskController.ACTION_GET_ALL_LAN_INFO);
		taskIntentFilter.addAction("com.talromex.mway.xjmusic.ACTION_DOWNLOAD_RING");
		taskIntentFilter.addAction("com.talromex.mway.xjmusic.ACTION_SET_RING");
		taskIntentFilter.addAction(TaskController.ACTION_GET_USER_FAVORITE_SONG);
		taskIntentFilter.addAction(TaskController.ACTION_OPR_USER_FAVORITE_SONG);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.registerReceiver(taskEventReceiver, taskIntentFilter);
	}

	/**
	 * Public so MusicTimer can post to it; it must be set before the timer is created.
	 */
	public Handler mHandler;

	public void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);

				// The message content is ignored; each tick re-reads position and duration from
				// the service, which also drives the lyric highlight through notifyTime.
				refreshSeekProgress(mServiceManager.position(), mServiceManager.duration());

			}
		};

	}

	/**
	 * LyricLoadHelper calls onLyricLoaded after loadLyric parses a file, and
	 * onLyricSentenceChanged when notifyTime moves into a new sentence.
	 */
	private LyricLoadHelper.LyricListener mLyricListener = new LyricLoadHelper.LyricListener() {

		@Override
		public void onLyricLoaded(List<LyricSentence> lyric, int indexOfSong, boolean isTXT) {
			// A null lyric leaves the adapter as cleanContent left it, so the empty view stays
			// visible.
			if (lyric != null) {
				mLyricAdapter.setLyric(lyric);
				// For text lyrics the highlight is set to the first line, and later sentence
				// changes are ignored below.
				if (isTXT) {
					mLyricAdapter.setCurrentSentenceIndex(0);
				} else {
					mLyricAdapter.setCurrentSentenceIndex(indexOfSong);
				}
				mLyricAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onLyricSentenceChanged(int indexOfCurSentence,
				boolean isTXT) {
			if(!isTXT){
				mLyricAdapter.setCurrentSentenceIndex(indexOfCurSentence);
				mLyricAdapter.notifyDataSetChanged();
				// Scrolls so the current sentence's top sits half the list height down, over 500
				// ms; with an 800 px list, the line lands at 400 px.
				mLrcListView.smoothScrollToPositionFromTop(indexOfCurSentence, mLrcListView.getHeight()/2,500);
			}
		}

	};

	private void initLrc() {
		mLrcListView = (ListView) findViewById(R.id.lyricshow);
		mLyricAdapter = new LyricAdapter(this);
		mLrcListView.setAdapter(mLyricAdapter);
		// mLrcEmptyView is only set once initView has run.
		mLrcListView.setEmptyView(mLrcEmptyView);
		mLrcListView.startAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));

		mLyricLoadHelper = new LyricLoadHelper();
		mLyricLoadHelper.setLyricListener(mLyricListener);
	}

	private void initView() {

		mCollectBtn = (TextView) findViewById(R.id.collect_btn);
		mCollectBtn.setOnClickListener(this);

		TextView share_btn = (TextView) findViewById(R.id.share_btn);
		share_btn.setOnClickListener(this);
		TextView setring_btn = (TextView) findViewById(R.id.setring_btn);
		setring_btn.setOnClickListener(this);

		mMusicNameTv = (TextView) findViewById(R.id.song_name);
		mPrevBtn = (ImageButton) findViewById(R.id.btn_playPre);
		mNextBtn = (ImageButton) findViewById(R.id.btn_playNext);
		mPlayBtn = (ImageButton) findViewById(R.id.btn_play);
		mShowMoreBtn = (ImageButton) findViewById(R.id.btn_more);
		mPlayTypeBtn = (ImageButton) findViewById(R.id.btn_play_type);
		mLrcEmptyView = (TextView) findViewById(R.id.lyric_empty);
		mCurTimeTv = (TextView) findViewById(R.id.currentTime_tv);
		mTotalTimeTv = (TextView) findViewById(R.id.totalTime_tv);
		mPlaybackSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);
		mSingerLogo = (ImageView) findViewById(R.id.singer_logo);
		mVolumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
		// Max is set before progress because SeekBar clamps progress to its current max.
		mVolumeSeekBar.setMax(mMaxVolume);
		mVolumeSeekBar.setProgress(mCurVolume);

		mPrevBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mPlayBtn.setOnClickListener(this);
		mShowMoreBtn.setOnClickListener(this);
		mLrcEmptyView.setOnClickListener(this);

		// Both seek bars share this activity as listener; the callbacks tell them apart by
		// reference.
		mPlaybackSeekBar.setOnSeekBarChangeListener(this);
		mVolumeSeekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * Mirrors the current song's isFavorite flag on the collect button; with no song it shows the
	 * uncollected look. Runs on create, on the song-changing states and after a favorite task
	 * succeeds.
	 */
	private void initFavoriteIcon() {
		LocalSong song = mServiceManager.getCurMusic();
		if (song != null && song.isFavorite()) {
			mCollectBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.collection_p, 0, 0);
			mCollectBtn.setText(getString(R.string.has_collected));
		} else {
			mCollectBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.collection, 0, 0);
			mCollectBtn.setText(getString(R.string.collect));
		}
	}

	@Override
	public void onDestroy() {
		// Removes both receivers registered in onCreate and stops the timer, so no more ticks
		// reach mHandler.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.unregisterReceiver(taskEventReceiver);
		LocalBroadcastManager.getInstance(LrcShowActivity.this).unregisterReceiver(mPlayBroadcast);
		serialIds.clear();
		mMusicTimer.stopTimer();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the push-left animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Builds the logo URL from the current song's artistKey with argument 5 and loads it into
	 * mSingerLogo. With no song the old image stays.
	 */
	private void updateLogo() {
		TaskController controller = TaskController.getInstance();
		LocalSong song = mServiceManager.getCurMusic();
		if (song != null) {
			String url = controller.produceGetSongLogoUrl(5, song.artistKey);
			imageLoader.displayImage(url, mSingerLogo, options, animateFirstListener);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.title_bar_back:
				finish();
				break;
			case R.id.btn_play:
				// States 4, 0 and 6 leave playback as it is; 2 pauses; any other state replays,
				// but only once refreshUI has set mCurrentMusicInfo.
				if (mServiceManager.getPlayState() == 4
						|| mServiceManager.getPlayState() == 0
						|| mServiceManager.getPlayState() == 6) {
				} else if (mServiceManager.getPlayState() == 2) {
					mServiceManager.pause();
				} else {
					if (mCurrentMusicInfo != null) {
						mServiceManager.rePlay();
					}
				}
				break;

			case R.id.btn_playNext:
				if (mCurrentMusicInfo != null) {
					mServiceManager.next();
				}
				break;
			case R.id.btn_play_type:
				// Cycles the mode 0→2→3→1→0 and shows the image of the newly set mode.
				switch (mServiceManager.getPlayMode()) {
					case 0:
						mPlayTypeBtn.setImageResource(R.drawable.play_type_random_selector);
						mServiceManager.setPlayMode(2);
						break;
					case 1:
						mPlayTypeBtn.setImageResource(R.drawable.play_type_cycle_selector);
						mServiceManager.setPlayMode(0);
						break;
					case 2:
						mPlayTypeBtn.setImageResource(R.drawable.play_type_cycle_single_selector);
						mServiceManager.setPlayMode(3);
						break;
					case 3:
						mPlayTypeBtn.setImageResource(R.drawable.play_type_sequentially_selector);
						mServiceManager.setPlayMode(1);
						break;
					default:
						break;
				}
				break;
			case R.id.btn_playPre:
				if (mCurrentMusicInfo != null) {
					mServiceManager.prev();
				}
				break;
			case R.id.btn_more:
				showDialog();
				break;
			case R.id.collect_btn:
				// The current favorite flag chooses delete or add; the button's look changes only
				// when the task's success broadcast arrives.
				LocalSong song = KuQiApp.mServiceManager.getCurMusic();
				if (song != null && song.isFavorite()) {
					cancelFavorite();
				} else {
					markAsFavorite();
				}
				break;
			case R.id.share_btn:
				// An empty song id does nothing; the share URL comes back as an
				// ACTION_SONG_SHARE_SONG broadcast.
				String songId = KuQiApp.mServiceManager.getCurMusicId();
				if (!TextUtils.isEmpty(songId)) {
					TaskController.getInstance().songShareSong(this, songId);
				}
				break;

			case R.id.setring_btn:
				LocalSong ringSong = KuQiApp.mServiceManager.getCurMusic();
				// A song without a ring only gets a toast. A logged-out user is sent to log in
				// first, and onActivityResult picks the flow up again.
				if (ringSong != null && ringSong.hasRing()) {
					if (TaskController.getInstance().isLoggedIn()) {
						handleRingItem(ringSong);
					} else { // 请登录
						int requestCode = REQUEST_DOWNLOAD_RING;
						Intent intent = new Intent(this, LoginActivity.class);
						startActivityForResult(intent, requestCode);
					}
				} else {
					toast(R.string.no_ring);
				}
				break;
			case R.id.lyric_empty:
				if (mCurrentMusicInfo == null) {
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A free ring downloads at once. Otherwise the valid code must have succeeded before the price
	 * is confirmed, and the code prompt reuses REQUEST_DOWNLOAD_RING so a successful code retries
	 * here. Each download's serial id is recorded.
	 */
	private void handleRingItem(LocalSong song) {
		if (song != null) {
			if (song.isRingFree()) {
				String serialId = TaskController.getInstance().downloadRing(this, song.ringId);
				serialIds.add(serialId);
			} else { // 需要验证校验码的情况
				if (!TaskController.getInstance().isValidCodeSucceed()) {
					SongMenuDialog.askValidCode(this, REQUEST_DOWNLOAD_RING);
				} else {
					askRingPriceConfirm(song);
				}
			}
		}
	}

	private void askRingPriceConfirm(final LocalSong song) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		// The ring price is formatted into the string resource's placeholder.
		String message = getString(R.string.song_price_tip, song.ringPrice);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() { // 确定
					public void onClick(DialogInterface dialog, int which) {
						String serialId = TaskController.getInstance().downloadRing(LrcShowActivity.this, song.ringId);
						serialIds.add(serialId);
					}
				});
		builder.setNegativeButton(R.string.cancel, null); // 取消
		CustomDialog dialog = builder.create();
		// Touching outside does not close the dialog, so the user must choose OK or cancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK continues, and the song is fetched again because it may have changed
		// during login.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_DOWNLOAD_RING:
					LocalSong song = KuQiApp.mServiceManager.getCurMusic();
					handleRingItem(song);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dialog for searching lyrics by hand, prefilled from mCurrentMusicInfo, which must be
	 * non-null here. OK needs both trimmed fields non-empty; otherwise it shows a tip.
	 */
	@SuppressWarnings("unused")
	private void showLrcDialog() {
		View view = View.inflate(this, R.layout.lrc_dialog, null);
		// The dialog is 40 px narrower than the screen width taken in onCreate.
		view.setMinimumWidth(mScreenWidth - 40);
		final Dialog dialog = new Dialog(this, R.style.lrc_dialog);
		final Button okBtn = (Button) view.findViewById(R.id.ok_btn);
		final Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		final EditText artistEt = (EditText) view.findViewById(R.id.artist_tv);
		final EditText musicEt = (EditText) view.findViewById(R.id.music_tv);

		artistEt.setText(mCurrentMusicInfo.artist);
		musicEt.setText(mCurrentMusicInfo.musicName);

		View.OnClickListener btnListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == okBtn) {
					String artist = artistEt.getText().toString().trim();
					String music = musicEt.getText().toString().trim();
					if (!TextUtils.isEmpty(artist)
							&& !TextUtils.isEmpty(music)) {
						loadLyricByHand(music, artist);
						dialog.dismiss();
					} else {
						toast(R.string.lrc_tip);
					}
				} else if (v == cancelBtn) {
					dialog.dismiss();
				}
			}
		};
		okBtn.setOnClickListener(btnListener);
		cancelBtn.setOnClickListener(btnListener);
		TypefaceUtils.applyFontByLocale(context, view);
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Path last handed to listenSongLrc; handleAction loads from it on success, so it must match
	 * the most recent request. The same-named locals in loadLyric and loadLyricByHand don't change
	 * it.
	 */
	private String lyricFilePath;

	/**
	 * Loads a local .lrc named after the typed song title if one exists; otherwise it requests the
	 * current song's lyric from the server.
	 */
	private void loadLyricByHand(String musicName, String artist) {
		String lyricFilePath = SDCardUtils.getLrcDirectoryPath() + "/" + musicName
				+ ".lrc";
		File lyricfile = new File(lyricFilePath);
		if (lyricfile.exists()) {
			mLyricLoadHelper.loadLyric(lyricFilePath);
		} else {
			mIsLyricDownloading = true;
			getLrcFromServer();
		}
	}

	/**
	 * Needs a current song, since musicName is read from it. For "Song" the target is the lrc
	 * directory + "/Song.lrc"; completion arrives as ACTION_LISTEN_SONG_LRC.
	 */
	private void getLrcFromServer() {
		TaskController controller = TaskController.getInstance();
		lyricFilePath = SDCardUtils.getLrcDirectoryPath() + "/"
				+ mServiceManager.getCurMusic().musicName + ".lrc";
		controller.listenSongLrc(this,
				mServiceManager.getCurMusicId(), lyricFilePath);
	}

	private void handleAction(Intent intent) {
		// A missing event extra defaults to the error event, so only an explicit success loads the
		// downloaded file.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		switch (event) {
			case TaskController.EVENT_TASK_SUCCEED:
				String action = intent.getAction();
				if (TaskController.ACTION_LISTEN_SONG_LRC.equals(action)) {
					mLyricLoadHelper.loadLyric(lyricFilePath);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 第一次进入界面或切换歌曲时加载歌词
	 */
	public void loadLyric(LocalSong playingSong) {
		// A null song leaves the current lyrics in place. A file is used only if it exists and is
		// over 100 bytes, so an 80-byte file is fetched again from the server.
		if (playingSong != null) {
			mLyricAdapter.cleanContent();// 清空原先的歌词
			String lyricFilePath = SDCardUtils.getLrcDirectoryPath() + "/"
					+ playingSong.musicName + ".lrc";
			File lyricfile = new File(lyricFilePath);
			if (lyricfile.exists() && lyricfile.length() > 100) {
				LogUtils.d("loadLyric()--->本地有歌词，直接读取");
				mLyricLoadHelper.loadLyric(lyricFilePath);
			} else {
				mIsLyricDownloading = true;
				LogUtils.d("loadLyric()--->本地无歌词，尝试从网络获取");
				getLrcFromServer();
			}
		}
	}

	/**
	 * 正在加载数据
	 */
	public void setLoading() {
		mMusicNameTv.setText(getString(R.string.loading));
	}

	/**
	 * 刷新界面
	 */
	public void refreshUI(int curTime, int totalTime, LocalSong music) {
		// This field gates replay, prev and next in onClick. Example: totalTime 245000 ms gives
		// 245 s, which is 4 min 5 s and shows "04:05".
		mCurrentMusicInfo = music;
		// 更新UI
		int totalSeconds = (totalTime / 1000);
		int totalminute = totalSeconds / 60;
		int totalsecond = totalSeconds % 60;
		String totalTimeString = String.format("%02d:%02d", totalminute, totalsecond);
		// The total label changes only below 100 minutes (6000 s); longer durations leave the old
		// text.
		if (totalminute < 100)
			mTotalTimeTv.setText(totalTimeString);
		if (music != null)
			mMusicNameTv.setText(music.musicName + " - " + music.artist);
		refreshSeekProgress(curTime, totalTime);
	}

	/**
	 * Used in state 6: the total label shows the loading text and the progress and lyric time
	 * reset to zero.
	 */
	public void showPreparing(LocalSong music) {
		mTotalTimeTv.setText(R.string.loading);
		if (music != null)
			mMusicNameTv.setText(music.musicName + " - " + music.artist);
		refreshSeekProgress(0, 0);
	}

	/**
	 * 刷新进度条
	 */
	public void refreshSeekProgress(int curTime, int totalTime) {
		LocalSong music = mServiceManager.getCurMusic();
		// Seeking is disabled for a song that is neither free nor in the user's song list; for
		// every other case, including no song, it is enabled. The state is toggled only when it
		// differs.
		if (music != null
				&& !music.isSongFree()
				&& !music.isInUserSongList()) {
			if (mPlaybackSeekBar.isEnabled()) {
				mPlaybackSeekBar.setEnabled(false);
			}
		} else {
			if (!mPlaybackSeekBar.isEnabled()) {
				mPlaybackSeekBar.setEnabled(true);
			}
		}
		// Progress is a percentage of whole seconds: 90500 ms of 245000 ms gives 90 / 245 * 100 =
		// 36.7, truncated to 36. A total under one second gives 0 and avoids dividing by zero.
		int curSeconds = (curTime / 1000);
		int totalSeconds = (totalTime / 1000);
		int curminute = curSeconds / 60;
		int cursecond = curSeconds % 60;
		String curTimeString = String.format("%02d:%02d", curminute, cursecond);
		mCurTimeTv.setText(curTimeString);
		int rate = 0;
		if (totalSeconds != 0) {
			rate = (int) ((float) curSeconds / totalSeconds * 100);
		}
		mPlaybackSeekBar.setProgress(rate);
		// The raw milliseconds move the lyric highlight through mLyricListener.
		mLyricLoadHelper.notifyTime(curTime);
	}

	public void showPlay(boolean flag) {
		// true shows the play image and false the pause image, matching the paused and playing
		// states respectively.
		if (flag) {
			mPlayBtn.setImageResource(R.drawable.player_play_btn_selector);
		} else {
			mPlayBtn.setImageResource(R.drawable.player_pause_btn_selector);
		}
	}

	/**
	 * Swaps the timer that the seek callbacks, the broadcast states and onDestroy start and stop.
	 */
	public void setMusicTimer(MusicTimer musicTimer) {
		this.mMusicTimer = musicTimer;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar == mPlaybackSeekBar) {
		} else if (seekBar == mVolumeSeekBar) {
			// Every change is written to the stream, including ones made from onKeyUp; flag 0
			// shows no system volume UI. Playback seeks are applied in onStopTrackingTouch
			// instead.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the ticks while dragging so they don't move the thumb under the finger; in states
		// 4 and 1 the timer is left alone.
		if (seekBar == mPlaybackSeekBar
				&& mServiceManager.getPlayState() != 4
				&& mServiceManager.getPlayState() != 1) {
			mMusicTimer.stopTimer();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == mPlaybackSeekBar) {
			// In states 4 and 1 the drag is undone by zeroing the display. Otherwise seekTo
			// receives the bar's 0–100 value and the timer resumes.
			if (mServiceManager.getPlayState() == 4
					|| mServiceManager.getPlayState() == 1) {
				refreshSeekProgress(0, 0);
			} else {
				int progress = seekBar.getProgress();// 当前进度条的百分比
				seekBar.setProgress(progress);
				mServiceManager.seekTo(progress);
				mMusicTimer.startTimer();
			}
		}

	}

	/**
	 * Dispatches by action; both favorite actions share one handler.
	 */
	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_LISTEN_SONG_LRC.equals(action)) {
				handleAction(intent);
			} else if (TaskController.ACTION_SONG_SHARE_SONG.equals(action)) {
				handleSongShareSongAction(intent);
			} else if (TaskController.ACTION_GET_ALL_LAN_INFO.equals(action)) {
				handleUpdateLan(intent);
			} else if ("com.talromex.mway.xjmusic.ACTION_DOWNLOAD_RING".equals(action)) {
				handleDownloadRingAction(intent);
			} else if ("com.talromex.mway.xjmusic.ACTION_SET_RING".equals(action)) {
				handleSetRingAction(intent);
			} else if (TaskController.ACTION_GET_USER_FAVORITE_SONG.equals(action)) {
				handleOprUserFavoriteSongAction(intent);
			} else if (TaskController.ACTION_OPR_USER_FAVORITE_SONG.equals(action)) {
				handleOprUserFavoriteSongAction(intent);
			}
		}
	};

	/**
	 * Event 0 shows progress and event 5 hides it, for this screen's serial ids only. Event 2
	 * takes the id from the response and toasts success. Event 4 toasts the error's message for
	 * any serial id.
	 */
	private void handleSetRingAction(Intent intent) {
		int event = intent.getIntExtra("EXTRA_EVENT", -1);
		switch (event) {
			case 0:
				String serialId = intent.getStringExtra("EXTRA_SERIAL_ID");
				if (serialIds.contains(serialId)) {
					progressDialog = CustomDialog.progress(this, false, null);
				}
				break;
			case 2:
				SetRingResponse response = (SetRingResponse) intent.getSerializableExtra("EXTRA_RESPONSE");
				serialId = response.getSerialId();
				if (serialIds.contains(serialId)) {
					LocalSong song = KuQiApp.mServiceManager.getCurMusic();
					toast(song.musicName
							+ getString(R.string.set_ring_tip));
				}

				break;
			case 4:
				int errorCode = intent.getIntExtra("EXTRA_ERROR_CODE", -1);
				int resId = TaskController.getResIdByErrorCode(errorCode);
				toast(resId);
				break;
			case 5:
				serialId = intent.getStringExtra("EXTRA_SERIAL_ID");
				if (serialIds.contains(serialId)) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Same event scheme as handleSetRingAction; a successful download is followed by askSetRing,
	 * so the download leads straight to the set-ring prompt.
	 */
	private void handleDownloadRingAction(Intent intent) {
		int event = intent.getIntExtra("EXTRA_EVENT", -1);
		switch (event) {
			case 0:
				String serialId = intent.getStringExtra("EXTRA_SERIAL_ID");
				if (serialIds.contains(serialId)) {
					progressDialog = CustomDialog.progress(this, false, null);
				}
				break;
			case 2:
				DownloadRingResponse response = (DownloadRingResponse) intent.getSerializableExtra("EXTRA_RESPONSE");
				serialId = response.getSerialId();
				if (serialIds.contains(serialId)) {
					LocalSong song = KuQiApp.mServiceManager.getCurMusic();
					toast(song.musicName
							+ getString(R.string.download_ring_tip));
					askSetRing(song);
				}

				break;
			case 4:
				int errorCode = intent.getIntExtra("EXTRA_ERROR_CODE", -1);
				int resId = TaskController.getResIdByErrorCode(errorCode);
				toast(resId);
				break;
			case 5:
				serialId = intent.getStringExtra("EXTRA_SERIAL_ID");
				if (serialIds.contains(serialId)) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * On OK it requests setRing for the song's ringId with argument 1 and records the serial id so
	 * the set-ring broadcasts pass the filter.
	 */
	private void askSetRing(final LocalSong song) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.set_ring_comfirm);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() { // 确定
					public void onClick(DialogInterface dialog, int which) {
						String serialId = TaskController.getInstance().setRing(LrcShowActivity.this, song.ringId, 1);
						serialIds.add(serialId);
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		CustomDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Begin and end show and hide the progress dialog; failure and error toast; success passes the
	 * current song and the returned URL to the share-platform picker.
	 */
	protected void handleSongShareSongAction(Intent intent) {
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
		switch (event) {
			case TaskController.EVENT_TASK_BEGIN:
				dialog = CustomDialog.progress(this, false, null);
				break;
			case TaskController.EVENT_TASK_END:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case TaskController.EVENT_TASK_FAILED:
			case TaskController.EVENT_TASK_ERROR:
				toast(R.string.process_failed);
				break;
			case TaskController.EVENT_TASK_SUCCEED:
				SongShareSongResponse response = (SongShareSongResponse) intent.getSerializableExtra(TaskController.EXTRA_RESPONSE);
				ShareUtils.selectPlatformThenShare(this,
						mServiceManager.getCurMusic(), response.getUrl());
				break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// After a hardware volume key, the bar follows the stream. The setProgress call goes back
		// through onProgressChanged with the same value, and false leaves the event unconsumed.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			mCurVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mVolumeSeekBar.setProgress(mCurVolume);
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	private MusicPlayBroadcast mPlayBroadcast;

	/**
	 * Rebuilds the screen from each playback-state broadcast; the song travels as a Parcelable
	 * inside the "music" bundle.
	 */
	private class MusicPlayBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.talromex.xjmusicplatform.broadcast")) {
				int playState = intent.getIntExtra("PLAY_STATE_NAME", -1);
				intent.getIntExtra("PLAY_MUSIC_INDEX", -1);
				bufferedPercent = intent.getIntExtra("PLAY_BUFFERED_PERCENT", 0);
				// Without a bundle an empty LocalSong is used, so the music passed below is never
				// null.
				LocalSong music = new LocalSong();
				Bundle bundle = intent.getBundleExtra("music");
				if (bundle != null) {
					music = (LocalSong) bundle.getParcelable("music");
				}
				// States 0, 1, 3, 5 and 6 stop the timer, 2 starts it, and 4 leaves it alone.
				// States 1, 5 and 6 reload lyric, logo and favorite icon, 4 refreshes only logo
				// and icon, and 1, 4 and 6 recompute curIndex.
				switch (playState) {
					case 0:
						bufferedPercent = 0;
						mMusicTimer.stopTimer();
						refreshUI(0, mServiceManager.duration(), music);
						showPlay(true);
						break;
					case 1:
						curIndex = MusicUtils.seekPosInListById(tempSongList,
								mServiceManager.getCurMusicId());
						mMusicTimer.stopTimer();
						refreshUI(0, mServiceManager.duration(), music);
						showPlay(true);
						loadLyric(music);
						updateLogo();
						initFavoriteIcon();
						break;
					case 2:
						mMusicTimer.startTimer();
						refreshUI(mServiceManager.position(), mServiceManager.duration(), music);
						showPlay(false);
						break;
					case 3:
						mMusicTimer.stopTimer();
						refreshUI(mServiceManager.position(), mServiceManager.duration(), music);
						showPlay(true);
						mServiceManager.cancelNotification();
						break;
					case 4:
						bufferedPercent = 0;
						refreshUI(0, 0, music);
						updateLogo();
						initFavoriteIcon();
						showPlay(true);
						curIndex = MusicUtils.seekPosInListById(tempSongList,
								mServiceManager.getCurMusicId());
						break;
					case 5:
						mMusicTimer.stopTimer();
						refreshUI(0, mServiceManager.duration(), music);
						showPlay(true);
						loadLyric(music);
						updateLogo();
						initFavoriteIcon();
						break;
					case 6:
						curIndex = MusicUtils.seekPosInListById(tempSongList,
								mServiceManager.getCurMusicId());
						mMusicTimer.stopTimer();
						showPreparing(music);
						showPlay(true);
						loadLyric(music);
						updateLogo();
						initFavoriteIcon();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The title shows the list size, such as "(12)". Tapping a row plays tempSongList from that
	 * position, updates curIndex so the row highlights, and closes the dialog.
	 */
	public void showDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.player_list) + "(" + tempSongList.size() + ")");
		ListView songList = (ListView) LayoutInflater.from(this).inflate(R.layout.dialog_listview, null);
		adapter = new SongListAdapter();
		songList.setAdapter(adapter);
		songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				mServiceManager.listenLocalSong(tempSongList, position);
				curIndex = position;
				adapter.notifyDataSetChanged();
				if (listDialog.isShowing())
					listDialog.dismiss();
			}
		});
		builder.setView(songList);
		// listDialog is assigned before any row can be tapped, so the item listener can dismiss
		// it.
		listDialog = builder.create();
		listDialog.show();
	}

	/**
	 * Adds the current song to the user's favorites; the result arrives as
	 * ACTION_OPR_USER_FAVORITE_SONG.
	 */
	private void markAsFavorite() {
		LocalSong localSong = mServiceManager.getCurMusic();
		if (localSong != null) {
			TaskController.getInstance().addUserFavoriteSong(this, localSong.songId);
		}
	}

	/**
	 * Removes the current song from the user's favorites; the result arrives the same way as in
	 * markAsFavorite.
	 */
	private void cancelFavorite() {
		LocalSong localSong = mServiceManager.getCurMusic();
		if (localSong != null) {
			TaskController.getInstance().deleteUserFavoriteSong(this, localSong.songId);
		}
	}

	private void handleOprUserFavoriteSongAction(Intent intent) {
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
		switch (event) {
			case TaskController.EVENT_TASK_BEGIN:
				// The collect button stays disabled from begin to end, so repeated taps don't
				// start overlapping requests.
				mCollectBtn.setEnabled(false);
				break;
			case TaskController.EVENT_TASK_END:
				mCollectBtn.setEnabled(true);
				break;
			case TaskController.EVENT_TASK_SUCCEED:
				// Re-reads the current song's favorite flag to redraw the button.
				initFavoriteIcon();
				break;
			default:
				break;
		}
	}

	private void handleUpdateLan(Intent intent) {
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		switch (event) {
			case TaskController.EVENT_TASK_SUCCEED:
				String action = intent.getAction();
				if (TaskController.ACTION_GET_ALL_LAN_INFO.equals(action)) {
					// The DAO is created on the first successful result and reused after that.
					if (mFavoriteDao == null) {
						mFavoriteDao = new FavoriteInfoDao(this);
					}
					GetAllLanInfoResponse response = (GetAllLanInfoResponse) intent.getSerializableExtra(TaskController.EXTRA_RESPONSE);
					// Stores the response's language info against the current song id.
					mFavoriteDao.updateMusicLan(response, mServiceManager.getCurMusicId());
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UmengUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengUtils.onPause(this);
	}

	/**
	 * Rows for the playlist dialog, read straight from tempSongList; the current row is red and
	 * shows an icon chosen by play state.
	 */
	class SongListAdapter extends BaseAdapter {
		LayoutInflater layoutInflater = LayoutInflater.from(LrcShowActivity.this);

		@Override
		public int getCount() {
			return tempSongList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated once and get the locale font; recycled rows keep their holder
			// and font.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.dialog_listview_item, null);
				holder.songName = (TextView) convertView.findViewById(R.id.song_name);
				holder.pauseIcon = (ImageView) convertView.findViewById(R.id.pause_icon);
				convertView.setTag(holder);
				TypefaceUtils.applyFontByLocale(context, convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row is labeled "artist-musicName".
			holder.songName.setText(tempSongList.get(position).artist + "-"
					+ tempSongList.get(position).musicName);

			// Both branches set color and visibility, because a recycled row keeps the previous
			// row's state.
			if (curIndex == position) {
				holder.pauseIcon.setVisibility(View.VISIBLE);
				holder.songName.setTextColor(resources.getColor(R.color.text_red));
			} else {
				holder.songName.setTextColor(resources.getColor(R.color.dialog_list_textcolor));
				holder.pauseIcon.setVisibility(View.GONE);
			}

			// State 2 shows the pause image on the current row; any other state shows the play
			// image.
			if (mServiceManager.getPlayState() == 2) {
				holder.pauseIcon.setImageResource(R.drawable.player_pause_p);
			} else {
				holder.pauseIcon.setImageResource(R.drawable.player_play_p);
			}
			return convertView;
		}

		class ViewHolder {
			TextView songName;
			ImageView pauseIcon;
		}
	}

}
