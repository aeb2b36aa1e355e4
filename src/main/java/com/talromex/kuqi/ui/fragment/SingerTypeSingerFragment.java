/*
 * Shows the singers of one SingerType as a paged list, fetching pages of PAGE_SIZE singers through
 * TaskController and listening for the results as local broadcasts. The request for the first page
 * goes out in onCreate, so results can arrive before the views exist. Each request's serial id is
 * kept in serialIdArray, and only broadcasts carrying one of those ids are handled, so other
 * fragments listening for the same action are ignored. The receiver appends each page to the
 * singers list, which the adapter reads directly, and it shows the load-more footer only after a
 * full page. Tapping that footer requests the next page.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Singer;
import com.talromex.kuqi.controller.model.SingerType;
import com.talromex.kuqi.controller.response.GetSingerByTypeResponse;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.io.Serializable;
import java.util.ArrayList;

public class SingerTypeSingerFragment extends BaseFragment {

  /**
   * This is both the number of singers asked for per request and the divisor used to decide
   * whether another page may exist.
   */
  private static final int PAGE_SIZE = 20; // 一页的数量

  private SingerType singerType;
  private ListView list;
  private SingerListAdapter listAdapter;
  /**
   * The adapter gets this same list instance, so pages appended by the receiver appear after
   * notifyDataSetChanged without a new adapter.
   */
  private ArrayList<Singer> singers = new ArrayList<>();
  private View layout_loadMore;

  private ProgressBar pbar;
  private OnSingerSelectedListener callback;
  private View layout_empty;
  /**
   * Serial ids of requests that are still running. Each id is added when its request is sent and
   * removed on that task's end event.
   */
  public ArrayList<String> serialIdArray = new ArrayList<String>();

  /**
   * The receiver is registered in onCreate and unregistered in onDestroy, so it outlives view
   * recreation. That is why every view update in the handler is null-checked.
   */
  private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (TaskController.ACTION_GET_SINGER_BY_TYPE.equals(action)) {
        handleGetSingerByTypeAction(intent);
      }
    }
  };

  /**
   * onCreate reads "singerType" back from these arguments, so create the fragment through this
   * method.
   */
  public static SingerTypeSingerFragment createWithSingerType(SingerType singerType) {
    SingerTypeSingerFragment f = new SingerTypeSingerFragment();
    Bundle args = new Bundle();
    args.putSerializable("singerType", singerType);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    singerType = (SingerType) getArguments().getSerializable("singerType");
    // 广播
    IntentFilter filter = new IntentFilter();
    filter.addAction(TaskController.ACTION_GET_SINGER_BY_TYPE);
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
    manager.registerReceiver(taskEventReceiver, filter);

    // With an empty list this asks for beginNo 1, the one-based position of the first singer.
    getSingerByType(singers.size() + 1);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.singer_type_singer_fragment, container, false);
    return contentView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    pbar = (ProgressBar) view.findViewById(R.id.progress_bar);
    list = (ListView) view.findViewById(R.id.list);
    layout_empty = view.findViewById(R.id.layout_empty);
    View view_loadMore = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_item_view, null);
    TypefaceUtils.applyFontByLocale(getActivity(), view_loadMore);
    layout_loadMore = view_loadMore.findViewById(R.id.layout_loadMore);
    layout_loadMore.setVisibility(View.GONE);
    layout_loadMore.setOnClickListener(onClickListener);
    // Older ListView versions require footers to be added before setAdapter, so this order
    // matters.
    list.addFooterView(view_loadMore);
    list.setEmptyView(view.findViewById(R.id.text_empty));
    listAdapter = new SingerListAdapter(getActivity(), singers);
    list.setAdapter(listAdapter);
    // Only a full last page may have more items behind it
    if (singers.size() == 0 || singers.size() % PAGE_SIZE > 0) {
      layout_loadMore.setVisibility(View.GONE);
    } else {
      layout_loadMore.setVisibility(View.VISIBLE);
    }
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (callback != null) {
          // The position indexes singers directly, since the list has no header views.
          Singer selectedSinger = singers.get(position);
          callback.onSingerClicked(selectedSinger);
        }
      }
    });
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception
    try {
      callback = (OnSingerSelectedListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnSingerSelectedListener");
    }
  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
    manager.unregisterReceiver(taskEventReceiver);
    super.onDestroy();
  }

  /**
   * 处理获取分类歌手事件
   * 
   * @param intent
   */
  private void handleGetSingerByTypeAction(Intent intent) {
    int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
    switch (event) {
      case TaskController.EVENT_TASK_BEGIN: { // task started
        String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
        // Broadcasts for requests this instance did not send are dropped.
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
        GetSingerByTypeResponse response =
            (GetSingerByTypeResponse) intent.getSerializableExtra(TaskController.EXTRA_RESPONSE);
        // On success the serial id is read from the response object, not from the intent extra
        // used by the other events.
        String serialId = response.getSerialId();
        if (serialIdArray.contains(serialId)) {
          ArrayList<Singer> pageSingers = response.getSingerObjList();
          singers.addAll(pageSingers);
          if (layout_loadMore != null) {
            // The decision uses the size of this page only. A page of 20 shows the footer; 13 or 0
            // hide it, because a short page means the list is exhausted.
            if (pageSingers.size() == 0 || pageSingers.size() % PAGE_SIZE > 0) {
              layout_loadMore.setVisibility(View.GONE);
            } else {
              layout_loadMore.setVisibility(View.VISIBLE);
            }
          }
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        }
      }
        break;
      case TaskController.EVENT_TASK_ERROR: { // task failed
        String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
        if (serialIdArray.contains(serialId)) {
          if (layout_loadMore != null) {
            // On failure the decision uses the total count, so the footer comes back for a retry.
            // For example, 20 loaded singers and a failed second page give 20 % 20 = 0, so the
            // footer is visible again.
            if (singers.size() == 0 || singers.size() % PAGE_SIZE > 0) {
              layout_loadMore.setVisibility(View.GONE);
            } else {
              layout_loadMore.setVisibility(View.VISIBLE);
            }
          }
          int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, -1);
          // The error code defaults to -1 when absent and is mapped to a string resource for the
          // toast.
          int resId = TaskController.getResIdByErrorCode(errorCode);
          toast(resId);
        }
      }
        break;
      case TaskController.EVENT_TASK_END: { // task finished
        String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
        if (serialIdArray.contains(serialId)) {
          if (pbar != null) {
            pbar.setVisibility(View.GONE);
          }
          if (layout_empty != null) {
            layout_empty.setVisibility(View.VISIBLE);
          }
          // Once the id is removed, any later broadcasts for this request are ignored.
          serialIdArray.remove(serialId);
        }
      }
        break;
      default:
        break;
    }
  }

  private View.OnClickListener onClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.layout_loadMore:
          // 加载更多歌手
          getSingerByType(singers.size() + 1);
          // Hiding the footer until the response decides keeps a second tap from requesting the
          // same beginNo twice.
          layout_loadMore.setVisibility(View.GONE);
          break;
        default:
          break;
      }
    }
  };

  /**
   * 获取分类歌手
   */
  private void getSingerByType(int beginNo) {
    TaskController controller = TaskController.getInstance();
    // The returned serial id is what ties the later broadcasts back to this call.
    String serialId = controller.getSingerByType(getActivity(), singerType.getSitId(), 1, PAGE_SIZE, beginNo);
    serialIdArray.add(serialId);
  }

  // Container Activity must implement this interface
  public interface OnSingerSelectedListener extends Serializable {

    public void onSingerClicked(Singer singer);
  }

  /**
   * Renders each singer's name and a logo loaded asynchronously, reusing row views through a
   * ViewHolder stored in the view tag.
   */
  class SingerListAdapter extends BaseAdapter {

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Context context;
    private ArrayList<Singer> singers;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * The same default logo is used when the URL is empty or loading fails, and images are cached
     * in memory and on disk.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_song_and_ad_logo)
        .showImageOnFail(R.drawable.default_song_and_ad_logo).cacheInMemory(true).cacheOnDisc(true).displayer(new SimpleBitmapDisplayer()).build();

    public SingerListAdapter(Context context, ArrayList<Singer> singers) {
      this.context = context;
      this.singers = singers;
    }

    @Override
    public int getCount() {
      return singers.size();
    }

    @Override
    public Object getItem(int position) {
      return singers.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.singer_list_item, null);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
        TypefaceUtils.applyFontByLocale(context, convertView);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      Singer singer = singers.get(position);
      holder.text_singerName.setText(singer.getSingerName());
      // A recycled row is reset to the default logo first, so it does not show the previous
      // singer's image while the new one loads.
      holder.image_logo.setImageResource(R.drawable.default_song_and_ad_logo);
      TaskController controller = TaskController.getInstance();
      imageLoader.displayImage(controller.produceGetSongLogoUrl(2, singer.getSingerId()), holder.image_logo, options, animateFirstListener);

      return convertView;
    }

    private class ViewHolder {

      private ImageView image_logo;
      private TextView text_singerName;

      public ViewHolder(View convertView) {
        image_logo = (ImageView) convertView.findViewById(R.id.image_logo);
        text_singerName = (TextView) convertView.findViewById(R.id.text_singerName);
      }
    }
  }

}
