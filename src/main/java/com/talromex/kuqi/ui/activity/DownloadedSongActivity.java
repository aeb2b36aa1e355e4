/*
 * Lists the songs returned by MusicUtils.queryDownLoadSong, shows how many there are, and plays
 * them through the shared ServiceManager, either from a tapped row or from the first song via the
 * play button. The bottom player bar is driven by a BottomUIManager and by a MusicTimer that posts
 * to that manager's handler. Local broadcasts on one action are routed to KuQiApp.bottomUIControl
 * along with both objects. The receiver is registered and the timer started in onCreate, and both
 * are released in onDestroy.
 */
package com.talromex.kuqi.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.adapter.LocalSongListAdapter;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.database.TempSongListDao;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.ui.view.BottomUIManager;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.MusicUtils;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class DownloadedSongActivity extends BaseActivity implements
		View.OnClickListener, IConstants {

	private ListView songListView;
	/**
	 * Replaced in initView by the adapter's own list, so the play button starts playback from
	 * exactly the rows on screen.
	 */
	private ArrayList<LocalSong> songs = new ArrayList<LocalSong>();
	private LocalSongListAdapter mAdapter;

	private TextView songNumTv;
	private ImageButton play_btn;

	private BottomUIManager mBottomUIManager;
	private MusicTimer mMusicTimer;
	
	private MusicPlayBroadcast mPlayBroadcast;
	private ServiceManager mServiceManager = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_favorite_song_activity);
		// Must be assigned before initView, which hands this instance to the adapter and the row
		// click listener.
		mServiceManager = KuQiApp.mServiceManager;
		initView();
		mPlayBroadcast = new MusicPlayBroadcast();
		// Only local broadcasts on this action reach the receiver, and onReceive checks the same
		// string again.
		IntentFilter filter = new IntentFilter("com.talromex.xjmusicplatform.broadcast");
		LocalBroadcastManager.getInstance(this).registerReceiver(mPlayBroadcast, filter);
		
		mMusicTimer.startTimer();
		// When a song is already loaded, the bottom bar is filled in at once with its artist logo,
		// position and duration instead of waiting for the next broadcast.
		LocalSong curMusic = mServiceManager.getCurMusic();
		if (curMusic != null) {
			mBottomUIManager.refreshLogo(curMusic.artistKey);
			mBottomUIManager.refreshUI(mServiceManager.position(), mServiceManager.duration(), mServiceManager.getCurMusic());
			// 2 is the playing state
			if (mServiceManager.getPlayState() == 2) {
				mMusicTimer.startTimer();
				mBottomUIManager.showPlay(false);
			}
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.has_download);
		play_btn = (ImageButton) findViewById(R.id.play_btn);
		play_btn.setOnClickListener(this);

		songNumTv = (TextView) findViewById(R.id.song_num);
		View decorView = getWindow().getDecorView();
		mBottomUIManager = new BottomUIManager(this, decorView);
		// The timer posts to the bottom bar's handler, so the bar has to be created first.
		mMusicTimer = new MusicTimer(mBottomUIManager.mHandler);
		
		songListView = (ListView) findViewById(R.id.song_listview);
		mAdapter = new LocalSongListAdapter(DownloadedSongActivity.this, mServiceManager);
		songListView.setAdapter(mAdapter);
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the adapter's whole list plus the tapped index, so playback continues
				// through the list from that row.
				mServiceManager.listenLocalSong(mAdapter.getData(), position);
			}
		});
		// Loads the songs, keeps the adapter's list in songs, and shows the count between the two
		// string resources; for 5 songs the text is gong, then 5, then shou.
		mAdapter.setData(MusicUtils.queryDownLoadSong(context));
		songs = mAdapter.getData();
		songNumTv.setText(new StringBuilder().append(getString(R.string.gong))
				.append(mAdapter.getSongNum())
				.append(getString(R.string.shou)).toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_back:
			finish();
			break;
		case R.id.headicon_iv:
			Intent intent = new Intent(this, LrcShowActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.play_btn:
			// Before playing from index 0, each song whose songId is not yet in the temporary list
			// table is saved there, so repeated presses add no duplicates. An empty list does
			// nothing.
			if (songs.size() > 0) {
				TempSongListDao mTempDao = new TempSongListDao(this);
				for (LocalSong song : songs) {
					if (!mTempDao.hasData(song.songId)) {
						mTempDao.saveMusicInfo(song);
					}
				}
				mServiceManager.listenLocalSong(songs, 0);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases what onCreate set up so neither the receiver nor the timer keeps updating the
		// bottom bar after the activity is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayBroadcast);
		mMusicTimer.stopTimer();
	}
	
	/**
	 * Forwards matching playback broadcasts so the bottom bar and the timer follow the service's
	 * state.
	 */
	private class MusicPlayBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.talromex.xjmusicplatform.broadcast")) {
				KuQiApp.bottomUIControl(intent, mBottomUIManager, mMusicTimer);
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume and pause to UmengUtils, paired with the call in onPause.
		UmengUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengUtils.onPause(this);
	}
}
