/*
 * Shows the signed-in user's song list under a header with the user's name, head photo and
 * shortcuts to the favourites, downloaded, download and settings screens. The root view is
 * inflated in onCreateView, and initView then wires the header, adapter and listeners once the
 * activity exists. Songs are requested from TaskController and arrive later through a local
 * broadcast; handleAction swaps them into the songs field that the adapter reads. A tap plays from
 * the tapped song and a long press opens the song menu. Both map list positions to song indexes by
 * subtracting one for the header.
 */
package com.talromex.kuqi.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.Listener.ShowMusicMenuListener;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.GetSongByUserSongListResponse;
import com.talromex.kuqi.ui.activity.DownloadActivity;
import com.talromex.kuqi.ui.activity.DownloadedSongActivity;
import com.talromex.kuqi.ui.activity.LoginActivity;
import com.talromex.kuqi.ui.activity.SettingActivity;
import com.talromex.kuqi.ui.activity.UserFavoriteSongActivity;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.HeadPhotoUtils;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.io.File;
import java.util.ArrayList;

public class MyMusicFragment extends BaseFragment implements
		View.OnClickListener, IConstants {
	private DisplayImageOptions options;
	private View mRootView;
	private SongListViewAdapter adapter;
	private TextView user_name;
	private TextView play_type;
	/**
	 * Read directly by the adapter and both item listeners, and replaced as a whole on a
	 * successful fetch. The field belongs to the fragment, not its view, so loaded songs survive
	 * view recreation.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();
	private ListView songListView;
	private ImageView head_pic;
	private ShowMusicMenuListener showmenu;
	private SongMenuDialog mSongMenuDialog;
	// 图片加载器
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	// 图片加载自定义监听
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	
	/**
	 * Keeps the inflated root in mRootView, which the private findViewById relies on. The view is
	 * not attached to the container because the fragment manager adds it.
	 */
	private View inflateAndSetupView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState, int layoutid) {

		mRootView = inflater.inflate(layoutid, container, false);

		return mRootView;
	}
	
	/**
	 * Can run from the broadcast receiver, so it returns while the header is unbound. With no
	 * photo file the current image stays; a file that fails to decode falls back to the default
	 * picture.
	 */
	private void loadHeadPhoto(){
		if (head_pic == null) {
			return;
		}
    	String username = TaskController.getInstance().getUsername();
    	File file = HeadPhotoUtils.getHeadPhotoFile(username);
    	if (file == null || !file.exists()) {
    		return;
    	}
    	Bitmap photo = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (photo != null) {
			head_pic.setImageBitmap(photo);
		} else {
			head_pic.setImageResource(R.drawable.my_music_photo);
		}
	}

	/*
	 * 当Activity与Fragment建立关联时调用
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// 检查activity context是否实现了ShowMusicMenuListener接口对象
		try {
			// A host that does not implement the listener throws ClassCastException, which is
			// swallowed and leaves showmenu unchanged. Item taps then play without showing the
			// music menu.
			showmenu = (ShowMusicMenuListener) activity;
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflateAndSetupView(inflater, container, savedInstanceState,
				R.layout.my_music_fragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 异步图片加载初始化，用于列表图片的加载显示
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_song_and_ad_logo)
				.showImageOnFail(R.drawable.default_song_and_ad_logo)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		// options is built first because rows drawn by the adapter pass it to the image loader.
		initView();
	}

	private void initView() {
		songListView = ((ListView) findViewById(R.id.song_list));
		// 初始化列表头
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.my_music_view, null);
		TypefaceUtils.applyFontByLocale(getActivity(), view);
		// The header is added as not selectable, so it sends no item clicks. It goes in before
		// setAdapter, which older platform versions require.
		songListView.addHeaderView(view, null, false);
		RelativeLayout my_collection = (RelativeLayout) findViewById(R.id.my_collection);
		my_collection.setOnClickListener(this);
		RelativeLayout my_download = (RelativeLayout) findViewById(R.id.my_download);
		my_download.setOnClickListener(this);
		findViewById(R.id.layout_download).setOnClickListener(this);
		findViewById(R.id.layout_setting).setOnClickListener(this);
		head_pic = (ImageView) findViewById(R.id.head_pic);
		play_type = (TextView) findViewById(R.id.play_type);
		play_type.setOnClickListener(this);
		mSongMenuDialog = new SongMenuDialog(getActivity());
		user_name = (TextView) findViewById(R.id.user_name);
		adapter = new SongListViewAdapter(getActivity());
		findViewById(R.id.layout_user).setOnClickListener(this);
		songListView.setAdapter(adapter);
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list header takes position 0
				KuQiApp.mServiceManager.listenSong(songs, position - 1);
				// Runs after playback has started from the tapped index.
				if (showmenu != null) {
					showmenu.showMusicMenu();
				}
			}
		});
		songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Same header offset as a tap: list position 1 is songs index 0.
				mSongMenuDialog.setSong(songs.get(position - 1));
				mSongMenuDialog.showDialog();

				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
		loadHeadPhoto();
		IntentFilter filter = new IntentFilter();
		filter.addAction(TaskController.ACTION_GET_SONG_BY_USER_SONG_LIST);
		filter.addAction(TaskController.ACTION_LISTEN_SONG);
		filter.addAction(TaskController.ACTION_HEAD_PHOTO_CHANGED);
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(getActivity());
		// A recreated view registers again, so an earlier registration is dropped first.
		manager.unregisterReceiver(taskEventReceiver);
		manager.registerReceiver(taskEventReceiver, filter);
		// A fetch is made when the app-wide flag is set, and the flag is then cleared. Otherwise a
		// fetch is made only while the list is empty. Example: a recreated view with 12 songs
		// already loaded and the flag false sends no request.
		if(!KuQiApp.isMyMusicListNeedupdate){
			if(songs.size() == 0){
				getSong();
			}
		}else{
			getSong();
			KuQiApp.isMyMusicListNeedupdate = false;
		}

	}

	// 添加广播接收器
	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both task actions go to handleAction, but it changes the list only for the song-list
			// action. A successful listen event therefore has no visible effect here.
			if (TaskController.ACTION_GET_SONG_BY_USER_SONG_LIST.equals(action)) {
				handleAction(intent);
			} else if (TaskController.ACTION_LISTEN_SONG.equals(action)) {
				handleAction(intent);
			} else if (TaskController.ACTION_HEAD_PHOTO_CHANGED.equals(action)) {
				loadHeadPhoto();
			}
		}
	};
	
	private  void handleAction(Intent intent) {
		// An intent without an event extra counts as an error and falls through to default,
		// leaving the list untouched.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);

		switch (event) {
		case TaskController.EVENT_TASK_SUCCEED: {
			String action = intent.getAction();
			if (TaskController.ACTION_GET_SONG_BY_USER_SONG_LIST.equals(action)) {
				GetSongByUserSongListResponse response = (GetSongByUserSongListResponse) intent
						.getSerializableExtra(TaskController.EXTRA_RESPONSE);
				// The adapter reads the songs field on every call, so reassigning it and then
				// notifying is enough to redraw.
				songs = response.getSongObjList();
				adapter.notifyDataSetChanged();
			}

		}
			break;
		default:
			break;
		}
	}

	private void getSong() {
		// When logged out no request is sent, and the list keeps whatever it already holds.
		if (TaskController.getInstance().isLoggedIn()) {
			TaskController controller = TaskController.getInstance();
			controller.getSongByUserSongList(getActivity(), "");
		}

	}

	/**
	 * Inner class with no copy of its own, reading the fragment's songs, options, imageLoader and
	 * mSongMenuDialog. Its positions are song indexes with no header offset.
	 */
	class SongListViewAdapter extends BaseAdapter {

		Context context;
		LayoutInflater listInflater;

		public SongListViewAdapter(Context context) {
			this.context = context;
			listInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return songs.size();
		}

		@Override
		public Object getItem(int position) {
			return songs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell songs apart.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ListViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is offered. Its holder goes
			// in the tag and the locale font is applied once per inflated row.
			if (convertView == null) {
				convertView = listInflater.inflate(
						R.layout.recommend_song_list_item, null);
				holder = new ListViewHolder(convertView);
				convertView.setTag(holder);
				TypefaceUtils.applyFontByLocale(context, convertView);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			Song song = songs.get(position);
			holder.songName.setText(song.getsName());
			holder.singerName.setText(song.getSingerName());
			TaskController controller = TaskController.getInstance();
			// Empty or failed logo loads show the default logo, as set in options.
			imageLoader.displayImage(
					controller.produceGetSongLogoUrl(2, song.getSingerId()),
					holder.image_logo, options, animateFirstListener);
			// The listener is set again on every bind because a recycled row may last have shown
			// another position.
			holder.layout_itemMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSongMenuDialog.setSong((Song) getItem(position));
					mSongMenuDialog.showDialog();
				}
			});
			return convertView;
		}

	}

	private class ListViewHolder {
		ImageView image_logo;
		TextView songName;
		TextView singerName;
		RelativeLayout layout_itemMore;

		public ListViewHolder(View v) {
			image_logo = (ImageView) v.findViewById(R.id.image_logo);
			songName = (TextView) v.findViewById(R.id.text_songName);
			singerName = (TextView) v.findViewById(R.id.text_singerName);
			layout_itemMore = (RelativeLayout) v
					.findViewById(R.id.list_item_more);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a login done in LoginActivity shows up on return.
		updateUserName();
		
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in initView; the receiver is a fragment field and outlives
		// each view.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(taskEventReceiver);
		super.onDestroy();
	}
	
	private void updateUserName() {
		TaskController controller = TaskController.getInstance();
		if (controller.isLoggedIn()) {
			String username = controller.getUsername();
			user_name.setText(username);
		} else {
			user_name.setText(R.string.guest);
		}
	}
	

	/**
	 * Only valid after onCreateView has set mRootView.
	 */
	private View findViewById(int id) {
		return mRootView.findViewById(id);
	}

	@Override
	public void onClick(View v) {
		// One intent is shared by the branches that open a screen. The user header opens login
		// only while logged out and otherwise does nothing.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.layout_user:
			if (!TaskController.getInstance().isLoggedIn()) {
				Intent newIntent = new Intent(getActivity(), LoginActivity.class);
				startActivity(newIntent);
			}

			break;
		case R.id.my_collection:

			intent.setClass(getActivity(), UserFavoriteSongActivity.class);
			startActivity(intent);
			break;
		case R.id.my_download:
			intent.setClass(getActivity(), DownloadedSongActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_download:
			intent.setClass(getActivity(), DownloadActivity.class);
			startActivity(intent);

			break;
		case R.id.layout_setting:
			intent.setClass(getActivity(), SettingActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dialog is created in initView, so results before that are only passed to the
		// superclass.
		if (mSongMenuDialog != null) {
			mSongMenuDialog.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
