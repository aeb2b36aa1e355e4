/*
 * Lists radio types in a grid and opens RadioTypeActivity for the tapped type. onCreate registers
 * a local broadcast receiver for radio-type events and at once requests types with id "0", saving
 * the returned serial id in serialIdArray; events with any other serial id are ignored. A begin
 * event shows the progress bar, a success event appends types to radioTypes and refreshes the grid
 * adapter (which reads radioTypes directly), and an end event hides the progress bar, shows the
 * empty layout and drops the serial id. The receiver is live from onCreate to onDestroy, so events
 * can arrive before the views exist.
 */
package com.talromex.kuqi.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.config.ServerConfig;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.RadioType;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.model.SongType;
import com.talromex.kuqi.controller.response.GetRadioTypeResponse;
import com.talromex.kuqi.ui.activity.RadioTypeActivity;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class RadioFragment extends BaseFragment {

	private ProgressBar pbar;
	private View layout_empty;
	private FragmentManager fragmentManager;
	private GridView sortGrid;

	/**
	 * Serial ids of this fragment's requests. Each is added in getRadioType and removed on its end
	 * event.
	 */
	public ArrayList<String> serialIdArray = new ArrayList<String>();
	/**
	 * 电台类型列表
	 */
	private ArrayList<RadioType> radioTypes = new ArrayList<RadioType>();

	
	private SortGridAdapter gridAdapter;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shows the album background when a logo URL is empty or fails to load, and caches loaded
	 * bitmaps in memory and on disc.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.img_album_background)
			.showImageOnFail(R.drawable.img_album_background).cacheInMemory(true)
			.cacheOnDisc(true).displayer(new SimpleBitmapDisplayer()).build();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private SongMenuDialog mSongMenuDialog;

	public interface OnSongTypeSelectedListener {
		void onSongTypeClicked(SongType type);
	}

	/**
	 * Stores the song type in the arguments under the key "songType".
	 */
	public static RadioFragment createWithSongType(SongType songType) {
		RadioFragment radioSortFragment = new RadioFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("songType", songType);
		radioSortFragment.setArguments(arguments);
		return radioSortFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered and the request sent before onCreateView. For that reason the
		// handler null-checks the views and the adapter.
		IntentFilter taskEventIntentFilter = new IntentFilter();
		taskEventIntentFilter.addAction(TaskController.ACTION_GET_RADIO_TYPE);
		LocalBroadcastManager taskEventBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		taskEventBroadcastManager.registerReceiver(taskEventReceiver, taskEventIntentFilter);
		getRadioType("0");
	}

	private void getRadioType(String id){
		TaskController taskController = TaskController.getInstance();
		// The serial id is saved so the handler can tell this fragment's events apart.
		String serialid = taskController.getRadioType(getActivity(), id);
		
		serialIdArray.add(serialid);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.radio_type_fragment, container, false);
		return contentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must be a FragmentActivity, otherwise the cast throws. The song menu dialog
		// is built here from the activity.
		fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
		mSongMenuDialog = new SongMenuDialog(activity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		layout_empty = view.findViewById(R.id.layout_empty);
		pbar = (ProgressBar) view.findViewById(R.id.progress_bar);
		
		
		gridAdapter = new SortGridAdapter(getActivity());
		sortGrid = (GridView) view.findViewById(R.id.sort_grid);
		sortGrid.setAdapter(gridAdapter);
		sortGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes radioTypes directly, because the adapter shows that list in
				// order.
				RadioType radioType = radioTypes.get(position);
				
				
				RadioTypeActivity.startWithRadioType(getActivity(), radioType);
			}
		});
		// The grid shows text_empty on its own whenever the adapter count is zero.
		sortGrid.setEmptyView(view.findViewById(R.id.text_empty));
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Opens the song menu for a given song; this must not be called before onAttach has created
	 * the dialog.
	 */
	public void onSongLongClicked(Song song) {
		mSongMenuDialog.setSong(song);
		mSongMenuDialog.showDialog();
	}


	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate.
		LocalBroadcastManager taskEventBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		taskEventBroadcastManager.unregisterReceiver(taskEventReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_GET_RADIO_TYPE.equals(action)) {
				handleGetRadioTypeAction(intent);
			}
		}
	};

	/**
	 * 处理得到的电台类型 跟新界面
	 * @param intent
	 */
	private void handleGetRadioTypeAction(Intent intent) {
		// A missing event extra gives -1.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
		System.out.println(event+"---event");
		switch (event) {
			// request started
			case TaskController.EVENT_TASK_BEGIN:
				String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
				// The views may still be null here, because this event can arrive before
				// onViewCreated.
				if(serialIdArray.contains(serialId)){
					if (pbar != null) {
						pbar.setVisibility(View.VISIBLE);
					}
					if (layout_empty != null) {
						layout_empty.setVisibility(View.GONE);
					}
				}
				
				
				
				break;
			// request succeeded
			case TaskController.EVENT_TASK_SUCCEED:
				// New types are appended, not replacing old ones, so each accepted success adds to
				// the grid. If the adapter does not exist yet, the grid built later in
				// onViewCreated reads the filled list.
				GetRadioTypeResponse radioTypeResponse = (GetRadioTypeResponse) intent.getSerializableExtra(TaskController.EXTRA_RESPONSE);
				String id = radioTypeResponse.getSerialId();
				if(serialIdArray.contains(id)){
					ArrayList<RadioType> radioTypeList = radioTypeResponse.getRadioTypeList();
					
					radioTypes.addAll(radioTypeList);
					if (gridAdapter != null)
						gridAdapter.notifyDataSetChanged();
				}

				
				break;
			// request failed
			case TaskController.EVENT_TASK_END:
				// Removing the id means any later event carrying it, including a success, fails
				// the contains check and is ignored.
				serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
				if(serialIdArray.contains(serialId)){
					if (pbar != null) {
						pbar.setVisibility(View.GONE);
					}
					if (layout_empty != null) {
						layout_empty.setVisibility(View.VISIBLE);
					}
					serialIdArray.remove(serialId);
				}
				
				break;
			default:
				break;
		}
	}

	public class SortGridAdapter extends BaseAdapter {

		LayoutInflater gridInflater;

		Context context;

		public SortGridAdapter(Context context) {
			this.context = context;
			gridInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			
			return radioTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return radioTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = gridInflater.inflate(R.layout.hot_grid_view_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
				TypefaceUtils.applyFontByLocale(context, convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RadioType radioType = radioTypes.get(position);
			System.out.println(radioTypes.size()+"=====");
			// A language setting of 1, 2 or 3 picks the matching name field. Any other value
			// leaves the text the view already holds.
			switch (SettingUtil.getLanguageValue(context)) {
				case 1:
					holder.sortName.setText(radioType.getRadioName_1());
					break;
				case 2:
					holder.sortName.setText(radioType.getRadioName_2());
					break;
				case 3:
					holder.sortName.setText(radioType.getRadioName_3());
					break;
	
				default:
					break;
			}
			// The placeholder is set before the asynchronous load so a recycled cell does not
			// briefly show the previous type's logo.
			holder.sortImg.setImageResource(R.drawable.img_album_background);
			System.out.println("url=="+ServerConfig.getImgurl()+radioType.getLogoPath());
			// The image URL is the server image base followed by the type's logo path.
			imageLoader.displayImage(ServerConfig.getImgurl()+radioType.getLogoPath(), holder.sortImg, options, animateFirstListener);
			return convertView;
		}

		private class ViewHolder {
			ImageView sortImg;
			TextView sortName;

			ViewHolder(View sortGridItem) {
				sortImg = (ImageView) sortGridItem.findViewById(R.id.album);
				sortName = (TextView) sortGridItem.findViewById(R.id.song_name);
			}
		}
	}

}
