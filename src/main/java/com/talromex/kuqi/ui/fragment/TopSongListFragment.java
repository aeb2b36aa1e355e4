/*
 * Shows the songs of one ranking list: on first view it asks TaskController for the available top
 * song lists, picks the one with the smallest id and requests its songs. Results arrive as local
 * broadcasts to taskEventReceiver, which routes each action to its handler. Song replies are
 * matched against the serial id returned by the request before they replace the list and refresh
 * the adapter. Tapping a song plays the list from that index, and a long press opens the song menu
 * dialog for it.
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
import android.widget.ListView;

import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.adapter.TopSongListAdapter;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.model.TopSongList;
import com.talromex.kuqi.controller.response.GetSongByTopSongListResponse;
import com.talromex.kuqi.controller.response.GetTopSongListResponse;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TopSongListFragment extends BaseFragment implements IConstants{
	private View mRootView;
	private ListView list;
	private TopSongListAdapter adapter;
	/**
	 * songs is shared with the adapter and the item listeners; it is refilled in place, so the
	 * adapter sees each update once notifyDataSetChanged runs.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();
	private SongMenuDialog mSongMenuDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered in onCreate and removed in onDestroy, so it outlives the
		// view; both task actions arrive through this one receiver.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(TaskController.ACTION_GET_TOP_SONG_LIST);
		filter.addAction(TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST);
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		broadcastManager.registerReceiver(taskEventReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		broadcastManager.unregisterReceiver(taskEventReceiver);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.top_song_list_fragment,
				container, false);
		return mRootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mSongMenuDialog = new SongMenuDialog(getActivity());
		list = (ListView) mRootView.findViewById(R.id.list);
		adapter= new TopSongListAdapter(getActivity(), mSongMenuDialog, songs);
		list.setAdapter(adapter);
		// songs belongs to the fragment, not the view, so a recreated view reuses loaded songs and
		// only an empty list triggers a new fetch.
		if (songs.size() == 0)
			getTopSongList();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Hands the whole list and the tapped index to the service manager.
				KuQiApp.mServiceManager.listenSong(songs,position);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long arg3) {
				mSongMenuDialog.setSong(songs.get(position));
				mSongMenuDialog.showDialog();
				// Returning true consumes the long press, so no item click follows on release.
				return true;
			}
		});
		super.onViewCreated(view, savedInstanceState);
	}
	/**
	 * Serial id of the latest song request, null until getTopSong runs; only a song response
	 * carrying this id is applied.
	 */
	String serialId;
	private void handleGetTopSongListAction(Intent intent) {
		// A missing event extra defaults to EVENT_TASK_ERROR, so such broadcasts are ignored like
		// failures.
		final int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		switch (event) {
		case TaskController.EVENT_TASK_SUCCEED: {
			GetTopSongListResponse resp = (GetTopSongListResponse) intent
					.getSerializableExtra(TaskController.EXTRA_RESPONSE);
			ArrayList<TopSongList> arrayList = resp.getTopSongListObjList();
			// An empty result requests nothing and leaves the song list as it is.
			if (arrayList.size() > 0) {
				sortTopSongListsById(arrayList);
				// After sorting, the list with the smallest id is the one loaded.
				TopSongList listObj = arrayList.get(0);
				String listId = listObj.getTslistId();
				getTopSong(listId);
			}
			break;
		}
		default:
			break;
		}
	}
	
	private static void sortTopSongListsById(ArrayList<TopSongList> list) {
		Collections.sort(list, new Comparator<TopSongList>() {
			@Override
			public int compare(TopSongList lhs, TopSongList rhs) {
				// Ids compare as strings, so "10" sorts before "9". Any exception, such as a null
				// id, is logged and the pair counts as equal.
				int ret = 0;
				try {
					String id1 = lhs.getTslistId();
					String id2 = rhs.getTslistId();
					ret = id1.compareTo(id2);
				} catch (Exception e) {
					LogUtils.w("Exception happened while comparing TopSongList.", e);
				}
				return ret;
			}
		});
	}
	
	private void handleGetSongByTopSongListAction(Intent intent) {
		final int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		switch (event) {
		case TaskController.EVENT_TASK_SUCCEED: {
			GetSongByTopSongListResponse resp = (GetSongByTopSongListResponse) intent
					.getSerializableExtra(TaskController.EXTRA_RESPONSE);
			if (resp != null) {
				// A response whose serial id differs from the latest request is dropped, so an
				// earlier reply cannot overwrite newer results.
				if (resp.getSerialId().equals(serialId)) {
					// Replaces the contents rather than appending to them.
					songs.clear();
					songs.addAll(resp.getSongObjList());
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST.equals(action)) {
				handleGetSongByTopSongListAction(intent);
			} else if (TaskController.ACTION_GET_TOP_SONG_LIST.equals(action)) {
				handleGetTopSongListAction(intent);
			}
		}
	};
	private void getTopSongList() {
		TaskController con = TaskController.getInstance();
		con.getTopSongList(getActivity());
	}
	
	private void getTopSong(String listId) {
		TaskController con = TaskController.getInstance();
		// Each call overwrites serialId, so only the reply to this request is accepted.
		serialId = con.getSongByTopSongList(getActivity(), listId,20, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the song menu dialog, which exists only after onViewCreated has run.
		final SongMenuDialog manager = mSongMenuDialog;
		if (manager != null) {
			manager.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
