/*
 * Lists the songs of one RadioType in pages of PAGE_SIZE, with a list footer that requests the
 * next page. A tap passes the whole list and the index to the host, and a long press passes the
 * single song. onCreate registers for song-by-type broadcasts and requests the first page, and
 * each footer tap requests the page after the songs already held. Successful responses whose
 * serial id this fragment issued are appended to songs, which the list adapter shares. The footer
 * is shown only when a full page came back. The SongMenuDialog comes from the factory and is
 * handed on to the adapter.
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
import com.talromex.kuqi.controller.model.RadioType;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.GetSongByTypeResponse;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class RadioTypeRadioFragment extends BaseFragment {

    /**
     * Shared with SongListAdapter and indexed by both click handlers. Its size also sets the
     * 1-based start number of the next page.
     */
    private ArrayList<Song> songs = new ArrayList<Song>();
    private OnSongSelectedListener callback;
    private RadioType radioType;
    /**
     * Ids of requests issued here. An id is removed once its success event has been handled.
     */
    public ArrayList<String> serialIdArray = new ArrayList<String>();
    private SongListAdapter listAdapter;
    private ProgressBar pbar;
    private View layout_loadMore;
    private ListView songList;
    private View layout_empty;
    /**
     * Songs asked for per request. It also decides the footer: only a count that is a non-zero
     * multiple of it shows "load more".
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Kept only in this field, not in the arguments Bundle, so it is not restored together with
     * radioType.
     */
    private SongMenuDialog mSongMenuDialog;

    public static RadioTypeRadioFragment createWithRadioType(SongMenuDialog songMenuDialog, RadioType radioType){
        RadioTypeRadioFragment fragment = new RadioTypeRadioFragment();
        Bundle args = new Bundle();
        args.putSerializable("radioType", radioType);
        fragment.setArguments(args);
        fragment.setSongMenuDialog(songMenuDialog);
        return fragment;
    }

    public void setSongMenuDialog(SongMenuDialog mSongMenuDialog) {
        this.mSongMenuDialog = mSongMenuDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by createWithRadioType, otherwise getArguments returns null and
        // this throws.
        radioType = (RadioType) getArguments().getSerializable("radioType");
        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskController.ACTION_GET_SONG_BY_TYPE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager
                .getInstance(getActivity());
        broadcastManager.registerReceiver(taskEventReceiver, filter);
        // With an empty list this requests songs starting at number 1.
        getSongByRadioType(songs.size()+1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.song_type_song_fragment, container,
                false);
        return contentView;
    }    

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnSongSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSongTypeSelectedListener");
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
        // The footer is added before setAdapter, which older ListView versions require for footer
        // views.
        songList.addFooterView(view_loadMore);
        songList.setEmptyView(view.findViewById(R.id.text_empty));
        listAdapter = new SongListAdapter(getActivity(),songs, mSongMenuDialog);
        songList.setAdapter(listAdapter);
        // Restores the footer for a recreated view. For example, 40 held songs gives 40 % 20 == 0
        // and the footer shows, while 35 hides it.
        if (songs.size() == 0 || songs.size()%PAGE_SIZE > 0) {
            layout_loadMore.setVisibility(View.GONE);
        } else {
            layout_loadMore.setVisibility(View.VISIBLE);
        }
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                if (callback != null) {
                    Song selectedSong = songs.get(arg2);
                    // The host gets the whole list and the tapped index rather than only the song.
                    callback.onSongClicked(songs, arg2);
                }
            }

        });
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                Song song = songs.get(arg2);
                callback.onSongLongClicked(song);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager
                .getInstance(getActivity());
        broadcastManager.unregisterReceiver(taskEventReceiver);
        super.onDestroy();
    }
    
    private void handleGetSongByTypeAction(Intent intent) {
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
        switch (event) { 
        // Unlike success and error, begin and end are acted on without checking the serial id.
        case TaskController.EVENT_TASK_BEGIN:// 任务开始执行
            if (pbar != null) {
                pbar.setVisibility(View.VISIBLE);
            }
            if (layout_empty != null) {
            	layout_empty.setVisibility(View.GONE);
            }
            break;
        case TaskController.EVENT_TASK_SUCCEED:// 任务执行成功
            GetSongByTypeResponse resp = (GetSongByTypeResponse) intent
                    .getSerializableExtra(TaskController.EXTRA_RESPONSE);
            String serialId = resp.getSerialId();
            if (serialIdArray.contains(serialId)) {
                ArrayList<Song> songs = resp
                        .getSongObjList();
                // The local songs is only the page just received and shadows the field, so the
                // footer check below looks at that page alone. For example, 20 new songs shows the
                // footer and 7 hides it.
                this.songs.addAll(songs);
                if (layout_loadMore != null) {
                    if(songs.size() == 0 || songs.size()%PAGE_SIZE > 0){
                        layout_loadMore.setVisibility(View.GONE);
                    }else{
                        layout_loadMore.setVisibility(View.VISIBLE);
                    }
                }
                if (listAdapter != null){
                    listAdapter.notifyDataSetChanged();
                }
                serialIdArray.remove(serialId);
            }
            break;
        case TaskController.EVENT_TASK_ERROR:// 任务执行失败
            serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
            if (serialIdArray.contains(serialId)) {
                if (layout_loadMore != null) {
                    // This branch uses the field total to restore the footer that the tap hid. For
                    // example, 40 held songs gives a visible footer, while 0 or 35 gives a hidden
                    // one.
                    if(this.songs.size() == 0 || this.songs.size()%PAGE_SIZE > 0){
                        layout_loadMore.setVisibility(View.GONE);
                    }else{
                        layout_loadMore.setVisibility(View.VISIBLE);
                    }
                }
                int errorCode = intent
                        .getIntExtra(TaskController.EXTRA_ERROR_CODE, -1);
                // TaskController maps the error code to a string resource, shown through
                // BaseFragment's toast.
                int resId = TaskController.getResIdByErrorCode(errorCode);
                toast(resId);
            }
            break;
        case TaskController.EVENT_TASK_END:
            if (pbar != null) {
                pbar.setVisibility(View.GONE);
            }
            if (layout_empty != null) {
            	layout_empty.setVisibility(View.VISIBLE);
            }
            break;
        default:
            break;
        }
    }

    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TaskController.ACTION_GET_SONG_BY_TYPE.equals(action)) {
                handleGetSongByTypeAction(intent);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.layout_loadMore:
                getSongByRadioType(songs.size()+1);
                // Hiding the footer on tap blocks a second request for the same page. The success
                // or error handler decides whether it reappears.
                layout_loadMore.setVisibility(View.GONE);
                break;

            default:
                break;
            }
        }
    };
    
    /**
     *发起根据歌曲类型获取歌曲的任务
     *@param beginNo 开始歌曲编号
     */
    private void getSongByRadioType(int beginNo) {
        TaskController taskController = TaskController.getInstance();
        // Asks for PAGE_SIZE songs from beginNo onward, so 20 held songs requests from 21. Storing
        // the id makes sure only this call's reply is appended.
        String serialId = taskController.getSongByRadioType(getActivity(), radioType.getRadioId(), 1, PAGE_SIZE, beginNo);
        serialIdArray.add(serialId);
    }

    public interface OnSongSelectedListener {
        public void onSongClicked(ArrayList<Song> mSongs, int index);
        public void onSongLongClicked(Song mSong);
    }

}
