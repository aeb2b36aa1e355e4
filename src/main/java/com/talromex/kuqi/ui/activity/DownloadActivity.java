/*
 * Shows a two-section expandable list of songs: section 0 holds the live download queue and
 * section 1 holds the downloaded-song records, with a bottom playback bar underneath. onCreate
 * loads both lists from TaskController's queue and MusicUtils, and hands the same ArrayList
 * objects to DownloadAdapter. Download broadcasts go through handleListenSongDownloadAction. That
 * refreshes the lists in place through applyDownloading or applyDownloaded, so the adapter sees
 * the new contents without being rebuilt. Deletions chosen in SongSelectActivity return through
 * onActivityResult and run on an AsyncTask before the records are re-queried. Receivers and the
 * timer registered in onCreate are released in onDestroy.
 */
package com.talromex.kuqi.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.controller.DownloadQueue;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.task.ListenSongDownloadTask;
import com.talromex.kuqi.controller.task.Task;
import com.talromex.kuqi.database.DownloadedSongDao;
import com.talromex.kuqi.database.TempSongListDao;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.ui.fragment.RecommendFragment;
import com.talromex.kuqi.ui.view.BottomUIManager;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.MusicUtils;
import com.talromex.kuqi.utils.SDCardUtils;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadActivity extends BaseActivity implements OnClickListener, IConstants {

	/**
	 * Always has exactly two groups (see getGroupCount), both kept expanded.
	 */
	private ExpandableListView list;
	private DownloadAdapter adapter;

	/**
	 * Shared by reference with the adapter, so these lists must be cleared and refilled, never
	 * reassigned, or the adapter would keep showing the old data.
	 */
	private ArrayList<LocalSong> downloaded;
	private ArrayList<ListenSongDownloadTask> downloading;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = RecommendFragment.getDisplayImageOptions();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Loaded lazily by the first running download row and then reused by every row, so all
	 * spinning buttons share one Animation instance.
	 */
	private Animation rotateAnim;
	private ServiceManager mServiceManager = null;
	private BottomUIManager mBottomUIManager;
	private MusicPlayBroadcast mPlayBroadcast;
	private MusicTimer mMusicTimer;
	private SongMenuDialog mSongMenuDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity);
		
		mServiceManager = KuQiApp.mServiceManager;
		mSongMenuDialog = new SongMenuDialog(this);
		// The dialog is told which screen it was opened from; the value 3 is passed as-is.
		mSongMenuDialog.setCurInterface(3);

		list = (ExpandableListView) findViewById(R.id.list);

		downloading = new ArrayList<ListenSongDownloadTask>();
		downloaded = new ArrayList<LocalSong>();

		DownloadQueue.Queue queue = TaskController.getInstance().getQueue(this);
		ArrayList<ListenSongDownloadTask> tasks = queue.get();
		
		downloading.addAll(tasks);
		downloaded.addAll(MusicUtils.queryDownLoadSongRecord(this));

		adapter = new DownloadAdapter(this, downloading, downloaded);
		list.setAdapter(adapter);
		list.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Only downloaded songs (group 1) start playback, from the tapped index onward;
				// queue rows do nothing on a plain tap. Returning false leaves the click
				// unconsumed.
				if (groupPosition == 1) {
					mServiceManager.listenLocalSong(downloaded, childPosition);
				}
				return false;
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// For an ExpandableListView the id passed here is a packed position, so it is
				// decoded into a group and child instead of using the flat position.
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
					int childPosition = ExpandableListView.getPackedPositionChild(id);
					if (groupPosition == 1) {
						mSongMenuDialog.setSong(downloaded.get(childPosition).translateSong(),
								downloaded.get(childPosition).data);
						mSongMenuDialog.showDialog();
					}
					// Any child long-press is consumed, including queue rows that open no menu;
					// group headers return false.
					return true;
				}
				return false;
			}
		});
		
		int count = adapter.getGroupCount();
		// Expands every section up front; with the group click listener below, sections can never
		// be collapsed by the user.
		for (int i = 0; i < count; i++) {
			list.expandGroup(i);
		}
		// 分组始终展开，不响应点击
		list.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		View decorView = getWindow().getDecorView();
		mBottomUIManager = new BottomUIManager(this, decorView);
		mMusicTimer = new MusicTimer(mBottomUIManager.mHandler);

		IntentFilter filter = new IntentFilter();
		filter.addAction(TaskController.ACTION_LISTEN_SONG_DOWNLOAD);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.registerReceiver(taskEventReceiver, filter);

		mPlayBroadcast = new MusicPlayBroadcast();
		IntentFilter playerFilter = new IntentFilter("com.talromex.xjmusicplatform.broadcast");
		LocalBroadcastManager.getInstance(this).registerReceiver(mPlayBroadcast, playerFilter);

		// Starts the progress timer unconditionally; when the player reports state 2 it is started
		// again below along with the play button state.
		mMusicTimer.startTimer();

		LocalSong song = mServiceManager.getCurMusic();
		// With no current song the bottom bar keeps its initial state.
		if (song != null) {
			mBottomUIManager.refreshLogo(song.artistKey);
			mBottomUIManager.refreshUI(mServiceManager.position(), mServiceManager.duration(),
					mServiceManager.getCurMusic());
			if (mServiceManager.getPlayState() == 2) {
				mMusicTimer.startTimer();
				mBottomUIManager.showPlay(false);
			}
		}
	}

	/**
	 * Zero-length array passed to toArray so the call allocates a String[] of the right size
	 * rather than an Object[].
	 */
	public static final String[] EMPTY_ARRAY = new String[0];
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The song menu dialog sees every result first, whatever the result code, since it can
		// launch its own activities.
		mSongMenuDialog.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case SongSelectActivity.REQUEST_CODE: {
					@SuppressWarnings("unchecked")
					ArrayList<String> selectedSongIds 
					= (ArrayList<String>) data.getSerializableExtra("selectedSongIds");
					// An empty selection skips the background task entirely, so no progress dialog
					// flashes.
					if (selectedSongIds.size() > 0) {
						deleteOnBackground(selectedSongIds);
					}
				}
				break;
				
					default:
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void deleteOnBackground(ArrayList<String> selectedSongIds) {
		final String[] params = selectedSongIds.toArray(EMPTY_ARRAY);
		// onPreExecute and onPostExecute run on the UI thread around doInBackground, so the
		// progress dialog is shown before any deletion and dismissed only after all of them.
		AsyncTask<String, Integer, Void> task = new AsyncTask<String, Integer, Void>() {
			private CustomDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = CustomDialog.progress(DownloadActivity.this, false, null);
				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(String... params) {
				DownloadedSongDao dao = new DownloadedSongDao(DownloadActivity.this);
				TaskController controller = TaskController.getInstance();
				String username = controller.getUsername();
				// For each selected id, the database record is removed first and then the audio
				// file for the same user and id, if one exists. A missing file is skipped
				// silently.
				for (String songId : params) {
					dao.deleteBySongId(username, songId);
					File file = SDCardUtils.getSongFileBySongId(username, songId);
					if (file != null && file.exists()) {
						file.delete();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The list is re-queried from storage rather than having the deleted items
				// removed, so it reflects what is actually recorded.
				applyDownloaded(MusicUtils.queryDownLoadSongRecord(context));
				super.onPostExecute(result);
			}
		};
		task.execute(params);
	}

	// 注册任务广播
	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_LISTEN_SONG_DOWNLOAD.equals(action)) {
				handleListenSongDownloadAction(intent);
			}
		}
	};

	private void handleListenSongDownloadAction(Intent intent) {
		// A missing extra gives -1, which matches no case and is ignored.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
		switch (event) {
			case TaskController.EVENT_TASK_END:
				// Deliberately falls through: a finished task both refreshes the downloaded
				// records and reloads the queue, since it has moved from one list to the other.
				applyDownloaded(MusicUtils.queryDownLoadSongRecord(context));
				// 刷新下载记录后继续刷新队列
			case TaskController.EVENT_TASK_BEGIN:
			case TaskController.EVENT_TASK_PROGRESS:
			case TaskController.EVENT_TASK_SUCCEED:
			case TaskController.EVENT_TASK_FAILED:
			case TaskController.EVENT_TASK_ERROR:
				// 载入队列信息
				loadQueue();
				break;
				
					default:
		}

	}

	/**
	 * Re-reads the whole queue snapshot on every task event, including each progress tick, so
	 * progress text is redrawn from the latest task values.
	 */
	protected void loadQueue() {
		DownloadQueue.Queue queue = TaskController.getInstance().getQueue(this);
		ArrayList<ListenSongDownloadTask> tasks = queue.get();
		applyDownloading(tasks);
	}

	private void applyDownloading(ArrayList<ListenSongDownloadTask> tasks) {
		// Collapses all groups before swapping the data and re-expands them after
		// notifyDataSetChanged, so both sections come back open with the new child counts.
		int count = adapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			list.collapseGroup(i);
		}
		downloading.clear();
		downloading.addAll(tasks);
		adapter.notifyDataSetChanged();
		count = adapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			list.expandGroup(i);
		}
	}

	/**
	 * Same collapse, refill and expand cycle as applyDownloading, applied to the downloaded
	 * records.
	 */
	private void applyDownloaded(ArrayList<LocalSong> songs) {
		int count = adapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			list.collapseGroup(i);
		}
		downloaded.clear();
		downloaded.addAll(songs);
		adapter.notifyDataSetChanged();
		count = adapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			list.expandGroup(i);
		}
	}

	public void onClick(View view) {

		final int viewId = view.getId();
		switch (viewId) {
			case R.id.title_bar_back: {
				finish();
				break;
			}
			
			case R.id.headicon_iv: {
				Intent intent = new Intent(this, LrcShowActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			}
			
			case R.id.play_btn: {
				// With nothing downloaded the play button does nothing.
				if (downloaded.size() > 0) {
					TempSongListDao tsld = new TempSongListDao(this);
					for (LocalSong song : downloaded) {
						// Copies each downloaded song into the temporary song list unless its
						// songId is already there, so repeated presses add no duplicates, then
						// plays from the first song.
						if (!tsld.hasData(song.songId)) {
							tsld.saveMusicInfo(song);
						}
					}
					mServiceManager.listenLocalSong(downloaded, 0);
				}
				break;
			}
			
				default:
		}
	}

	/**
	 * Group 0 maps to the downloading tasks and any other group index maps to the downloaded
	 * songs; getChild, getChildrenCount and getChildView all follow this rule.
	 */
	class DownloadAdapter extends BaseExpandableListAdapter {

		private ArrayList<ListenSongDownloadTask> downloading;
		private ArrayList<LocalSong> downloaded;
		private Context context;

		public DownloadAdapter(Context context, ArrayList<ListenSongDownloadTask> downloading, ArrayList<LocalSong> downloaded) {
			super();
			this.context = context;
			this.downloading = downloading;
			this.downloaded = downloaded;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return groupPosition == 0 ? downloading.get(childPosition) : downloaded.get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain child positions and hasStableIds is false, so ids are not expected to
			// follow an item when the lists change.
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			ChildHolder holder;

			// A recycled row may come from either group, so the holder swaps which ViewStub is
			// visible rather than assuming a layout.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.download_item, null);
				holder = new ChildHolder(convertView);
				convertView.setTag(holder);
				TypefaceUtils.applyFontByLocale(context, convertView);
			}
			else {
				holder = (ChildHolder) convertView.getTag();
			}

			if (groupPosition == 0) {
				final ListenSongDownloadTask task = downloading.get(childPosition);
				holder.applyDownloading(task);
			}
			else {
				final LocalSong song = downloaded.get(childPosition);
				holder.applyDownloaded(song);
				// A new listener is attached on each bind so the more button always opens the menu
				// for the song currently bound to this row.
				holder.layout_itemMore.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mSongMenuDialog.setSong(song.translateSong(), song.data);
						mSongMenuDialog.showDialog();
					}
				});
			}
			return convertView;
		}

		/**
		 * Caches views for both row kinds. A ViewStub field being non-null means that stub has
		 * already been inflated into this row; each stub is inflated at most once per row.
		 */
		class ChildHolder {
			View convertView;
			ViewStub stub_downloading;

			ImageButton button_beginPause;
			TextView text_downloadingName;
			TextView text_progress;
			ProgressBar progress;
			ImageButton button_delete;

			ViewStub stub_downloaded;
			ImageView image_logo;
			TextView text_name, text_singer;
			RelativeLayout layout_itemMore;

			public ChildHolder(View convertView) {
				super();
				this.convertView = convertView;
			}

			private void applyDownloading(final ListenSongDownloadTask task) {
				if (stub_downloaded != null) {
					// After inflation, ViewStub.setVisibility applies to the inflated layout, so
					// hiding the stub hides the other row kind's views.
					stub_downloaded.setVisibility(View.GONE);
				}
				if (stub_downloading == null) {
					stub_downloading = (ViewStub) convertView.findViewById(R.id.stub_downloading);
					stub_downloading.inflate();

					button_beginPause = (ImageButton) convertView.findViewById(R.id.button_beginPause);
					text_downloadingName = (TextView) convertView.findViewById(R.id.text_downloadingName);
					text_progress = (TextView) convertView.findViewById(R.id.text_progress);
					progress = (ProgressBar) convertView.findViewById(R.id.progress);
					button_delete = (ImageButton) convertView.findViewById(R.id.button_delete);

					// Progress is kept as a percentage, so the maximum is 100.
					progress.setMax(100);

					TypefaceUtils.applyFontByLocale(context, text_downloadingName);
					TypefaceUtils.applyFontByLocale(context, text_progress);
				}
				else {
					stub_downloading.setVisibility(View.VISIBLE);
				}

				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						final int viewId = v.getId();
						switch (viewId) {
							case R.id.button_delete: {
								TaskController controller = TaskController.getInstance();
								// Only asks the controller to cancel by serial id; the row is not
								// removed here and disappears only when the queue is next
								// reloaded.
								controller.cancelDownload(context, task.getSerialId());
								break;
							}
							
								default:
						}
					}
				};

				button_delete.setOnClickListener(onClickListener);

				// 下载信息变化
				final Song song = task.getSong();
				text_downloadingName.setText(song.getsName());
				final long done = task.getDone();
				final long total = task.getTotal();
				// Byte counts become megabytes: done=1572864 and total=3145728 give "1.5 M | 3.0
				// M" and progress 50. If total is 0 the ratio is NaN when done is 0, which casts
				// to 0. Any other done value gives an infinite ratio, which casts to
				// Integer.MAX_VALUE and is clamped by ProgressBar to its maximum.
				final double doneMB = done / 1024.0 / 1024;
				final double totalMB = total / 1024.0 / 1024;
				text_progress.setText(String.format("%.1f", doneMB) + " M | " + String.format("%.1f", totalMB) + " M");
				progress.setProgress((int) (100 * doneMB / totalMB));

				// 根据下载状态选择按钮样式
				switch (task.getTaskState()) {
					case Task.TASK_STATUS_RUNNING: {
						if (rotateAnim == null) {
							rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate);
						}
						// The animation is started only if none is running on the button, so
						// rebinding on each progress event does not restart the spin.
						if (button_beginPause.getAnimation() == null) {
							button_beginPause.startAnimation(rotateAnim);
						}
						button_beginPause.setImageResource(R.drawable.ic_downloading);
						break;
					}
					
						// Every state other than running stops the spin and shows the waiting
						// icon.
						default: {
							button_beginPause.clearAnimation();
							button_beginPause.setImageResource(R.drawable.ic_download_waiting);
						}
				}
			}

			private void applyDownloaded(final LocalSong song) {
				if (stub_downloading != null) {
					stub_downloading.setVisibility(View.GONE);
				}

				if (stub_downloaded == null) {
					stub_downloaded = (ViewStub) convertView.findViewById(R.id.stub_downloaded);
					stub_downloaded.inflate();

					text_name = (TextView) convertView.findViewById(R.id.text_name);
					text_singer = (TextView) convertView.findViewById(R.id.text_singer);
					image_logo = (ImageView) convertView.findViewById(R.id.image_logo);
					layout_itemMore = (RelativeLayout) convertView.findViewById(R.id.list_item_more);

					TypefaceUtils.applyFontByLocale(context, text_name);
					TypefaceUtils.applyFontByLocale(context, text_singer);
				}
				else {
					stub_downloaded.setVisibility(View.VISIBLE);
				}

				text_name.setText(song.musicName);
				text_singer.setText(song.artist);

				TaskController controller = TaskController.getInstance();
				// The logo is loaded asynchronously by the image loader; options and the
				// first-display listener are shared with the recommend screen's images.
				imageLoader.displayImage(controller.produceGetSongLogoUrl(2, song.artistKey), image_logo, options,
						animateFirstListener);
			}

		}

		public int getChildrenCount(int groupPosition) {
			return groupPosition == 0 ? downloading.size() : downloaded.size();
		}

		public Object getGroup(int groupPosition) {
			// Groups carry no data object; headers are built from groupPosition alone in
			// getGroupView.
			return null;
		}

		public int getGroupCount() {
			// 下载中，已下载
			return 2;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			GroupHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.download_group_item, null);
				holder = new GroupHolder(convertView);
				convertView.setTag(holder);

				TypefaceUtils.applyFontByLocale(context, convertView);
			}
			else {
				holder = (GroupHolder) convertView.getTag();
			}

			// Group 0 never shows the edit button and hides its content area when the queue is
			// empty. Group 1 always shows the edit button.
			if (groupPosition == 0) {
				// 下载队列
				holder.text_group.setText(R.string.download_queue);
				holder.button_edit.setVisibility(View.GONE);
				if (getChildrenCount(groupPosition) > 0) {
					holder.layout_content.setVisibility(View.VISIBLE);
				}
				else {
					holder.layout_content.setVisibility(View.GONE);
				}
			}
			else {
				// 下载记录
				holder.text_group.setText(R.string.download_record);
				holder.button_edit.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		class GroupHolder {

			View layout_content;
			TextView text_group;
			TextView button_edit;

			public GroupHolder(View convertView) {
				super();
				layout_content = convertView.findViewById(R.id.layout_content);
				text_group = (TextView) convertView.findViewById(R.id.text_group);
				button_edit = (TextView) convertView.findViewById(R.id.button_edit);
				// One listener per header holder; it reads the activity's downloaded list when
				// clicked, so it always passes the current records.
				button_edit.setOnClickListener(onClickListener);
			}

			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					final int viewId = v.getId();
					switch (viewId) {
						case R.id.button_edit: {
							// Opens song selection over the downloaded list; onActivityResult
							// deletes the ids returned under SongSelectActivity.REQUEST_CODE.
							SongSelectActivity.startSelectLocalSongForResult(DownloadActivity.this, downloaded);
							break;
						}
						
							default:
					}
				}
			};
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the dialog and unregisters both receivers registered in onCreate, then stops
		// the timer so no more UI updates reach this destroyed screen.
		mSongMenuDialog.release();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(taskEventReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayBroadcast);
		mMusicTimer.stopTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking is paired across onResume and onPause.
		UmengUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengUtils.onPause(this);
	}

	private class MusicPlayBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.talromex.xjmusicplatform.broadcast")) {
				// Player state broadcasts are handed to the shared bottom-bar handler together
				// with this screen's bar and timer, so playback controls stay in sync.
				KuQiApp.bottomUIControl(intent, mBottomUIManager, mMusicTimer);
			}
		}

	}
}
