/*
 * Shows the signed-in user's favourite songs in a list, lets them play those songs, and lets them
 * remove favourites. onCreate first fills the shared `songs` list from TaskController's cached
 * favourites, then asks TaskController to fetch them again. A successful fetch arrives as a local
 * broadcast on `taskEventReceiver`, which reloads the same list in place so the adapter sees the
 * change. A second receiver passes playback broadcasts to the bottom player bar and its timer.
 * Songs picked in SongSelectActivity come back through onActivityResult and are deleted one ID at
 * a time. Both receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.talromex.kuqi.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.adapter.UserFavoriteSongAdapter;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.ui.view.BottomUIManager;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class UserFavoriteSongActivity extends BaseActivity implements  View.OnClickListener,IConstants{
	
	private ListView songListView;
	private TextView songNumTv;
	private MusicPlayBroadcast mPlayBroadcast;
	/**
	 * One list instance is shared by the adapter, the player calls and the long-press menu.
	 * Reloads clear and refill it rather than replacing it, because replacing the reference would
	 * leave the adapter showing the old list.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();
	private UserFavoriteSongAdapter mAdapter;
	private ServiceManager mServiceManager = null;
	private  BottomUIManager mBottomUIManager; 
	private  MusicTimer mMusicTimer; 
	private SongMenuDialog mSongMenuDialog;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_favorite_song_activity);
		mServiceManager = KuQiApp.mServiceManager;
		mSongMenuDialog = new SongMenuDialog(this);
		mSongMenuDialog.setCurInterface(2);
		initView();
		// initView must run before this, because the reload touches `mAdapter` and `songNumTv`. It
		// shows the cached favourites at once, before the network fetch at the end of onCreate
		// finishes.
		reloadUserFavoriteSongs();
		
		mPlayBroadcast = new MusicPlayBroadcast();
		// The filter also admits ACTION_LISTEN_SONG, but MusicPlayBroadcast acts only on the
		// player action string. Any other action it receives is ignored.
		IntentFilter filter = new IntentFilter("com.talromex.xjmusicplatform.broadcast");
		filter.addAction(TaskController.ACTION_LISTEN_SONG);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.registerReceiver(mPlayBroadcast, filter);
		
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(TaskController.ACTION_GET_USER_FAVORITE_SONG);
		filter2.addAction(TaskController.ACTION_OPR_USER_FAVORITE_SONG);
		localBroadcastManager.registerReceiver(taskEventReceiver, filter2);
		
		// If a song is already loaded in the player, the bottom bar is brought up to date with its
		// artist logo, position and duration. The timer that keeps advancing the bar is started
		// only in the playing state.
		LocalSong curSong = mServiceManager.getCurMusic();
		if(curSong != null){
			mBottomUIManager.refreshLogo(curSong.artistKey);
			mBottomUIManager.refreshUI( mServiceManager.position(), mServiceManager.duration(), mServiceManager.getCurMusic());
			// 2 = currently playing
			if(mServiceManager.getPlayState() == 2){
				 mMusicTimer.startTimer();
				 mBottomUIManager.showPlay(false);
			}
		}
		
		TaskController taskController = TaskController.getInstance();
		// The result does not come back from this call. It arrives later as an
		// ACTION_GET_USER_FAVORITE_SONG broadcast, handled in handleGetUserFavoriteSongAction.
		taskController.getUserFavoriteSong(this);
	}
	
	private void initView() {
		songNumTv = (TextView) findViewById(R.id.song_num);
		findViewById(R.id.play_btn).setOnClickListener(this);
		findViewById(R.id.edit_btn).setOnClickListener(this);
		View bottomView = getWindow().getDecorView();
		// BottomUIManager is given the window's decor view, so it can find the bottom-bar views
		// anywhere in the layout. The timer posts its ticks to that manager's handler.
		mBottomUIManager = new BottomUIManager(this,bottomView);
		mMusicTimer = new  MusicTimer(mBottomUIManager.mHandler);
		songListView = (ListView) findViewById(R.id.song_listview);
		mAdapter = new UserFavoriteSongAdapter(this, songs, mSongMenuDialog);
		songListView.setAdapter(mAdapter);
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The whole favourites list goes to the player along with the tapped index, so
				// playback continues through the favourites from that song.
				KuQiApp.mServiceManager.listenSong(songs,position);
			}
		});
		songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				mSongMenuDialog.setSong(songs.get(position));
				mSongMenuDialog.showDialog();
				// Returning true consumes the long press, so a normal item click does not also
				// start playback.
				return true;
			}
		});
		
	}
	
	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_GET_USER_FAVORITE_SONG.equals(action)) {
				handleGetUserFavoriteSongAction(intent);
			} else if (TaskController.ACTION_OPR_USER_FAVORITE_SONG.equals(action)) {	
			}
		}
	};
	private void handleGetUserFavoriteSongAction(Intent intent) {
		// If the extra is missing, the event defaults to the error value. Only an explicit success
		// event reloads the list.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		switch (event) {
		case TaskController.EVENT_TASK_SUCCEED:
			reloadUserFavoriteSongs();
			break;
		}
	}
	private void reloadUserFavoriteSongs() {
		TaskController taskController = TaskController.getInstance();
		ArrayList<Song> tempSongs = taskController.getUserFavoriteSongs();
		songs.clear();
		songs.addAll(tempSongs);
		mAdapter.notifyDataSetChanged();
		// The count label puts the song count between two string resources. For example, after 5
		// songs are loaded, the number 5 sits between the `gong` and `shou` texts.
		songNumTv.setText(getString(R.string.gong)+songs.size()+getString(R.string.shou));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_back:
			finish();
			break;
		case R.id.headicon_iv:
			Intent intent = new Intent(this,LrcShowActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.play_btn:
			// With an empty list the play-all button does nothing. With songs present, playback
			// starts from the first entry.
			if(songs.size() > 0)
			mServiceManager.listenSong(songs,0);
			break;
		case R.id.edit_btn:
			// The selection screen gets the current list. The IDs it returns are handled under
			// SongSelectActivity.REQUEST_CODE in onActivityResult.
			SongSelectActivity.startSelectSongForResult(this, songs);
		default:
			break;
		}
	}
	
	 private class MusicPlayBroadcast extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.talromex.xjmusicplatform.broadcast")) {
					KuQiApp.bottomUIControl(intent,mBottomUIManager,mMusicTimer);
				}
			}
		}

	   @Override
		protected void onDestroy() {
			super.onDestroy();
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
			localBroadcastManager.unregisterReceiver(mPlayBroadcast);
			localBroadcastManager.unregisterReceiver(taskEventReceiver);
			// The timer is stopped so it does not keep posting updates to a bottom bar whose
			// activity is gone.
			mMusicTimer.stopTimer();
		}
	   
	   @Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   	  // The menu dialog sees every result first, whatever the result code, so its own requests
	   	  // are handled even when they are not RESULT_OK.
	   	  mSongMenuDialog.onActivityResult(requestCode, resultCode, data);
		  if (resultCode == Activity.RESULT_OK) {
			 switch (requestCode) {
			 case SongSelectActivity.REQUEST_CODE:
				 // The selection screen returns the chosen IDs under "selectedSongIds". An empty
				 // selection sends no delete requests.
				 ArrayList<String> songIds =  (ArrayList<String>) data.getSerializableExtra("selectedSongIds");
				 if(songIds.size() > 0)
				 deleteFavorite(songIds);
				 break;
			 }
		  super.onActivityResult(requestCode, resultCode, data);
		  }
	   }

	private void deleteFavorite(ArrayList<String> songIds) {
		TaskController taskController = TaskController.getInstance();
		for(String tempId : songIds){
			taskController.deleteUserFavoriteSong(this,tempId);
		}
		// The list is reloaded from the controller's cache right after the delete requests are
		// issued, one request per ID.
		reloadUserFavoriteSongs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics tracking is paired: this onResume call matches the UmengUtils.onPause call in
		// onPause.
		UmengUtils.onResume(UserFavoriteSongActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UmengUtils.onPause(UserFavoriteSongActivity.this);
	}
}
