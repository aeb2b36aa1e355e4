/*
 * Shows the songs found for a SearchOptions passed in the launching intent, one page at a time,
 * and records that search in a bounded history. start opens the activity, then a background thread
 * loads the saved history, trims it, skips the search if it is already recorded, and otherwise
 * evicts the oldest entry when the history is full before saving the new one. onCreate builds the
 * list with a "load more" footer and the bottom player bar, registers receivers and calls search.
 * TaskController answers with ACTION_SEARCH broadcasts, and handleTaskEvent appends each page to
 * songs. Both receivers are unregistered in onDestroy.
 */
package com.talromex.kuqi.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.adapter.SongListAdapter;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.SearchResponse;
import com.talromex.kuqi.controller.task.option.SearchOptions;
import com.talromex.kuqi.database.SearchOptionsDao;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.ui.view.BottomUIManager;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.MusicTimer;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class SearchResultActivity extends BaseActivity implements
		View.OnClickListener, IConstants {

	private ListView list;
	private View layout_loadMore;

	private ArrayList<Song> songs;
	private SongListAdapter adapter;
	private String lastPlaySongId = "";
	private String downloadSerialId;
	private CustomDialog dialog;
	private SearchOptions options;
	private BottomUIManager mBottomUIManager;
	private ServiceManager mServiceManager = null;
	private MusicPlayBroadcast mPlayBroadcast;
	private MusicTimer mMusicTimer;
	private SongMenuDialog mSongMenuDialog;

	public static void start(final Context context, final SearchOptions options) {
		Intent intent = new Intent(context, SearchResultActivity.class);
		intent.putExtra("options", options);
		context.startActivity(intent);

		// The history write runs off the UI thread, after the activity has been started. The order
		// matters: trim first, then skip duplicates, then make room and add. For example, with
		// MAX+2 saved entries, two are deleted; a search equal to one of the remaining entries
		// adds nothing; otherwise the full list loses index 0 and gains the new search.
		new Thread ()
		{
			public void run ()
			{
				SearchOptionsDao dao = new SearchOptionsDao(context);
				ArrayList<SearchOptions> list = dao.get();

				trimToMaxCount(dao, list);

				if (isExistInRecord(list, options))
				{
					return;
				}

				ensureSpaceForAdding(dao, list);

				dao.add(options);
			}
		}.start();
	}

	// keeps at most 20 search records, dropping the oldest ones
	private static void trimToMaxCount (SearchOptionsDao dao,
			ArrayList<SearchOptions> list)
	{
		// Removes from the front of the list, deleting each entry both from the database and from
		// the in-memory list, so the two stay in step for the later checks. With MAX+3 records,
		// the first three are removed and exactly MAX remain.
		int recordCount = list.size ();
		if (recordCount > SearchOptionsDao.MAX_COUNT_OF_SEARCH_OPTIONS_RECORD)
		{
			int needDeleteCount = recordCount - SearchOptionsDao.MAX_COUNT_OF_SEARCH_OPTIONS_RECORD;
			for (int i = 0; i < needDeleteCount; i++)
			{
				SearchOptions item = list.get (0);
				dao.delete (item);
				list.remove (item);
			}
		}
	}

	/**
	 * Duplicate detection relies entirely on SearchOptions.equals. An empty list returns false.
	 */
	private static boolean isExistInRecord (ArrayList<SearchOptions> list,
			SearchOptions options)
	{
		boolean isExisted = false;
		for (SearchOptions item : list)
		{
			if (item.equals (options))
			{
				isExisted = true;
				break;
			}
		}
		return isExisted;
	}

	private static void ensureSpaceForAdding (SearchOptionsDao dao,
			ArrayList<SearchOptions> list)
	{
		// After the trim the list holds at most MAX entries, so removing one at MAX leaves room
		// for the add that follows, and the count stays at MAX.
		if (list.size () >= SearchOptionsDao.MAX_COUNT_OF_SEARCH_OPTIONS_RECORD)
		{
			SearchOptions item = list.get (0);
			dao.delete (item);
			list.remove (item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_result_layout);

		mServiceManager = KuQiApp.mServiceManager;

		View view = getWindow().getDecorView();
		mBottomUIManager = new BottomUIManager(this, view);

		mSongMenuDialog = new SongMenuDialog(this);

		// The timer posts to the bottom bar's handler, so it must be created after
		// mBottomUIManager.
		mMusicTimer = new MusicTimer(mBottomUIManager.mHandler);

		songs = new ArrayList<Song>();
		list = (ListView) findViewById(R.id.list);

		// The footer is added before setAdapter, which older ListView versions require for header
		// and footer views.
		View view_loadMore = LayoutInflater.from(this).inflate(
				R.layout.load_more_item_view, null);
		TypefaceUtils.applyFontByLocale(context, view_loadMore);
		layout_loadMore = view_loadMore.findViewById(R.id.layout_loadMore);
		layout_loadMore.setOnClickListener(this);
		list.addFooterView(view_loadMore);
		list.setEmptyView(findViewById(R.id.text_empty));

		adapter = new SongListAdapter (this, songs, mSongMenuDialog);
		list.setAdapter(adapter);

		list.setOnItemClickListener (new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				KuQiApp.mServiceManager.listenSong(songs, position);
			}
		});

		list.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id)
			{
				// Returning true consumes the long press, so it is not also delivered as a normal
				// click that would start playback.
				mSongMenuDialog.setSong (songs.get(position));
				mSongMenuDialog.showDialog ();
				return true;
			}
		});

		findViewById(R.id.title_bar_back).setOnClickListener(this);

		// Brings the bottom bar in line with whatever is already playing. Play state 2 also starts
		// the progress timer.
		LocalSong song = mServiceManager.getCurMusic ();
		if (song != null)
		{
			mBottomUIManager.refreshLogo(song.artistKey);
			mBottomUIManager.refreshUI (mServiceManager.position (),
					mServiceManager.duration (),
					mServiceManager.getCurMusic ());
			// 2: currently playing
			if (mServiceManager.getPlayState () == 2)
			{
				mMusicTimer.startTimer ();
				mBottomUIManager.showPlay (false);
			}
		}

		// options must be read before search(), which mutates its begin number.
		options = (SearchOptions) getIntent ().getSerializableExtra ("options");

		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(this);
		// The receiver is registered before search() so that the task's begin and result
		// broadcasts reach this screen.
		broadcastManager.registerReceiver(taskEventReceiver, new IntentFilter(
				TaskController.ACTION_SEARCH));
		search();

		mPlayBroadcast = new MusicPlayBroadcast (mBottomUIManager, mMusicTimer);
		// ACTION_LISTEN_SONG is also subscribed here, but MusicPlayBroadcast acts only on the
		// platform broadcast action.
		IntentFilter filter = new IntentFilter ("com.talromex.xjmusicplatform.broadcast");
		filter.addAction (TaskController.ACTION_LISTEN_SONG);
		LocalBroadcastManager.getInstance (this).registerReceiver (
				mPlayBroadcast, filter);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(this);
		broadcastManager.unregisterReceiver(taskEventReceiver);

		LocalBroadcastManager.getInstance (this).unregisterReceiver (
				mPlayBroadcast);
		mSongMenuDialog.release ();
		mMusicTimer.stopTimer ();

		super.onDestroy();
	}

	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_SEARCH.equals(action)) {
				handleTaskEvent(intent);
			}
		}

	};

	private void handleTaskEvent(Intent intent) {
		// A missing event extra defaults to EVENT_TASK_BEGIN and so shows a progress dialog.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		switch (event) {
		case TaskController.EVENT_TASK_BEGIN: // task started
			dialog = CustomDialog.progress(this, false, null);
			break;
		case TaskController.EVENT_TASK_SUCCEED: // task succeeded
			SearchResponse response = (SearchResponse) intent
					.getSerializableExtra(TaskController.EXTRA_RESPONSE);

			ArrayList<Song> pageSongs = response.getSongObjList();
			// A page shorter than 20 is treated as the last one. With 20 songs the footer stays
			// visible; with 7 it is hidden.
			if (pageSongs.size() < 20)
			{
				layout_loadMore.setVisibility(View.GONE);
			} else
			{
				layout_loadMore.setVisibility(View.VISIBLE);
			}
			// Appending grows songs.size(), which moves the start position of the next search().
			songs.addAll(pageSongs);
			adapter.notifyDataSetChanged();
			break;
		case TaskController.EVENT_TASK_FAILED: // task failed
			toast(R.string.process_failed);
			break;
		case TaskController.EVENT_TASK_ERROR: // task threw an exception
			toast(R.string.process_failed);
			break;
		case TaskController.EVENT_TASK_END: // task stopped
			// The progress dialog is closed only on the end event, so failure paths depend on that
			// event to dismiss it.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;
		default:
			break;
		}
	}

	private void search() {
		TaskController controller = TaskController.getInstance();
		// Positions are 1-based: with 40 songs loaded, the next page begins at 41.
		options.setBeginNo(songs.size() + 1);
		controller.search(context, options);
	}

	/**
	 * Back closes the screen, the head icon opens the lyrics screen with a slide animation, and
	 * the footer fetches the next page.
	 */
	public void onClick (View view)
	{
		Intent intent = null;
		switch (view.getId())
		{
		case R.id.title_bar_back:
			finish();
			break;
		case R.id.headicon_iv:
			intent = new Intent(this, LrcShowActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.layout_loadMore:
				search();
			break;
		default:
			break;
		}
	}

	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Results are forwarded to the song menu dialog first, so it can finish any action it
		// started.
		mSongMenuDialog.onActivityResult (requestCode, resultCode, data);
		super.onActivityResult (requestCode, resultCode, data);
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
	 * A static nested receiver holds only the bottom bar and the timer it is given, not the
	 * activity, and passes player broadcasts to KuQiApp.bottomUIControl.
	 */
	public static class MusicPlayBroadcast extends BroadcastReceiver
	{

		private BottomUIManager mBottomUIManager;
		private MusicTimer mMusicTimer;

		public MusicPlayBroadcast (BottomUIManager mBottomUIManager,
				MusicTimer musicTimer)
		{
			this.mBottomUIManager = mBottomUIManager;
			mMusicTimer = musicTimer;
		}

		@Override
		public void onReceive (Context context, Intent intent)
		{
			// Intents with ACTION_LISTEN_SONG reach this receiver but fail this check, so they are
			// ignored.
			if (intent.getAction ().equals ("com.talromex.xjmusicplatform.broadcast"))
			{
				KuQiApp.bottomUIControl (intent, mBottomUIManager, mMusicTimer);
			}
		}
	}
}
