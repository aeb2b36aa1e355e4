/*
 * Shows the child categories of one SongType in a grid, fetched once through TaskController and
 * delivered as local broadcasts. The request is sent from onCreate, and only when the given type
 * reports that it has leaves; otherwise the grid stays empty. Broadcasts are matched against
 * serialIdArray, so only this instance's requests are handled. A successful response appends the
 * categories to songTypes, which the inner grid adapter reads directly. Tapping a cell passes that
 * SongType to the hosting activity's listener.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.SongType;
import com.talromex.kuqi.controller.response.GetSongTypeResponse;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class SongTypeFragment extends BaseFragment {

  private SongType songType;
  private SortGridAdapter gridAdapter;
  private GridView sortGrid;

  private OnSongTypeSelectedListener callback;
  private ProgressBar pbar;
  private View layout_empty;
  /**
   * The grid adapter is an inner class and reads this field directly instead of holding its own
   * copy.
   */
  private ArrayList<SongType> songTypes = new ArrayList<>();
  public ArrayList<String> serialIdArray = new ArrayList<String>();
  protected ImageLoader imageLoader = ImageLoader.getInstance();

  /**
   * img_album_background is shown for an empty URL or a failed load, and also as the placeholder
   * that getView sets before each load.
   */
  private DisplayImageOptions options =
      new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.img_album_background).showImageOnFail(R.drawable.img_album_background).cacheInMemory(true).cacheOnDisc(true)
          .displayer(new SimpleBitmapDisplayer()).build();
  private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

  private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (TaskController.ACTION_GET_SONG_TYPE.equals(action)) {
        handleGetSongTypeAction(intent);
      }
    }
  };

  public static SongTypeFragment createWithSongType(SongType songType) {
    SongTypeFragment f = new SongTypeFragment();
    Bundle args = new Bundle();
    args.putSerializable("songType", songType);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A missing "songType" argument fails here, so create the fragment through createWithSongType.
    songType = (SongType) getArguments().getSerializable("songType");
    // 广播
    IntentFilter filter = new IntentFilter();
    filter.addAction(TaskController.ACTION_GET_SONG_TYPE);
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
    manager.registerReceiver(taskEventReceiver, filter);

    // If there are no leaves, no request is made and the grid falls back to its empty view.
    if (songType.isHaveLeaf()) {
      getSongType(songType.getStId());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.song_type_fragment, container, false);
    return contentView;
  }

  private void getSongType(String stId) {
    TaskController controller = TaskController.getInstance();
    String serialId = controller.getSongType(getActivity(), stId);
    // The serial id is stored so the receiver can recognise this request's broadcasts.
    serialIdArray.add(serialId);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception
    try {
      callback = (OnSongTypeSelectedListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnSongTypeSelectedListener");
    }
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
        if (callback != null) {
          // The grid has no header or footer views, so the position indexes songTypes directly.
          SongType selectedSongType = songTypes.get(position);
          callback.onSongTypeClicked(selectedSongType);
        }
      }
    });
    sortGrid.setEmptyView(view.findViewById(R.id.text_empty));
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onDestroy() {
    // This pairs with the registration in onCreate. Because the receiver lives as long as the
    // fragment, view fields may still be null when events arrive, so the handler checks them.
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
    manager.unregisterReceiver(taskEventReceiver);
    super.onDestroy();
  }

  /**
   * 处理获取全部歌曲分类事件
   * 
   * @param intent
   */
  private void handleGetSongTypeAction(Intent intent) {
    int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
    switch (event) {
      case TaskController.EVENT_TASK_BEGIN: { // task started
        String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
        // Events for serial ids this instance did not request are skipped.
        if (serialIdArray.contains(serialId)) {
          if (pbar != null) {
            pbar.setVisibility(View.VISIBLE);
          }
          if (layout_empty != null) {
            layout_empty.setVisibility(View.GONE);
          }
        }
      }
        break;
      case TaskController.EVENT_TASK_SUCCEED: { // response received
        GetSongTypeResponse response =
            (GetSongTypeResponse) intent.getSerializableExtra(TaskController.EXTRA_RESPONSE);
        // On success the serial id comes from the response object rather than an intent extra.
        String serialId = response.getSerialId();
        if (serialIdArray.contains(serialId)) {
          // This local variable shadows the field, hence the explicit this.songTypes on the next
          // line.
          ArrayList<SongType> songTypes = response.getSongTypeList();
          // Results are appended, not replaced; a second successful response for a tracked id
          // would add its categories again.
          this.songTypes.addAll(songTypes);
          if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
          }
        }
      }
        break;
      // No error event is handled here. The end event still hides the progress bar and drops the
      // serial id, so later broadcasts for it are ignored.
      case TaskController.EVENT_TASK_END: { // task finished
        String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
        if (serialIdArray.contains(serialId)) {
          if (pbar != null) {
            pbar.setVisibility(View.GONE);
          }
          if (layout_empty != null) {
            layout_empty.setVisibility(View.VISIBLE);
          }
          serialIdArray.remove(serialId);
        }
      }
        break;
      default:
        break;
    }
  }

  // Container Activity must implement this interface
  public interface OnSongTypeSelectedListener {

    public void onSongTypeClicked(SongType songType);
  }

  /**
   * Binds each category's name and a logo URL built from its id, reusing cells through a
   * ViewHolder stored in the view tag.
   */
  public class SortGridAdapter extends BaseAdapter {

    Context context;
    LayoutInflater gridInflater;

    public SortGridAdapter(Context context) {
      this.context = context;
      gridInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      // The count comes from the outer fragment's list, so notifyDataSetChanged after an append is
      // enough to show new cells.
      return songTypes.size();
    }

    @Override
    public Object getItem(int position) {
      return songTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = gridInflater.inflate(R.layout.sort_grid_item, null);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
        TypefaceUtils.applyFontByLocale(context, convertView);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      SongType songType = songTypes.get(position);
      holder.sortName.setText(songType.getStName());
      TaskController controller = TaskController.getInstance();
      // The image is reset before the asynchronous load, so a reused cell does not briefly show
      // another category's image.
      holder.sortImg.setImageResource(R.drawable.img_album_background);
      imageLoader.displayImage(
          controller.produceGetSongLogoUrl(4, songType.getStId()), holder.sortImg, options, animateFirstListener);
      return convertView;
    }

    private class ViewHolder {

      ImageView sortImg;
      TextView sortName;

      ViewHolder(View convertView) {
        sortImg = (ImageView) convertView.findViewById(R.id.sort_img);
        sortName = (TextView) convertView.findViewById(R.id.sort_name);
      }
    }
  }

}
