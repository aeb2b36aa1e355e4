/*
 * Shows four song charts (week, mon, album, singer) in stacked ScrollListViews and lets the user
 * play a tapped song or open a song menu for it. onViewCreated builds the views and adapters,
 * registers a local broadcast receiver, and then requests every chart whose list is still empty
 * through TaskController, saving the returned serial id in serialId at the chart's index. When a
 * top-song-list success event arrives, its serial id decides which fragment list is replaced. The
 * matching adapter then copies that list into its own list and resizes its view. The indexes 0 to
 * 3 line up across serialId, the adapter type values and the getSong calls.
 */
package com.talromex.kuqi.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.Listener.ShowMusicMenuListener;
import com.talromex.kuqi.config.HotSongsConfig;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.GetSongByTopSongListResponse;
import com.talromex.kuqi.ui.view.ScrollListView;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class NewSortFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, IConstants {

	private View mRootView;

	private ScrollListView weekListView, monlistview, albumlistview, singerlistview;

	private SongListViewAdapter weeklistAdapter, monlistadapter, albumlistAdapter, singerlistadapter;

	/**
	 * Handling a response replaces these lists with the response's list. Each adapter keeps the
	 * list reference it was built with and copies the new contents into it, so after the first
	 * response the two are no longer the same object.
	 */
	private ArrayList<Song> weeksongs = new ArrayList<Song>(), monsongs = new ArrayList<Song>(),
			albumsongs = new ArrayList<Song>(), singersongs = new ArrayList<Song>();

	/**
	 * Holds the serial id of each chart's latest request, using the same index as the lists. A
	 * slot stays null until it is requested, so no response can match a chart that was never
	 * fetched.
	 */
	private String[] serialId = new String[4];

	private SongMenuDialog mSongMenuDialog;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = getDisplayImageOptions();

	private ShowMusicMenuListener showmenu;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Builds options that show the default song logo when the URL is empty or loading fails, and
	 * that cache loaded bitmaps in memory and on disc.
	 */
	public static DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
		b.showImageForEmptyUri(R.drawable.default_song_and_ad_logo);
		b.showImageOnFail(R.drawable.default_song_and_ad_logo);
		b.cacheInMemory(true);
		b.cacheOnDisc(true);
		b.displayer(new SimpleBitmapDisplayer());
		return b.build();
	}

	@Override
	public View onCreateView(LayoutInflater mLayoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflateAndSetupView(mLayoutInflater, container, savedInstanceState, R.layout.newsort_fragment);
	}

	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity does not implement ShowMusicMenuListener, the cast throws and the
		// exception is swallowed. showmenu then stays null, and onItemClick skips the menu call.
		try{
			showmenu = (ShowMusicMenuListener) activity;
		}catch (Exception e) {
		}
	}



	@Override
	public void onResume() {
		super.onResume();
		UmengUtils.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		UmengUtils.onPause(getActivity());
	}

	@Override
	public void onDestroyView() {

		// Undoes the registration made in onViewCreated, so no late event reaches adapters whose
		// list views have been destroyed.
		LocalBroadcastManager taskEventBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		taskEventBroadcastManager.unregisterReceiver(taskEventReceiver);

		super.onDestroyView();
	}

	private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
			int layoutResId) {
		// Keeps the root view so the private findViewById helper can search it. That helper fails
		// if it runs before this method.
		mRootView = inflater.inflate(layoutResId, container, false);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Activity context = getActivity();

		mSongMenuDialog = new SongMenuDialog(context);

		weekListView = (ScrollListView) findViewById(R.id.week_list);

		monlistview = (ScrollListView) findViewById(R.id.mon_list);

		albumlistview = (ScrollListView) findViewById(R.id.album_list);

		singerlistview = (ScrollListView) findViewById(R.id.singer_list);

		// The last argument is the adapter type. It tells notifyDataSetChanged which fragment list
		// to copy from, and it must match the index used for that chart in getSong and serialId.
		weeklistAdapter = new SongListViewAdapter(context, weeksongs, 0);
		weekListView.setAdapter(weeklistAdapter);

		monlistadapter = new SongListViewAdapter(context, monsongs, 1);
		monlistview.setAdapter(monlistadapter);

		albumlistAdapter = new SongListViewAdapter(context, albumsongs, 2);
		albumlistview.setAdapter(albumlistAdapter);

		singerlistadapter = new SongListViewAdapter(context, singersongs, 3);
		singerlistview.setAdapter(singerlistadapter);

		weekListView.setOnItemClickListener(this);
		monlistview.setOnItemClickListener(this);
		albumlistview.setOnItemClickListener(this);
		singerlistview.setOnItemClickListener(this);

		weekListView.setOnItemLongClickListener(this);
		monlistview.setOnItemLongClickListener(this);
		albumlistview.setOnItemLongClickListener(this);
		singerlistview.setOnItemLongClickListener(this);

		IntentFilter taskEventIntentFilter = new IntentFilter();
		taskEventIntentFilter.addAction(TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST);
		taskEventIntentFilter.addAction(TaskController.ACTION_LISTEN_SONG);

		// Registration happens before the requests below are sent, so their result events find a
		// receiver.
		LocalBroadcastManager taskEventBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		taskEventBroadcastManager.registerReceiver(taskEventReceiver, taskEventIntentFilter);

		// Only empty charts are fetched. If the view is recreated while the fragment keeps its
		// fields, charts that already loaded are not requested again.
		if (weeksongs.size() == 0) {
			getSong(0, HotSongsConfig.getWeekSong());
		}

		if (monsongs.size() == 0) {
			getSong(1, HotSongsConfig.getMonSong());
		}

		if (albumsongs.size() == 0) {
			getSong(2, HotSongsConfig.getAlbumSong());
		}

		if (singersongs.size() == 0) {
			getSong(3, HotSongsConfig.getSingersong());
		}

	}

	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST.equals(action)
					|| TaskController.ACTION_LISTEN_SONG.equals(action)) {
				handleAction(intent);
			}
		}
	};

	private void handleAction(Intent intent) {
		// A missing event extra counts as EVENT_TASK_ERROR, which falls through to default and is
		// ignored. Only success events change any list.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		switch (event) {

			// request succeeded
			case TaskController.EVENT_TASK_SUCCEED: {
				String action = intent.getAction();
				if (TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST.equals(action)) {
					GetSongByTopSongListResponse response = (GetSongByTopSongListResponse) intent
							.getSerializableExtra(TaskController.EXTRA_RESPONSE);
					// The serial id is checked against slots 0 to 3 in order, and a response that
					// matches none is dropped. For example, if getSong(1, ...) saved "s7" and this
					// response carries "s7", monsongs is replaced and monlistadapter refreshes the
					// mon list.
					if (response.getSerialId().equals(serialId[0])) {
						weeksongs = response.getSongObjList();
						weeklistAdapter.notifyDataSetChanged();
					} else if (response.getSerialId().equals(serialId[1])) {
						monsongs = response.getSongObjList();
						monlistadapter.notifyDataSetChanged();
					} else if (response.getSerialId().equals(serialId[2])) {
						albumsongs = response.getSongObjList();
						albumlistAdapter.notifyDataSetChanged();
					} else if (response.getSerialId().equals(serialId[3])) {
						singersongs = response.getSongObjList();
						singerlistadapter.notifyDataSetChanged();
					}
				} else if (TaskController.ACTION_LISTEN_SONG.equals(action)) {

				}

				break;
			}
			default:
				break;
		}
	}

	

	/**
	 * Saves the request's serial id under order, sending the chart id with the fixed arguments 20
	 * and 1. Any exception is swallowed and the slot keeps its old value, so that chart stays
	 * empty until the view is created again.
	 */
	private void getSong(int order, String id) {
		try {
			serialId[order] = TaskController.getInstance()
					.getSongByTopSongList(getActivity(), id, 20, 1);
		} catch (Exception e) {

		}
	}

	private View findViewById(int id) {
		return mRootView.findViewById(id);

	}

	/**
	 * Backs one chart list. type (0 to 3) chooses which fragment list notifyDataSetChanged copies
	 * from and which list view it resizes.
	 */
	class SongListViewAdapter extends BaseAdapter {

		ArrayList<Song> songlist;

		Context context;

		LayoutInflater listInflater;

		int type;

		public SongListViewAdapter(Context context, ArrayList<Song> songlist, int type) {
			super();
			this.context = context;
			this.songlist = songlist;
			this.type = type;
			listInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return songlist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null and id 0 for every row. The click handlers look songs up in the
			// fragment lists by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			// A new row is inflated only when there is no recycled view. The holder is stored as
			// the tag, so later binds skip the lookups and the font setup.
			if (convertView == null) {
				convertView = listInflater.inflate(R.layout.recommend_song_list_item, null);
				holder = new ListViewHolder(convertView);
				convertView.setTag(holder);
				TypefaceUtils.applyFontByLocale(context, convertView);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			// The listener is set again on every bind because a recycled row may now show a
			// different position. The captured position and songlist choose the song for the menu.
			holder.layout_itemMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mSongMenuDialog.setSong(songlist.get(position));
					mSongMenuDialog.showDialog();

				}
			});
			// Rows past the end of the list, or holding a null song, keep whatever the recycled
			// view already showed.
			if (songlist.size() > position && songlist.get(position) != null) {
				Song song = songlist.get(position);
				TaskController controller = TaskController.getInstance();

				// The logo URL comes from the controller, using the value 2 and the singer id. The
				// shared options supply the default logo for an empty URL or a failed load.
				imageLoader.displayImage(
						controller.produceGetSongLogoUrl(2, song.getSingerId()),
						holder.image_logo, options, animateFirstListener);
				holder.singerName.setText(song.getSingerName());
				holder.songName.setText(song.getsName());

			}

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Replaces this adapter's own list with the current fragment list for its type, then
			// resizes the matching list view, and only then tells the observers. For example, with
			// type 0 and a 20-song response, songlist is cleared, refilled with those 20 songs,
			// and weekListView is resized before the redraw.
			if (type == 0) {
				songlist.clear();
				songlist.addAll(weeksongs);
				weekListView.setListViewHeightBasedOnChildren();
			} else if (type == 1) {
				songlist.clear();
				songlist.addAll(monsongs);
				monlistview.setListViewHeightBasedOnChildren();
			} else if (type == 2) {
				songlist.clear();
				songlist.addAll(albumsongs);
				albumlistview.setListViewHeightBasedOnChildren();
			} else if (type == 3) {
				songlist.clear();
				songlist.addAll(singersongs);
				singerlistview.setListViewHeightBasedOnChildren();
			}

			super.notifyDataSetChanged();
		}

	}

	private class ListViewHolder {

		ImageView image_logo;
		TextView songName;
		TextView singerName;
		RelativeLayout layout_itemMore;

		public ListViewHolder(View view) {
			image_logo = (ImageView) view.findViewById(R.id.image_logo);
			songName = (TextView) view.findViewById(R.id.text_songName);
			singerName = (TextView) view.findViewById(R.id.text_singerName);
			layout_itemMore = (RelativeLayout) view.findViewById(R.id.list_item_more);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes activity results on to the song menu dialog, which exists once onViewCreated has
		// run.
		if (mSongMenuDialog != null) {
			mSongMenuDialog.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The menu listener, if present, is called before playback starts. The id of the tapped
		// list view decides which fragment list is passed with the position.
		System.out.println(view.getId());
		if(showmenu != null){
			showmenu.showMusicMenu();
		}
		switch (parent.getId()) {
			case R.id.week_list:
				KuQiApp.mServiceManager.listenSong(weeksongs, position);
				
				break;

			case R.id.mon_list:
				KuQiApp.mServiceManager.listenSong(monsongs, position);
				

				break;
			case R.id.album_list:
				KuQiApp.mServiceManager.listenSong(albumsongs, position);
				

				break;
			case R.id.singer_list:
				KuQiApp.mServiceManager.listenSong(singersongs, position);
				

				break;
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

		// A long press opens the song menu for the song at that position in the list the press
		// came from.
		switch (parent.getId()) {
			case R.id.week_list:
				mSongMenuDialog.setSong(weeksongs.get(position));
				mSongMenuDialog.showDialog();
				break;

			case R.id.mon_list:
				mSongMenuDialog.setSong(monsongs.get(position));
				mSongMenuDialog.showDialog();

				break;

			case R.id.album_list:
				mSongMenuDialog.setSong(albumsongs.get(position));
				mSongMenuDialog.showDialog();

				break;

			case R.id.singer_list:
				mSongMenuDialog.setSong(singersongs.get(position));
				mSongMenuDialog.showDialog();
				break;
			default:
				break;

		}

		// Returns true, so the list view takes the long press as consumed and clicks nothing.
		return true;
	}
}
