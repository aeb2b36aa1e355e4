/*
 * Lets the user tick songs from a list passed in the launching intent, either Song or LocalSong
 * objects, and returns the ticked song ids to the caller. Only one list is used. onCreate loads
 * whichever extra is present, and each later branch tests songs for null to choose between the two
 * lists. The same selectedSongIds list is handed to the adapter, and each change to it is followed
 * by notifyDataSetChanged. Confirming the delete prompt sets RESULT_OK with the ids under
 * "selectedSongIds" and finishes.
 */
package com.talromex.kuqi.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.talromex.kuqi.adapter.LocalSongSelectAdapter;
import com.talromex.kuqi.adapter.SongSelectAdapter;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class SongSelectActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * At most one of songs and localSongs is set; a non-null songs means Song mode everywhere
     * below.
     */
    private ArrayList<Song> songs;
    
    private ArrayList<LocalSong> localSongs;

    private ListView list;
    
    private BaseAdapter adapter;

    /**
     * Ids of ticked songs; the adapter is given this same list object, so changes here show after
     * notifyDataSetChanged.
     */
    private ArrayList<String> selectedSongIds;
    
    /**
     * Shared by both start methods, so the caller gets the same request code whichever list it
     * sent.
     */
    public static final int REQUEST_CODE = 200;

    private CheckBox check_selectAll;
    
    /**
     * 用于选择指定歌曲, 以获取选择的songIds
     * 
     * @param context
     * @param songs
     */
    public static void startSelectSongForResult(Activity context, ArrayList<Song> songs)
    {
        Intent intent = new Intent(context, SongSelectActivity.class);
        // The "songs" key is how onCreate tells this mode from the local one.
        intent.putExtra("songs", songs);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * 用于选择指定本地歌曲, 以获取选择的songIds
     * 
     * @param context
     * @param songs
     */
    public static void startSelectLocalSongForResult(Activity context, ArrayList<LocalSong> songs)
    {
        Intent intent = new Intent(context, SongSelectActivity.class);
        // The "local_songs" key makes onCreate use LocalSongSelectAdapter.
        intent.putExtra("local_songs", songs);
        context.startActivityForResult(intent, REQUEST_CODE);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.song_select_activity);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        // "songs" is checked first, so if both keys were present the Song list would be used.
        if(extras.containsKey("songs")) {
            songs = (ArrayList<Song>)intent.getSerializableExtra("songs");
        }  else if(extras.containsKey("local_songs")) {
            localSongs = (ArrayList<LocalSong>)intent.getSerializableExtra("local_songs");
        } else {
            // With neither key both lists stay null; the toast reports the failure and setup
            // carries on below.
            toast(R.string.process_failed);
        }
        
        selectedSongIds = new ArrayList<String>();
        
        
        list = (ListView)findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.text_empty));
        check_selectAll = (CheckBox) findViewById(R.id.check_selectAll);
        
        // The adapter matches whichever list was loaded; both adapters get the same
        // selectedSongIds list.
        if(songs != null) {
            adapter = new SongSelectAdapter(this, songs, selectedSongIds);
        } else {
            adapter = new LocalSongSelectAdapter(this, localSongs, selectedSongIds);
        }
        list.setAdapter(adapter);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                // The row position indexes straight into the loaded list, the same list the
                // adapter shows.
                if(songs != null) {
                    Song song = songs.get(position);
                    toggleSelect(song);
                } else {
                    LocalSong song = localSongs.get(position);
                    toggleSelect(song);
                }
            }
        });
        
        findViewById(R.id.title_bar_back).setOnClickListener(this);
        findViewById(R.id.button_ok).setOnClickListener(this);
        check_selectAll.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Selects all unless everything is already selected, in which case it clears.
                // Example: with 3 of 3 selected this calls toggleSelectAll(false) and empties the
                // selection; with 2 of 3 it selects all 3.
                toggleSelectAll(!isAllSelected());
            }
        });
    }
    
    /**
     * 全选和取消全选
     */
    private void toggleSelectAll(boolean isSelectAll) {
        // Clearing first means select-all never adds an id twice, and deselect-all is this clear
        // alone.
        selectedSongIds.clear();
        // 全选
        if(isSelectAll) {
            if(songs != null) {
                for(Song song : songs ) {
                    selectedSongIds.add(song.getsId());
                }
            } else {
                for(LocalSong song : localSongs ) {
                    selectedSongIds.add(song.songId);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
    
    /**
     * 选择或取消选择歌曲
     */
    private void toggleSelect(String songId) {
        // contains and remove compare with equals, so a song is matched by its id string, not by
        // object.
        if(selectedSongIds.contains(songId)) {
            selectedSongIds.remove(songId);
        } else {
            selectedSongIds.add(songId);
        }
        adapter.notifyDataSetChanged();
        
        // Keeps the select-all box in step with single taps: ticking the last unticked song checks
        // it, and unticking any song clears it.
        check_selectAll.setChecked(isAllSelected());
    }
    
    /**
     * 选择或取消选择歌曲
     */
    private void toggleSelect(Song song) {
        toggleSelect(song.getsId());
    }

    /**
     * 选择或取消选择歌曲
     */
    private void toggleSelect(LocalSong song) {
        toggleSelect(song.songId);
    }
    
    /**
     * 是否全部选择
     * 
     * @return
     */
    private boolean isAllSelected() {
        // Compares counts only; with an empty list and nothing selected, 0 equals 0 and the result
        // is true.
        boolean isAllSelected = false;
        if(songs != null) {
            isAllSelected = selectedSongIds.size() == songs.size();
        } else {
            isAllSelected = selectedSongIds.size() == localSongs.size();
        }
        return isAllSelected;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.title_bar_back:
            finish();
            break;
        // OK does not return at once; the user must first confirm the deletion prompt.
        case R.id.button_ok: // 确定
            askDeleteFavorite();
            break;
        }
    }
    
    /**
     * 询问是否删除我的收藏
     */
    private void askDeleteFavorite()
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.delete_song_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent data = new Intent();
                // The list goes in as a Serializable extra; an empty selection still returns
                // RESULT_OK with an empty list.
                data.putExtra("selectedSongIds", selectedSongIds);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // Cancel sets no result and does not call finish, so the selection stays open for more
        // changes.
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = builder.create();
        // 触摸Dialog外部可取消
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the UmengUtils.onPause call in onPause.
        UmengUtils.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        UmengUtils.onPause(this);
    }
}
