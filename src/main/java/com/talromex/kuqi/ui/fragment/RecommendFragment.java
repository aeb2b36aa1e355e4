/*
 * Shows an advert pager that pages itself, with dot indicators, above two song lists, and fills
 * them from TaskController results that arrive as local broadcasts. Adverts stored by AdvertStore
 * are shown first and replaced when the advert request succeeds. Each song request returns a
 * serial id, and the incoming response is matched against serialId or newserialId to decide which
 * list it fills. The receiver is registered in onViewCreated and unregistered in onDestroyView,
 * and the pager's automatic paging runs only between onResume and onPause. SongListViewAdapter
 * copies the current field list into its own list on each refresh.
 */
package com.talromex.kuqi.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.Listener.ShowMusicMenuListener;
import com.talromex.kuqi.adapter.AdvertsPagerAdapter;
import com.talromex.kuqi.config.HotSongsConfig;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Advert;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.GetAdvertResponse;
import com.talromex.kuqi.controller.response.GetSongByTopSongListResponse;
import com.talromex.kuqi.database.AdvertStore;
import com.talromex.kuqi.ui.view.AutoLoopViewPager;
import com.talromex.kuqi.ui.view.ScrollListView;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.DisplayUtils;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

/**
 * 推荐页面
 * 
 */

public class RecommendFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener, IConstants {

	private View mRootView;

	private static final long ADVERTISE_SCROLL_INTERVAL = 5000L;
	private AutoLoopViewPager mLoopViewPager;
	private AdvertsPagerAdapter mLoopAdapter;

	/**
	 * One indicator ImageView per advert, rebuilt by drawPoint; its index matches the page index
	 * after the modulo in onPageScrolled.
	 */
	private ArrayList<ImageView> dots = new ArrayList<ImageView>();
	/**
	 * Index of the highlighted dot; drawPoint reads it when rebuilding, so a redraw keeps the
	 * current highlight.
	 */
	private int mCurrentIndex = 0;

	private ScrollListView hotlistview;
	private SongListViewAdapter listAdapter;
	private SongListViewAdapter hotlistadapter;
	private ShowMusicMenuListener showmenu;
	private ArrayList<Advert> adverts = new ArrayList<Advert>();
	private ArrayList<Song> songs = new ArrayList<Song>();
	private ArrayList<Song> hotsongs = new ArrayList<Song>();
	/**
	 * Id returned by getSong's request; handleAction sends a response carrying this id to songs
	 * and songListView.
	 */
	private String serialId;
	/**
	 * Id returned by getNewSong's request; a response carrying this id fills hotsongs and
	 * hotlistview.
	 */
	private String newserialId;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built once per fragment instance by the static getDisplayImageOptions and shared by every
	 * row of both lists.
	 */
	private DisplayImageOptions options = getDisplayImageOptions();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ScrollListView songListView;

	private SongMenuDialog mSongMenuDialog;

