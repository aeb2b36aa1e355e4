/*
 * Fetches the child radio types of the RadioType passed in the fragment arguments and shows each
 * one as a grid cell with a logo and a localized name. Tapping a cell hands that type to the host
 * activity. onCreate reads the argument, registers a local broadcast receiver and starts at most
 * one TaskController request, and its serial id goes into serialIdArray. Broadcast events whose
 * serial id is not in that array are ignored. Begin, success and end events toggle the progress
 * bar and the empty layout and append the results to radioTypes. The grid adapter reads that list
 * directly, so every change must be followed by notifyDataSetChanged.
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
import com.talromex.kuqi.controller.model.RadioType;
import com.talromex.kuqi.controller.response.GetRadioTypeResponse;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

/**
 * Grid of child radio types under one parent RadioType. Results arrive as local broadcasts and are
 * appended to radioTypes. That list outlives the view, so a recreated view shows what was already
 * loaded.
 */
public class RadioTypeFragment extends BaseFragment {

    /**
     * Backing store for the adapter and the click handler. In this class it only grows, through
     * addAll in the success handler, so grid positions of loaded items never shift.
     */
    private ArrayList<RadioType> radioTypes = new ArrayList<RadioType>();
    /**
     * Set in onAttach. Attaching to an activity that does not implement the interface throws, so
     * after attach this is the host activity.
     */
    private OnSongTypeSelectedListener callback;
    private SortGridAdapter gridAdapter;
    private GridView sortGrid;
    private RadioType radioType;
    /**
     * Serial ids of requests started here whose end event has not yet arrived. Broadcasts carrying
     * any other id leave this fragment unchanged.
     */
    public ArrayList<String> serialIdArray = new ArrayList<String>();
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * A missing or failed image URI falls back to the album background, and loaded bitmaps are
     * cached both in memory and on disk.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
    .showImageForEmptyUri(R.drawable.img_album_background)
    .showImageOnFail(R.drawable.img_album_background)
    .cacheInMemory(true).cacheOnDisc(true)
    .displayer(new SimpleBitmapDisplayer()).build();
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private ProgressBar pbar;
    private View layout_empty;

    /**
     * The RadioType travels in the arguments Bundle under "radioType", which the framework
     * restores when it recreates the fragment, so RadioType has to be Serializable.
     */
    public static RadioTypeFragment createWithRadioType(RadioType radioType){
        RadioTypeFragment fragment = new RadioTypeFragment();
        Bundle args = new Bundle();
        args.putSerializable("radioType", radioType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through createWithRadioType. Without arguments,
        // getArguments returns null and this line throws.
        radioType = (RadioType) getArguments().getSerializable("radioType");
        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskController.ACTION_GET_RADIO_TYPE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver is registered before the request below is issued, so it is already
        // listening when that request's events are sent.
        broadcastManager.registerReceiver(taskEventReceiver, filter);
            // A parent without leaves never triggers a fetch, so radioTypes stays empty and the
            // grid shows its empty view.
            if(radioType.isHaveLeaf()){
                getRadioType(radioType.getRadioId());
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.song_type_fragment, container, false);
        return contentView;
    }

    /**
     *发起获取歌曲分类的任务
     *@param radioId 歌曲目录id
     */
    private void getRadioType(String radioId) {
        TaskController taskController = TaskController.getInstance();
        // TaskController returns an id that tags every later broadcast for this request. Storing
        // it lets the handler tell this request's events from others of the same action.
        String serialId = taskController.getRadioType(getActivity(), radioId);
        serialIdArray.add(serialId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast itself is the check that the host implements the listener.
            callback = (OnSongTypeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSongTypeSelectedListener");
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
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                if (callback != null) {
                    // The grid position indexes radioTypes directly. getItemId likewise returns the
                    // position.
                    RadioType selectedRadioType = radioTypes.get(arg2);
                    callback.onSongTypeClicked(selectedRadioType);
                }
            }

        });
        // The grid shows text_empty whenever radioTypes is empty.
        sortGrid.setEmptyView(view.findViewById(R.id.text_empty));
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager
                .getInstance(getActivity());
        // Pairs with the registration in onCreate. Because the receiver lives until onDestroy,
        // events can arrive before onViewCreated, which is why the handler null-checks the views
        // and the adapter.
        broadcastManager.unregisterReceiver(taskEventReceiver);
        super.onDestroy();
    }
    
