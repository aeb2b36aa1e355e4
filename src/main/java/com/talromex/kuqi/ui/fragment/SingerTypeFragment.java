/*
 * Shows singer categories in a grid, loaded through TaskController and delivered by a local
 * broadcast. onViewCreated builds the image options and menu dialog, binds the views, registers
 * the receiver and asks for the list only when none is held yet. serialIdArray filters broadcasts
 * to this fragment's requests. A successful response is appended to singerTypes, which the inner
 * adapter reads directly. Each cell shows a name and a logo loaded by Universal Image Loader from
 * a URL that TaskController builds. Tapping a cell passes its SingerType to the host activity, and
 * activity results are forwarded to the menu dialog.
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
import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.SingerType;
import com.talromex.kuqi.controller.response.GetSingerTypeResponse;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.io.Serializable;
import java.util.ArrayList;

public class SingerTypeFragment extends BaseFragment implements IConstants {

    /**
     * Set in onAttach; the host activity must implement the interface or attaching fails.
     */
    private OnSingerTypeSelectedListener callback;
    private SingerTypeAdapter gridAdapter;
    private View layout_empty;
    private SongMenuDialog mSongMenuDialog;
    /**
     * The view built in onCreateView; the private findViewById searches it, so initView works only
     * after onCreateView.
     */
    private View mRootView;
    private DisplayImageOptions options;
    private ProgressBar pbar;
    /**
     * Null when built by create(); the request then sends an empty sitId.
     */
    private SingerType singerType;
    private GridView sortGrid;
    /**
     * A field, so it outlives view recreation; onViewCreated skips the request when it is not
     * empty.
     */
    private ArrayList<SingerType> singerTypes = new ArrayList<SingerType>();
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /*
     * 存储本Fragment每次请求生成的流水号，用于识别属于本Fragment的请求广播。
     */
    public ArrayList<String> serialIdArray = new ArrayList<String>();
    /**
     * Registered in onViewCreated and unregistered in onDestroyView. If the view is destroyed
     * mid-request, the result is missed and singerTypes stays empty, so the next onViewCreated
     * asks again.
     */
    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (TaskController.ACTION_GET_SINGER_TYPE.equals(action)) {
                handleGetSingerTypeAction(intent);
            }
        }
    };

    /**
     * An empty bundle is still set so getArguments() in onCreate is not null; singerType then
     * reads as null.
     */
    public static SingerTypeFragment create() {
        SingerTypeFragment fragment = new SingerTypeFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static SingerTypeFragment createWithSingerType(SingerType singerType) {
        SingerTypeFragment fragment = new SingerTypeFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("singerType", singerType);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSerializable returns null when the key is absent, as with create().
        singerType = (SingerType) getArguments().getSerializable("singerType");
    }

    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
            int layoutResourceId) {
        // Kept so the private findViewById can look up child views after inflation.
        mRootView = inflater.inflate(layoutResourceId, container, false);
        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            callback = (OnSingerTypeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSingerTypeSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateAndSetupView(inflater, container, savedInstanceState, R.layout.singer_type_fragment);
    }

    /**
     * 获取某类型的歌手。
     */
    private void getSingerType() {
        TaskController controller = TaskController.getInstance();
        /*
         * 发送获取某类型的歌手的请求，并将该请求的流水号添加到ArrayList中，
         * 用于识别本Fragment发出的请求的广播。
         */
        String sitId;
        if (singerType == null) {
            // With no category given, an empty id is sent.
            sitId = "";
        } else {
            sitId = singerType.getSitId();
        }
        String serialId = controller.getSingerType(getActivity(), sitId);
        serialIdArray.add(serialId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty URI or a failed load shows the album background image; bitmaps are cached in
        // memory and on disk.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.img_album_background)
                .showImageOnFail(R.drawable.img_album_background).cacheInMemory(true).cacheOnDisc(true)
                .displayer(new SimpleBitmapDisplayer()).build();
        // A new dialog is created for each view; here it only receives forwarded activity results.
        mSongMenuDialog = new SongMenuDialog(getActivity());
        initView();
        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskController.ACTION_GET_SINGER_TYPE);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(taskEventReceiver, filter);

        // Avoids a duplicate request when the fragment instance keeps its list across view
        // recreation.
        if (singerTypes.size() == 0) {
            getSingerType();
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(taskEventReceiver);
        super.onDestroyView();
    }

    private void initView() {
        Context context = getActivity();
        pbar = (ProgressBar) findViewById(R.id.progress_bar);
        // The adapter holds no data of its own; it reads singerTypes from the fragment.
        gridAdapter = new SingerTypeAdapter(context);
        sortGrid = (GridView) findViewById(R.id.grid);
        layout_empty = findViewById(R.id.layout_empty);
        sortGrid.setAdapter(gridAdapter);
        sortGrid.setEmptyView(findViewById(R.id.text_empty));
        sortGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    // Position maps straight into singerTypes because the grid has no header
                    // views.
                    callback.onSingerTypeClicked(singerTypes.get(position));
                }
            }
        });
    }

    private View findViewById(int id) {
        // Fails with a NullPointerException if called before onCreateView has set mRootView.
        return mRootView.findViewById(id);
    }

    /*
     * Callback接口，用来将列表Item的单击事件向上层传递
     */
    public interface OnSingerTypeSelectedListener extends Serializable {
        /**
         * Receives the element of singerTypes at the tapped position.
         */
        public void onSingerTypeClicked(SingerType singerType);
    }

    /*********************************
     * 广播处理
     ************************************/

    /**
     * 处理获取歌手类型的广播。
     */
    private void handleGetSingerTypeAction(Intent intent) {
        // A missing event extra defaults to EVENT_TASK_ERROR, which this switch has no case for,
        // so such broadcasts are ignored.
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        switch (event) {
            case TaskController.EVENT_TASK_BEGIN: { // 请求开始
                String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
                /*
                 * 判断是否是本Fragment发出的请求，只有为本Fragment发出的请求，才做下步处理。
                 */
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
            case TaskController.EVENT_TASK_SUCCEED: { // 请求成功
                GetSingerTypeResponse response = (GetSingerTypeResponse) intent
                        .getSerializableExtra(TaskController.EXTRA_RESPONSE);
                // A null response or list stops here with nothing added; the serial id stays until
                // the end event.
                if (response == null || response.getSingerTypeList() == null) {
                    break;
                }
                final String serialId = response.getSerialId();
                if (serialIdArray.contains(serialId)) {
                    // Appends rather than replaces, and the adapter reads this list directly.
                    singerTypes.addAll(response.getSingerTypeList());
                    // gridAdapter is set here, because the receiver is registered only after
                    // initView.
                    gridAdapter.notifyDataSetChanged();
                }
                break;
            }
            case TaskController.EVENT_TASK_END: {// 请求结束
                final String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
                if (serialIdArray.contains(serialId)) {
                    /*
                     * 隐藏progress bar控件，从serialIdArray中将 该请求的流水号删除。
                     */
                    if (pbar != null) {
                        pbar.setVisibility(View.GONE);
                    }
                    if (layout_empty != null) {
                        // The empty layout is shown again whether or not any categories arrived.
                        layout_empty.setVisibility(View.VISIBLE);
                    }
                    // Later broadcasts carrying this id are ignored.
                    serialIdArray.remove(serialId);
                }
                break;
            }
        }
    }

    /**
     * Reads singerTypes, options, imageLoader and animateFirstListener from the enclosing
     * fragment.
     */
    private class SingerTypeAdapter extends BaseAdapter {
        Context context;
        LayoutInflater gridInflater;

        public SingerTypeAdapter(Context context){
            this.context = context;
            gridInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return singerTypes.size();
        }

        @Override
        public Object getItem(int position) {
            // The click handler reads singerTypes by position itself, so it does not depend on
            // getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated, given a holder and set to the locale font only when no
            // recycled view is offered; a recycled cell reuses all three.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = gridInflater.inflate(R.layout.sort_grid_item, null);
                holder.sortImg = (ImageView) convertView.findViewById(R.id.sort_img);
                holder.sortName = (TextView) convertView.findViewById(R.id.sort_name);
                convertView.setTag(holder);
                TypefaceUtils.applyFontByLocale(context, convertView);
            } else{
                holder = (ViewHolder) convertView.getTag();
            }
            SingerType singerType = singerTypes.get(position);
            holder.sortName.setText(singerType.getSitName());
            TaskController controller = TaskController.getInstance();
            // The URL is built from the literal 6 and the category id.
            String url = controller.produceGetSongLogoUrl(6, singerType.getSitId());
            // A recycled ImageView gets a new load request for the current position's URL.
            imageLoader.displayImage(url, holder.sortImg, options, animateFirstListener);
            
            return convertView;
        }
    }

    /**
     * Caches a cell's image and name views in its tag, so recycled cells skip findViewById.
     */
    private class ViewHolder {
        ImageView sortImg;
        TextView sortName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dialog is null until onViewCreated has run, so results arriving earlier are not
        // forwarded.
        if (mSongMenuDialog != null) {
            mSongMenuDialog.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
