/*
 * Shows one singer's songs as a paged list, fetched through TaskController and answered by local
 * broadcasts. onCreate reads the singer from the arguments, registers the receiver and asks for
 * the first page at beginNo 1. Each request's serial id goes into serialIdArray, so the handler
 * acts only on this fragment's broadcasts, and the id is dropped on the end event. A success
 * appends the songs to the list the adapter shows and decides whether the load-more footer
 * appears; tapping the footer asks for the next page. Clicks and long clicks go to the host
 * activity, which must implement OnSongSelectedListener.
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
import com.talromex.kuqi.controller.model.Singer;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.GetSongBySingerResponse;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class SingerSongFragment extends BaseFragment {
    /**
     * Songs asked for per request, also used to guess whether more exist: a page whose size is a
     * non-zero multiple of 20 shows the load-more footer.
     */
    private static final int PAGE_SIZE = 20;
    private OnSongSelectedListener callback;
    private View layout_empty;
    private View layout_loadMore;
    private SongListAdapter listAdapter;
    private SongMenuDialog mSongMenuDialog;
    private ProgressBar pbar;
    private Singer singer;
    private ListView songList;
    /**
     * The same list instance is given to SongListAdapter and to the click callback, so appending
     * to it and calling notifyDataSetChanged updates the list; it lives as long as the fragment,
     * not the view.
     */
    private ArrayList<Song> songs = new ArrayList<Song>();
    /*
     * 存储本Fragment每次请求生成的流水号，用于识别属于本Fragment的请求广播。
     */
    public ArrayList<String> serialIdArray = new ArrayList<String>();
    /**
     * Registered in onCreate and unregistered in onDestroy, so results can arrive while no view
     * exists; that is why the handler null-checks every view field.
     */
    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TaskController.ACTION_GET_SONG_BY_SINGER.equals(action)) {// 获取某歌手的歌曲的广播
                handleGetSongBySingerAction(intent);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_loadMore:
                    // beginNo counts from 1, so with 20 songs held the next request starts at 21;
                    // the footer is hidden at once so it cannot be tapped again while that page is
                    // loading.
                    getSongBySinger(songs.size() + 1);
                    layout_loadMore.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * The singer goes into the arguments bundle, but the dialog is only set on the field, so it is
     * not restored along with the arguments.
     */
    public static SingerSongFragment createWithSinger(SongMenuDialog mSongMenuDialog, Singer singer) {
        SingerSongFragment fragment = new SingerSongFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("singer", singer);
        fragment.setArguments(arguments);
        fragment.setSongMenuDialog(mSongMenuDialog);
        return fragment;
    }

    public void setSongMenuDialog(SongMenuDialog mSongMenuDialog) {
        this.mSongMenuDialog = mSongMenuDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments holding a "singer" entry; the first request below is sent before any
        // view exists.
        singer = (Singer) getArguments().getSerializable("singer");

        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskController.ACTION_GET_SONG_BY_SINGER);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(taskEventReceiver, filter);
        // songs is still empty here, so this asks for the first page at beginNo 1.
        getSongBySinger(songs.size() + 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.song_type_song_fragment, container, false);
        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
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
        /* Init listView and adapter. */
        final View view_loadMore = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_item_view, null);
        TypefaceUtils.applyFontByLocale(getActivity(), view_loadMore);
        layout_loadMore = view_loadMore.findViewById(R.id.layout_loadMore);
        layout_loadMore.setVisibility(View.GONE);
        layout_loadMore.setOnClickListener(onClickListener);
        songList.addFooterView(view_loadMore);
        songList.setEmptyView(view.findViewById(R.id.text_empty));
        listAdapter = new SongListAdapter(getActivity(), songs, mSongMenuDialog);
        songList.setAdapter(listAdapter);
        // 只有已加载的歌曲都是整页时才可能还有更多
        if (songs.size() == 0 || songs.size() % PAGE_SIZE != 0) {
            layout_loadMore.setVisibility(View.GONE);
        } else {
            // Covers songs loaded before this view was built, e.g. 40 songs held shows the footer,
            // 25 hides it.
            layout_loadMore.setVisibility(View.VISIBLE);
        }
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    callback.onSongClicked(songs, position);
                }
            }
        });
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into songs because the list has no header views; callback
                // is expected to be set by onAttach. Returning true consumes the long press, so no
                // normal click follows.
                final Song longClickedSong = songs.get(position);
                callback.onSongLongClicked(longClickedSong);
                return true;
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /*
     * Callback接口，用来将单击和长按事件向上层传递
     */
    public interface OnSongSelectedListener {
        public void onSongClicked(ArrayList<Song> songs, int position);

        public void onSongLongClicked(Song song);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(taskEventReceiver);
        super.onDestroy();
    }

    private void handleGetSongBySingerAction(Intent intent) {
        // A missing event extra reads as -1.
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
        switch (event) {
            case TaskController.EVENT_TASK_BEGIN: {// 请求开始
                String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
                if (serialIdArray.contains(serialId)) {
                    /*
                     * 显示progress bar控件。
                     */
                    if (pbar != null) {
                        pbar.setVisibility(View.VISIBLE);
                    }
                    if (layout_empty != null) {
                        layout_empty.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case TaskController.EVENT_TASK_SUCCEED: {// 请求成功
                GetSongBySingerResponse response = (GetSongBySingerResponse) intent
                        .getSerializableExtra(TaskController.EXTRA_RESPONSE);
                // Unlike the other events, the serial id is read from the response object, not
                // from an intent extra.
                final String serialId = response.getSerialId();
                if (serialIdArray.contains(serialId)) {
                    final ArrayList<Song> songs = response.getSongObjList();
                    for (Song song : songs) {
                        // Each received song is stamped with this fragment's singer name before
                        // being added.
                        song.setSingerName(singer.getSingerName());
                    }
                    this.songs.addAll(songs);
                    if (layout_loadMore != null) {
                        // Judged on the page just received, not the total: 20 new songs shows the
                        // footer, 13 or 0 hides it.
                        if (songs.size() != 0 && songs.size() % PAGE_SIZE <= 0) {
                            layout_loadMore.setVisibility(View.VISIBLE);
                        } else {
                            layout_loadMore.setVisibility(View.GONE);
                        }
                    }
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case TaskController.EVENT_TASK_ERROR: {// 请求失败
                final String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
                if (serialIdArray.contains(serialId)) {
                    // Nothing is appended; with only full pages held the footer shows again, so
                    // the page can be asked for anew.
                    if (layout_loadMore != null) {
                        // Judged on the total held, e.g. 40 songs shows the footer again, 0 or 25
                        // hides it.
                        if (songs.size() != 0 && songs.size() % PAGE_SIZE <= 0) {
                            layout_loadMore.setVisibility(View.VISIBLE);
                        } else {
                            layout_loadMore.setVisibility(View.GONE);
                        }
                    }
                    final int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, -1);
                    // The error code is turned into a string resource and shown as a toast.
                    final int resId = TaskController.getResIdByErrorCode(errorCode);
                    toast(resId);
                }
                break;
            }
            case TaskController.EVENT_TASK_END: {// 请求结束
                final String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
                if (serialIdArray.contains(serialId)) {
                    /*
                     * 隐藏progress bar控件，从serialIdArray中将
                     * 该请求的流水号删除。
                     */
                    if (pbar != null) {
                        pbar.setVisibility(View.GONE);
                    }
                    if (layout_empty != null) {
                        // The empty layout is shown again whether or not any songs arrived.
                        layout_empty.setVisibility(View.VISIBLE);
                    }
                    // After removal, any later broadcast carrying this id is ignored.
                    serialIdArray.remove(serialId);
                }
            }
        }
    }

    /**
     * 获取某歌手的歌曲。
     */
    private void getSongBySinger(int beginNo) {
        // Sends singer id, the literal 1, PAGE_SIZE and beginNo; the returned serial id identifies
        // this request in later broadcasts.
        TaskController controller = TaskController.getInstance();
        /*
         * 发送获取某歌手的歌曲的请求，并将该请求的流水号添加到ArrayList中，
         * 用于识别本Fragment发出的请求的广播。
         */
        String serialId = controller.getSongBySinger(getActivity(), singer.getSingerId(),
                1, PAGE_SIZE, beginNo);
        // Recorded so the handler accepts this request's events; the end event removes it.
        serialIdArray.add(serialId);
    }
}
