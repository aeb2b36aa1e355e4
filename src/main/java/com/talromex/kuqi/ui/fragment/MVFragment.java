/*
 * Shows a list screen whose adapter produces ten rows from a list-item layout, caching each row's
 * child views in a tagged holder so recycled rows skip the lookups. onCreateView inflates and
 * stores the root view, and onActivityCreated later finds the ListView in that stored root and
 * attaches the adapter, so the two calls must run in that order. A dialog builder that offers the
 * sort labels as choices is also kept here.
 */
package com.talromex.kuqi.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

public class MVFragment extends BaseFragment {
    /**
     * Set to true in onActivityCreated and to false in onDestroy.
     */
    private boolean existFlag = true;
    
	private  ListView mvListView;
	private MvListAdapter adapter;
	
	private View mRootView;
	
	/**
	 * Labels given to the sort dialog, in display order; the dialog's item index matches the array
	 * index.
	 */
	private String[] sortTypeArray = new String[] {"全部", "最新上架", "民族", "华语", "华语", "欧美", "热播"};
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflateAndSetupView(inflater, container, savedInstanceState,
                R.layout.mv_layout);
    }
	
	private View inflateAndSetupView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState, int layoutResId) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        mRootView = inflater.inflate(layoutResId, container, false);
        return mRootView;
    }
	
	  /**
	   * Searches only the stored fragment root, so it throws a NullPointerException if called
	   * before onCreateView has set mRootView.
	   */
	  private View findViewById(int id) {
	        return mRootView.findViewById(id);
	    }
	  
	  @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        existFlag = true;
        // Runs here rather than in onCreateView, after mRootView has already been inflated earlier
        // in the lifecycle.
        initView(mRootView);
        
    }
	
    private void initView(View view){
    	mvListView = (ListView) findViewById(R.id.mv_list);
    	adapter = new MvListAdapter(getActivity());
    	mvListView.setAdapter(adapter);
    }
	
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        existFlag = false;
    }
    
	private class MvListAdapter extends BaseAdapter {
		LayoutInflater listInflater;
		Context context;
        public MvListAdapter(Context context) {
        	this.context = context;
        	 listInflater = LayoutInflater.from(context);
        }
		
		@Override
		public int getCount() {
			// The row count is fixed, so the list always shows ten rows, whatever the data.
			return 10;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			 if (convertView == null) {

		            // Only new rows are inflated. A row that scrolls off is passed back as
		            // convertView and reused.
		            convertView = listInflater.inflate(R.layout.mv_list_item, null);               
		            ViewHolder holder = new ViewHolder(convertView);
		            convertView.setTag(holder);                 
		            // The font is applied once, when the row is created; recycled rows keep the
		            // typeface they already have.
		            TypefaceUtils.applyFontByLocale(context, convertView);

		        }
		        else {
		                
		            ViewHolder holder = (ViewHolder) convertView.getTag();
		        }
			return convertView;
		}
		
		/**
		 * Holds the three child views found once per inflated row and stored as the row's tag.
		 */
		class ViewHolder {
	        ImageView songLogo;
	        TextView songName;
	        TextView singerName;

	        public ViewHolder(View view) {
	            songLogo = (ImageView) view.findViewById(R.id.song_logo);
	            songName = (TextView) view.findViewById(R.id.text_songName);
	            singerName = (TextView) view.findViewById(R.id.text_singerName);
	        }
	    }
		
	}
	
	private void showDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getActivity().getString(R.string.sort_type));
        builder.setItems(sortTypeArray,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        CustomDialog dialog = builder.create();
        dialog.show();
	}
}
