/*
 * Shows song categories in a grid, navigated as a stack of levels. onViewCreated builds image
 * options and the menu dialog, finds the views, registers taskEventReceiver and, if the stack is
 * empty, requests the root categories with an empty parent id. Each accepted GetSongTypeResponse
 * is pushed as a new level, and SortGridAdapter displays the top level. The sort_type label and
 * onBack pop levels down to the last one, and updateTypeText keeps the label's text in step.
 * Tapping a category opens SongTypeActivity for it, and replies count only if their serial id was
 * recorded in serialIdArray.
 */
package com.talromex.kuqi.ui.fragment;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.SongType;
import com.talromex.kuqi.controller.response.GetSongTypeResponse;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.kuqi.ui.activity.SongTypeActivity;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class SortFragment extends BaseFragment implements View.OnClickListener, IConstants,
		BasicTabHomeActivity.OnBackListener {

	private View mRootView;
	private RelativeLayout gridLayout, listLayout;
	private GridView sortGrid;
	private ProgressBar pbar;
	private TextView sortTypeTv;
	private SortGridAdapter gridAdapter;
	private DisplayImageOptions options;
	/**
	 * Category levels, top one shown; as a field it outlives view recreation, which lets
	 * onViewCreated skip the request when it already holds levels.
	 */
	private SongTypeStack songTypesStack = new SongTypeStack();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private SongMenuDialog mSongMenuDialog;

	private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
			int layoutResourceId) {
		// Kept in mRootView so the private findViewById helper can resolve ids during initView.
		mRootView = inflater.inflate(layoutResourceId, container, false);
		return mRootView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateAndSetupView(inflater, container, savedInstanceState, R.layout.sort_fragment);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Empty logo URLs and failed loads fall back to img_album_background; loaded images are
		// cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.img_album_background)
				.showImageOnFail(R.drawable.img_album_background)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		mSongMenuDialog = new SongMenuDialog(getActivity());
		initView();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TaskController.ACTION_GET_SONG_TYPE);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// Registered here and unregistered in onDestroyView, so replies arrive only while pbar and
		// gridAdapter exist and handleAction can use them without null checks.
		localBroadcastManager.registerReceiver(taskEventReceiver, intentFilter);
		// Must follow initView, since updateTypeText reads listLayout and sortTypeTv.
		updateTypeText();
		// Only an empty stack triggers a load; a recreated view reuses the levels already fetched.
		if (songTypesStack.getCount() == 0) {
			getSongType("");
		}
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.unregisterReceiver(taskEventReceiver);
		super.onDestroyView();
	}

	private void initView() {
		Context context = getActivity();
		pbar = (ProgressBar) findViewById(R.id.progress_bar);
		sortTypeTv = (TextView) findViewById(R.id.sort_type);
		sortTypeTv.setOnClickListener(this);
		gridLayout = (RelativeLayout) findViewById(R.id.grid_layout);
		listLayout = (RelativeLayout) findViewById(R.id.list_layout);

		gridAdapter = new SortGridAdapter(context);
		sortGrid = (GridView) findViewById(R.id.sort_grid);
		sortGrid.setAdapter(gridAdapter);
		sortGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index into the top level, the same list SortGridAdapter displays.
				SongType songType = songTypesStack.current().get(position);
				System.out.println(songType.toString());
				if (songType.isHaveLeaf()) {
					SongTypeActivity.startWithSongType(getActivity(), songType);
				} else {
					SongTypeActivity.startWithSongType(getActivity(), songType);
				}
				updateTypeText();
			}
		});
	}

	private View findViewById(int id) {
		return mRootView.findViewById(id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sort_type:
			// The label works as a back button: if the list layout is showing, return to the grid;
			// otherwise pop a level, but only while more than one remains, so two levels become
			// one and a single level stays.
			if (listLayout.getVisibility() == View.VISIBLE) {
				gridLayout.setVisibility(View.VISIBLE);
				listLayout.setVisibility(View.GONE);
			} else {
				if (songTypesStack.getCount() > 1) {
					songTypesStack.pull();
					gridAdapter.notifyDataSetChanged();
				}
			}
			updateTypeText();
			break;
		}
	}

	private void updateTypeText() {
		// "Back" when there is somewhere to return to (list layout visible or more than one
		// level), "all" otherwise.
		if (listLayout.getVisibility() == View.VISIBLE || songTypesStack.getCount() > 1) {
			sortTypeTv.setText(R.string.back);
		} else {
			sortTypeTv.setText(R.string.all);
		}
	}

	private void handleAction(Intent intent) {
		// A missing event extra counts as EVENT_TASK_ERROR, which skips the switch and only hides
		// the progress bar.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		switch (event) {
		case TaskController.EVENT_TASK_SUCCEED:
			String action = intent.getAction();
			if (TaskController.ACTION_GET_SONG_TYPE.equals(action)) {
				GetSongTypeResponse response = (GetSongTypeResponse) intent.getSerializableExtra(TaskController.EXTRA_RESPONSE);
				// A null response yields a null serial id, which is matched only if a null id was
				// recorded.
				String serialId = response == null ? null : response.getSerialId();
				if (serialIdArray.contains(serialId)) {
					if (response != null && response.getSongTypeList() != null) {
						ArrayList<SongType> songTypes = response.getSongTypeList();
						// The pushed level becomes current, so the grid switches to it after
						// notifyDataSetChanged.
						songTypesStack.push(songTypes);
						gridAdapter.notifyDataSetChanged();
						updateTypeText();
					}
					// The id is dropped even when the list was null, so the request counts as
					// answered.
					serialIdArray.remove(serialId);
				}
			}
			break;
		}
		// Reached for every event that gets here, including begin events and replies to other
		// requests.
		pbar.setVisibility(View.GONE);
	}

	private void getSongType(String parentId) {
		// Shown before the request goes out; handleAction hides it on the next event.
		pbar.setVisibility(View.VISIBLE);
		TaskController controller = TaskController.getInstance();
		String serialId = controller.getSongType(getActivity(), parentId);
		serialIdArray.add(serialId);
	}

	/**
	 * Stack of category levels in an ArrayList whose last element is the top; push and pull are
	 * synchronized, getCount, current and clear are not.
	 */
	class SongTypeStack {
		private ArrayList<ArrayList<SongType>> songTypesStack = new ArrayList<ArrayList<SongType>>();

		synchronized void push(ArrayList<SongType> songTypes) {
			songTypesStack.add(songTypes);
		}

		synchronized ArrayList<SongType> pull() throws ArrayIndexOutOfBoundsException {
			int count = songTypesStack.size();
			// pull and current throw on an empty stack instead of returning null;
			// SortGridAdapter.getCount catches this to report zero cells before the first
			// response.
			if (count <= 0) {
				throw new ArrayIndexOutOfBoundsException();
			}
			ArrayList<SongType> songTypes = songTypesStack.get(count - 1);
			songTypesStack.remove(songTypes);
			return songTypes;
		}

		int getCount() {
			return songTypesStack.size();
		}

		ArrayList<SongType> current() throws ArrayIndexOutOfBoundsException {
			if (songTypesStack.size() <= 0) {
				throw new ArrayIndexOutOfBoundsException();
			}
			return songTypesStack.get(songTypesStack.size() - 1);
		}

		void clear() {
			songTypesStack.clear();
		}
	}

	private class SortGridAdapter extends BaseAdapter {
		Context context;
		LayoutInflater gridInflater;

		public SortGridAdapter(Context context) {
			this.context = context;
			gridInflater = LayoutInflater.from(context);
		}

		/**
		 * Before the first push, current() throws and the grid shows no cells.
		 */
		public int getCount() {
			try {
				return songTypesStack.current().size();
			} catch (ArrayIndexOutOfBoundsException e) {
				return 0;
			}
		}

		/**
		 * The click listener reads songTypesStack directly, so these fixed return values aren't
		 * relied on there.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			// New cells get a ViewHolder and the locale font once; recycled cells reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = gridInflater.inflate(R.layout.sort_grid_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
				TypefaceUtils.applyFontByLocale(context, convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ArrayList<SongType> songTypes = songTypesStack.current();
			SongType songType = songTypes.get(position);

			holder.sortName.setText(songType.getStName());
			TaskController controller = TaskController.getInstance();
			// Reset before the asynchronous load so a recycled cell doesn't keep showing the
			// previous category's logo while the new one loads.
			holder.sortImg.setImageResource(R.drawable.img_album_background);
			// The logo URL is built by TaskController from the category's stId.
			imageLoader.displayImage(controller.produceGetSongLogoUrl(4, songType.getStId()),
					holder.sortImg, options, animateFirstListener);
			return convertView;
		}
	}

	private class ViewHolder {
		ImageView sortImg;
		TextView sortName;

		ViewHolder(View convertView) {
			sortImg = (ImageView) convertView.findViewById(R.id.sort_img);
			sortName = (TextView) convertView.findViewById(R.id.sort_name);
		}
	}

	@Override
	public void onBack() {
		if (listLayout.getVisibility() == View.VISIBLE) {
			gridLayout.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.GONE);
		} else {
			if (songTypesStack.getCount() > 1) {
				songTypesStack.pull();
				gridAdapter.notifyDataSetChanged();
			}
		}
		updateTypeText();
	}

	/**
	 * 监听上下文回调
	 * 
	 * @category onActivityResult
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dialog is created in onViewCreated, so results arriving earlier skip it.
		if (mSongMenuDialog != null) {
			mSongMenuDialog.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Serial ids of getSongType requests still waiting for a successful reply.
	 */
	public ArrayList<String> serialIdArray = new ArrayList<String>();

	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_GET_SONG_TYPE.equals(action)
					|| TaskController.ACTION_GET_SONG_BY_TYPE.equals(action)) {
				handleAction(intent);
			}
		}
	};
}