    private void handleGetRadioTypeAction(Intent intent) {
        // An intent without EXTRA_EVENT reads as -1.
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);

        switch (event) {
        case TaskController.EVENT_TASK_BEGIN:// 任务开始执行
            String serialId = intent
                    .getStringExtra(TaskController.EXTRA_SERIAL_ID);
            // Begin and end events carry the serial id as an intent extra, while the success event
            // carries it inside the response object.
            if (serialIdArray.contains(serialId)) {
                if (pbar != null) {
                    pbar.setVisibility(View.VISIBLE);
                }
                if (layout_empty != null) {
                	layout_empty.setVisibility(View.GONE);
                }
            }
            break;
        case TaskController.EVENT_TASK_SUCCEED:// 任务执行成功
            GetRadioTypeResponse resp = (GetRadioTypeResponse) intent
                    .getSerializableExtra(TaskController.EXTRA_RESPONSE);
            serialId = resp.getSerialId();
            if (serialIdArray.contains(serialId)) {
                ArrayList<RadioType> radioTypes = resp
                        .getRadioTypeList();
                // Results are appended, not replaced. For example, two responses of 3 and 2 types
                // give a 5-cell grid.
                this.radioTypes.addAll(radioTypes);
                // Before onViewCreated the adapter is still null. The data is kept anyway and
                // shows up once the adapter is created over the same list.
                if (gridAdapter != null){
                    gridAdapter.notifyDataSetChanged();
                }
            }
            break;
        case TaskController.EVENT_TASK_END:
            serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
            if (serialIdArray.contains(serialId)) {
                if (pbar != null) {
                    pbar.setVisibility(View.GONE);
                }
                if (layout_empty != null) {
                	layout_empty.setVisibility(View.VISIBLE);
                }
                // After removal, any later event with this id is ignored.
                serialIdArray.remove(serialId);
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
            // The filter in onCreate admits only this action, but the check keeps the handler
            // limited to it.
            if (TaskController.ACTION_GET_RADIO_TYPE.equals(action)) {
                handleGetRadioTypeAction(intent);
            }
        }
    };

    public interface OnSongTypeSelectedListener {
        public void onSongTypeClicked(RadioType selectedSongType);
    }

    public class SortGridAdapter extends BaseAdapter {
        Context context;
        LayoutInflater gridInflater;

        public SortGridAdapter(Context context) {
            this.context = context;
            this.gridInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count reads the live list, so it matches radioTypes as of the last
            // notifyDataSetChanged.
            return radioTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return radioTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New cells are inflated and get the locale font once. Recycled cells reuse the holder
            // stored in their tag and skip both steps.
            if (convertView == null) {
                convertView = gridInflater.inflate(R.layout.sort_grid_item,
                        null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
                TypefaceUtils.applyFontByLocale(context, convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RadioType radioType = radioTypes.get(position);
            // The language setting picks one of three name getters. Any other value leaves the
            // TextView's current text untouched.
            switch (SettingUtil.getLanguageValue(context)) {
            case 1:
                holder.sortName.setText(radioType.getRadioName_1());
                break;
            case 2:
                holder.sortName.setText(radioType.getRadioName_2());
                break;
            case 3:
                holder.sortName.setText(radioType.getRadioName_3());
                break;
            default:
                break;
            }
            TaskController taskController = TaskController.getInstance();
            // Resetting to the placeholder first keeps a recycled cell from showing the previous
            // item's logo while the new one loads.
            holder.sortImg.setImageResource(R.drawable.img_album_background);
            // The logo URL is built by TaskController from the radio id. The image loader fetches
            // it asynchronously with the shared cache options and the fade-in listener.
            imageLoader.displayImage(taskController.produceGetSongLogoUrl(4, radioType.getRadioId()),
                    holder.sortImg,options,animateFirstListener);
            return convertView;
        }

        /**
         * Holds the two child views so findViewById runs once per inflated cell, not on every
         * getView.
         */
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
