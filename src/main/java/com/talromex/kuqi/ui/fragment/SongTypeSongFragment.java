/*
 * Shows the songs of one song type as a paged ListView with a "load more" footer, fetched through
 * TaskController and answered by local broadcasts. onCreate reads the SongType from the arguments,
 * registers taskEventReceiver for ACTION_GET_SONG_BY_TYPE and sends the first request, before any
 * view exists. Each request's serial id goes into serialIdArray, and only replies carrying a
 * recorded id change the list. Accepted pages are appended to the shared songs list, which
 * SongListAdapter displays and the click listeners index into. Each reply also decides whether the
 * footer reappears. The hosting activity must implement OnSongSelectedListener to receive taps.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talromex.kuqi.adapter.SongListAdapter;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.model.SongType;
import com.talromex.kuqi.controller.response.GetSongByTypeResponse;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class SongTypeSongFragment extends BaseFragment {

	private SongType songType;
	private ProgressBar pbar;
	private ListView songList;
	private OnSongSelectedListener callback;
	/**
	 * Backing list shared with SongListAdapter and passed to the callback; it only grows by
	 * appending pages, so a ListView position is also an index here.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();
	private SongListAdapter listAdapter;
	private static final int PAGE_SIZE = 20;
	private View layout_empty;
	private View layout_loadMore;
	private SongMenuDialog mSongMenuDialog;
	/**
	 * Footer tap asks for songs starting after the ones already held and hides the footer, so it
	 * can't be tapped twice while that request is pending; the reply decides whether it comes
	 * back.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_loadMore:
				getSongByType(songs.size() + 1);
				layout_loadMore.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * songType travels in the arguments bundle so onCreate can read it back, while the dialog is
	 * set directly on the instance.
	 */
	public static SongTypeSongFragment createWithSongType(SongMenuDialog mSongMenuDialog, 
			SongType songType) {
		SongTypeSongFragment fragment = new SongTypeSongFragment();
		Bundle args = new Bundle();
		args.putSerializable("songType", songType);
		fragment.setArguments(args);
		fragment.setSongMenuDialog(mSongMenuDialog);
		return fragment;
	}
	
	/**
	 * 设置歌曲列表中的菜单
	 * 
	 * @param mSongMenuDialog
	 * @category SongMenuDialog
	 */
	public void setSongMenuDialog(
			SongMenuDialog mSongMenuDialog) {
		this.mSongMenuDialog = mSongMenuDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires construction through createWithSongType; without setArguments, getArguments()
		// returns null.
		songType = (SongType) getArguments().getSerializable("songType");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TaskController.ACTION_GET_SONG_BY_TYPE);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// The receiver lives from onCreate to onDestroy, so replies can arrive before
		// onViewCreated has set the view fields; this is why the handler null-checks pbar,
		// layout_empty, layout_loadMore and listAdapter.
		localBroadcastManager.registerReceiver(taskEventReceiver, intentFilter);
		// songs is empty on first creation, so the first request starts at position 1.
		getSongByType(songs.size() + 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.song_type_song_fragment, container, false);
		return contentView;
	}

	public interface OnSongSelectedListener {
		public void onSongClicked(ArrayList<Song> songs, int position);

		public void onSongLongClicked(Song song);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callback = (OnSongSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSongTypeSelectedListener");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pbar = (ProgressBar) view.findViewById(R.id.progress_bar);
		songList = (ListView) view.findViewById(R.id.song_list);
		layout_empty = view.findViewById(R.id.layout_empty);
		View view_loadMore = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_item_view, null);
		TypefaceUtils.applyFontByLocale(getActivity(), view_loadMore);
		layout_loadMore = view_loadMore.findViewById(R.id.layout_loadMore);
		layout_loadMore.setVisibility(View.GONE);
		layout_loadMore.setOnClickListener(onClickListener);
		songList.addFooterView(view_loadMore);
		songList.setEmptyView(view.findViewById(R.id.text_empty));
		listAdapter = new SongListAdapter(getActivity(), songs, mSongMenuDialog);
		songList.setAdapter(listAdapter);
		// "Load more" only makes sense when the list holds full pages
		if (songs.size() != 0 && songs.size() % PAGE_SIZE == 0) {
			// For example, a recreated view holding 40 songs shows the footer (40 % 20 == 0),
			// while one holding 35 hides it.
			layout_loadMore.setVisibility(View.VISIBLE);
		} else {
			layout_loadMore.setVisibility(View.GONE);
		}
		songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (callback != null) {
					Song song = songs.get(position);
					callback.onSongClicked(songs, position);
				}
			}
		});
		songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Song song = songs.get(position);
				// Returning true consumes the long press so onItemClick doesn't also run for it.
				callback.onSongLongClicked(song);
				return true;
			}
		});
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.unregisterReceiver(taskEventReceiver);
		super.onDestroy();
	}

	/**
	 * Serial ids of requests sent by getSongByType whose success hasn't been handled yet; replies
	 * with any other id are ignored.
	 */
	public ArrayList<String> serialIdArray = new ArrayList<String>();
	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_GET_SONG_BY_TYPE.equals(action)) {
				handleGetSongByTypeAction(intent);
			}
		}
	};

	private void handleGetSongByTypeAction(Intent intent) {
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
		switch (event) {
		// BEGIN and END change only the progress bar and the empty layout, without checking any
		// serial id.
		case TaskController.EVENT_TASK_BEGIN:
			if (pbar != null) {
				pbar.setVisibility(View.VISIBLE);
			}
			if (layout_empty != null) {
				layout_empty.setVisibility(View.GONE);
			}
			break;
		case TaskController.EVENT_TASK_SUCCEED:
			GetSongByTypeResponse response = (GetSongByTypeResponse) intent.getSerializableExtra(TaskController.EXTRA_RESPONSE);
			String serialId = response.getSerialId();
			if (serialIdArray.contains(serialId)) {
				ArrayList<Song> pageSongs = response.getSongObjList();
				songs.addAll(pageSongs);
				if (layout_loadMore != null) {
					// Footer decision uses the page just received: a page of 20 shows it, a page
					// of 7 or 0 hides it, since a size is never negative and the remainder must be
					// exactly zero.
					if (pageSongs.size() != 0 && pageSongs.size() % PAGE_SIZE <= 0) {
						layout_loadMore.setVisibility(View.VISIBLE);
					} else {
						layout_loadMore.setVisibility(View.GONE);
					}
				}
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				// Removing the id after the page is applied means a second success carrying the
				// same id is ignored.
				serialIdArray.remove(serialId);
			}
			break;
		case TaskController.EVENT_TASK_ERROR:
			String errorSerialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
			if (serialIdArray.contains(errorSerialId)) {
				if (layout_loadMore != null) {
					// On error the decision uses the whole list instead: with 40 songs loaded the
					// footer comes back so the user can tap it again, with 35 it stays hidden.
					if (songs.size() != 0 && songs.size() % PAGE_SIZE <= 0) {
						layout_loadMore.setVisibility(View.VISIBLE);
					} else {
						layout_loadMore.setVisibility(View.GONE);
					}
				}
				// A missing error code gives -1; TaskController maps the code to a string
				// resource, which is toasted.
				int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, -1);
				int resId = TaskController.getResIdByErrorCode(errorCode);
				toast(resId);
			}
			break;
		case TaskController.EVENT_TASK_END:
			if (pbar != null) {
				pbar.setVisibility(View.GONE);
			}
			if (layout_empty != null) {
				// END shows layout_empty after every task, whatever its outcome.
				layout_empty.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Sends one request for PAGE_SIZE songs of this type, passing the start position given by the
	 * caller (songs.size()+1, e.g. 21 after one full page) while the page number stays 1, and
	 * records the returned serial id so the reply will be accepted.
	 */
	private void getSongByType(int position) {
		TaskController controller = TaskController.getInstance();
		int pageNo = 1;
		String serialId = controller.getSongByType(getActivity(), songType.getStId(), pageNo, PAGE_SIZE, position);
		serialIdArray.add(serialId);
	}

}