	private View inflateAndSetupView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState, int layoutResID) {
		mRootView = inflater.inflate(layoutResID, container, false);
		return mRootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity does not implement the interface, the cast failure is swallowed and
		// showmenu stays null; the click handlers check for that.
		try {
			showmenu = (ShowMusicMenuListener) activity;
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflateAndSetupView(inflater, container, savedInstanceState,
				R.layout.recommend_fragment);
	}

	@Override
	public void onResume() {
		// Paging runs only while the fragment is resumed; onPause stops it again.
		mLoopViewPager.startAutoScroll();
		super.onResume();
	}

	@Override
	public void onPause() {
		mLoopViewPager.stopAutoScroll();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		mLoopViewPager.removeAllViews();
		LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		// Pairs with the registration in onViewCreated, so that task broadcasts never reach
		// adapters whose views are gone.
		mLocalBroadcastManager.unregisterReceiver(taskEventReceiver);
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Activity context = getActivity();
		mLoopViewPager = (AutoLoopViewPager) mRootView
				.findViewById(R.id.viewpager);
		mLoopViewPager.setInterval(ADVERTISE_SCROLL_INTERVAL);
		mLoopViewPager.setScrollDurationFactor(2d);
		mLoopViewPager.setOnPageChangeListener(this);
		// Cached adverts are shown at once; the getAdvert request at the end of this method may
		// replace them later.
		adverts.clear();
		adverts.addAll(AdvertStore.getInstance(context).getAdverts());
		mLoopAdapter = new AdvertsPagerAdapter(getActivity(), adverts);
		mLoopViewPager.setAdapter(mLoopAdapter);
		// Must run after the adapter is set, because the number of dots comes from
		// mLoopAdapter.getDotCount().
		drawPoint();

		mSongMenuDialog = new SongMenuDialog(context);
		hotlistview = (ScrollListView) findViewById(R.id.hot_list);
		songListView = (ScrollListView) findViewById(R.id.song_list);
		// Type 1 makes this adapter refill itself from hotsongs, and type 0 below makes the other
		// refill from songs.
		hotlistadapter = new SongListViewAdapter(context, hotsongs, 1);
		hotlistview.setAdapter(hotlistadapter);
		listAdapter = new SongListViewAdapter(context, songs, 0);
		songListView.setAdapter(listAdapter);

		hotlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (showmenu != null) {
					showmenu.showMusicMenu();
				}
				// The position indexes the field list directly, because the adapter's getItem
				// always returns null.
				KuQiApp.mServiceManager.listenSong(hotsongs, position);
			}
		});
		hotlistview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int position, long arg3) {
						mSongMenuDialog.setSong(hotsongs.get(position));
						mSongMenuDialog.showDialog();
						return true;
					}
				});
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (showmenu != null) {
					showmenu.showMusicMenu();
				}
				KuQiApp.mServiceManager.listenSong(songs, position);
			}
		});
		songListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int position, long arg3) {
						mSongMenuDialog.setSong(songs.get(position));
						mSongMenuDialog.showDialog();
						return true;
					}
				});

		IntentFilter filter = new IntentFilter();
		filter.addAction(TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST);
		filter.addAction(TaskController.ACTION_LISTEN_SONG);
		filter.addAction(TaskController.ACTION_GET_ADVERT);
		LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		mLocalBroadcastManager.registerReceiver(taskEventReceiver, filter);
		// Fields outlive the view, so a recreated view requests songs only if none were loaded
		// earlier.
		if (songs.size() == 0) {
			getSong();
		}

		if (hotsongs.size() == 0) {
			getNewSong();
		}
		TaskController mTaskController = TaskController.getInstance();
		mTaskController.getAdvert(getActivity());
	}

	public static DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// Rows with no logo URL, or whose image fails to load, show the same default drawable.
		builder.showImageForEmptyUri(R.drawable.default_song_and_ad_logo);
		builder.showImageOnFail(R.drawable.default_song_and_ad_logo);
		builder.cacheInMemory(true);
		builder.cacheOnDisc(true);
		builder.displayer(new SimpleBitmapDisplayer());
		return builder.build();
	}

	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST.equals(action)
					|| TaskController.ACTION_LISTEN_SONG.equals(action)) {
				handleAction(intent);
			} else if (TaskController.ACTION_GET_ADVERT.equals(action)) {
				handleGetAdvertAction(intent);
			}
		}
	};

	private void handleGetAdvertAction(Intent intent) {
		// A missing event extra gives -1, which matches no case, so the adverts already shown are
		// kept.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
		switch (event) {
		case TaskController.EVENT_TASK_SUCCEED:
			GetAdvertResponse mAdvertResponse = (GetAdvertResponse) intent
					.getSerializableExtra(TaskController.EXTRA_RESPONSE);
			adverts.clear();
			adverts.addAll(mAdvertResponse.getAdvertList());
			// A new adapter and a fresh set of dots are made because the number of adverts may
			// have changed.
			mLoopAdapter = new AdvertsPagerAdapter(getActivity(), adverts);
			mLoopViewPager.setAdapter(mLoopAdapter);
			drawPoint();
			break;

		}
	}

	private void handleAction(Intent intent) {
		// Defaults to the error event so that an intent with no event extra is never taken as a
		// success.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		switch (event) {
		case TaskController.EVENT_TASK_SUCCEED:
			String action = intent.getAction();
			if (TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST.equals(action)) {
				GetSongByTopSongListResponse response = (GetSongByTopSongListResponse) intent
						.getSerializableExtra(TaskController.EXTRA_RESPONSE);
				// Responses are told apart only by serial id; one whose id matches neither request
				// is ignored.
				if (response.getSerialId().equals(serialId)) {
					// The field is pointed at the response list before the refresh.
					// notifyDataSetChanged clears the adapter's own list and then copies from
					// songs; if both were the same object, the clear would empty both and nothing
					// would be copied.
					songs = response.getSongObjList();
					System.out.println("======" + songs.size());
					listAdapter.notifyDataSetChanged();
				} else if (response.getSerialId().equals(newserialId)) {
					hotsongs = response.getSongObjList();
					hotlistadapter.notifyDataSetChanged();
				}
			} else if (TaskController.ACTION_LISTEN_SONG.equals(action)) {
			}

			break;

		}
	}

	private void getSong() {
		try {
			// Stores the request's id for handleAction. If the call throws, serialId keeps its old
			// value and a later response may match nothing.
			serialId = TaskController.getInstance()
					.getSongByTopSongList(getActivity(),
							HotSongsConfig.getHotSong(), 10, 1);

		} catch (Exception e) {

		}
	}

	private void getNewSong() {
		try {
			newserialId = TaskController.getInstance()
					.getSongByTopSongList(getActivity(),
							HotSongsConfig.getNewSong(), 10, 1);

		} catch (Exception e) {

		}
	}

	private void drawPoint() {
		LinearLayout point_layout = (LinearLayout) mRootView
				.findViewById(R.id.gallery_point);
		// Old dots are removed first so that a redraw after the advert refresh does not add a
		// second row of them.
		point_layout.removeAllViews();
		dots.clear();
		for (int i = 0; i < mLoopAdapter.getDotCount(); i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ImageView pointView = new ImageView(getActivity());
			params.leftMargin = getAmountItemLeftMargin();
			// With a single advert the dot stays in the layout to keep its space but is hidden.
			if (mLoopAdapter.getDotCount() == 1) {
				pointView.setVisibility(View.INVISIBLE);
			}
			dots.add(pointView);
			if (i == mCurrentIndex) {
				pointView.setImageResource(R.drawable.shown);
			} else {
				pointView.setImageResource(R.drawable.unshown);
			}
			point_layout.addView(pointView, params);
		}

	}

	private int getAmountItemLeftMargin() {
		// pixels starts at 0, so 8 dp is converted to pixels on every call.
		int pixels = 0;
		if (pixels == 0) {
			pixels = DisplayUtils.dip2px(getActivity(), 8.0F);
		}
		return pixels;
	}

	private void setSelectedDot(int position) {
		for (int i = 0; i < dots.size(); i++) {
			ImageView dot = dots.get(i);
			if (i == position) {
				dots.get(position).setImageResource(R.drawable.shown);
			} else {
				dot.setImageResource(R.drawable.unshown);
			}
		}
	}

	private View findViewById(int id) {
		return mRootView.findViewById(id);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {
		// The pager's position can run past the number of adverts as it loops, so the modulo maps
		// it back to a dot; with 3 dots, position 7 gives dot 1.
		int realPosition = position % mLoopAdapter.getDotCount();
		// Dots are redrawn only when the mapped index changes, not on every scroll callback.
		if (mCurrentIndex != realPosition) {
			setSelectedDot(realPosition);
			mCurrentIndex = realPosition;
		}
	}

	@Override
	public void onPageSelected(int arg0) {

	}

	/**
	 * Keeps a row's child views on its tag so that recycled rows skip the findViewById lookups.
	 */
	private class ListViewHolder {
		ImageView image_logo;
		TextView songName;
		TextView singerName;
		RelativeLayout layout_itemMore;

		public ListViewHolder(View view) {
			this.image_logo = (ImageView) view.findViewById(R.id.image_logo);
			this.songName = (TextView) view.findViewById(R.id.text_songName);
			this.singerName = (TextView) view.findViewById(R.id.text_singerName);
			this.layout_itemMore = (RelativeLayout) view
					.findViewById(R.id.list_item_more);
		}

	}

	/**
	 * Shows one list of songs. type picks the field list it copies from and the list view it works
	 * with: 0 means songs and songListView, any other value means hotsongs and hotlistview.
	 */
	class SongListViewAdapter extends BaseAdapter {
		Context context;
		LayoutInflater listInflater;
		ArrayList<Song> songlist;
		int type;

		public SongListViewAdapter(Context context, ArrayList<Song> songlist,
				int type) {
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
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ListViewHolder mViewHolder = null;
			if (convertView == null) {
				convertView = listInflater.inflate(
						R.layout.recommend_song_list_item, null);
				mViewHolder = new ListViewHolder(convertView);
				convertView.setTag(mViewHolder);
				// The font is applied only when a row is inflated; recycled rows already have it.
				TypefaceUtils.applyFontByLocale(context, convertView);
			} else {
				mViewHolder = (ListViewHolder) convertView.getTag();
			}

			// The listener is set again on every bind so that a recycled row opens the menu for
			// its current position, not an earlier one.
			mViewHolder.layout_itemMore
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							mSongMenuDialog.setSong(songlist
									.get(position));
							mSongMenuDialog.showDialog();
						}
					});
			// Guards against a position beyond the list or a null song, in which case the row
			// keeps whatever it showed before.
			if (songlist.size() > position && songlist.get(position) != null) {
				Song music = songlist.get(position);
				TaskController controller = TaskController.getInstance();
				imageLoader.displayImage(controller.produceGetSongLogoUrl(
						2,
						music.getSingerId()), mViewHolder.image_logo, options,
						animateFirstListener);
				mViewHolder.singerName.setText(music.getSingerName());
				mViewHolder.songName.setText(music.getsName());
			}

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			if (type == 0) {
				// Rebuilds this adapter's list from the current field list, so callers only need
				// to reassign the field and call this method.
				songlist.clear();
				songlist.addAll(songs);
				songListView.setListViewHeightBasedOnChildren();
			} else {
				songlist.clear();
				songlist.addAll(hotsongs);
				hotlistview.setListViewHeightBasedOnChildren();
			}
			super.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded to the song menu dialog, which may have started the activity that
		// returned.
		if (mSongMenuDialog != null) {
			mSongMenuDialog.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
