/*
 * Binds a ranked song list to list rows, reusing recycled row views through a ViewHolder kept in
 * each view's tag. Each row shows the 1-based rank, the song and singer names, and a logo loaded
 * asynchronously from a URL built from the singer id. Its "more" area opens the shared song menu
 * dialog for that row's song. The shared ImageLoader singleton loads logos with memory and disk
 * caching, showing a fallback drawable when the URL is empty or loading fails.
 */
package com.talromex.kuqi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class TopSongListAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<Song> songs;
	private int textColorNormal;
	private int textColorHighlight;
	private SongMenuDialog mSongMenuDialog;
	/**
	 * Positions below this count (0, 1 and 2, shown as ranks 1 to 3) get the highlight text
	 * colour.
	 */
	private static final int TOP_SONG_HIGHLIGHT_COUNT = 3;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Shared by every row: shows the default logo for an empty URL or a failed load, and caches in
	 * memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_song_and_ad_logo).showImageOnFail(R.drawable.default_song_and_ad_logo)
			.cacheInMemory(true).cacheOnDisc(true).displayer(new SimpleBitmapDisplayer()).build();
	
	/**
	 * Both colours are resolved once here, so getView does no resource lookups per row; the list
	 * is held by reference, not copied.
	 */
	public TopSongListAdapter(Context context, SongMenuDialog songMenuDialog , ArrayList<Song> songs){
		this.context = context;
		this.songs = songs;
		Resources r = context.getResources();
		this.textColorNormal = r.getColor(R.color.text_normal);
		this.textColorHighlight = r.getColor(R.color.text_highlight);
		mSongMenuDialog = songMenuDialog;
	}
	
	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it doesn't follow a song if the list is reordered.
		return position;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh inflation looks up child views and applies the locale font; recycled rows
		// already carry both through their tag and earlier styling.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.top_song_list_item_view, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
			TypefaceUtils.applyFontByLocale(context, convertView);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// An out-of-range position leaves the row showing whatever a recycled view last held.
		if(position < songs.size()){
			Song song = songs.get(position);
			// Both branches are needed because a recycled row keeps its previous colour; for
			// example, position 2 shows "3" highlighted and position 3 shows "4" in the normal
			// colour.
			if(position < TOP_SONG_HIGHLIGHT_COUNT){
				holder.text_position.setTextColor(this.textColorHighlight);
			}else{
				holder.text_position.setTextColor(this.textColorNormal);
			}
			
			holder.text_position.setText(String.valueOf(position + 1));
			holder.text_songName.setText(song.getsName());
			holder.text_singerName.setText(song.getSingerName());
			// The logo is chosen by the singer's id, not the song's, with 2 passed as the first
			// argument to the controller.
			String url = TaskController.getInstance().produceGetSongLogoUrl(2 , song.getSingerId());
			imageLoader.displayImage(url, holder.image_logo, options, animateFirstListener);
			
			// Each bind replaces the listener left by the row's previous position, and the click
			// reads the list again through getItem at click time.
			holder.layout_itemMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSongMenuDialog.setSong(((Song)getItem(position)));
					mSongMenuDialog.showDialog();					
				}
			});
			
		}
		return convertView;
	}
	
	/**
	 * Caches the row's child views so that findViewById runs only once per inflated row.
	 */
	private static class ViewHolder{
		private ImageView image_logo;
		private TextView text_position;
		private TextView text_songName;
		private TextView text_singerName;
		private RelativeLayout layout_itemMore;
		
		public ViewHolder(View convertView) {
			this.image_logo = (ImageView)convertView.findViewById(R.id.image_logo);
			this.text_position = (TextView)convertView.findViewById(R.id.text_position);
			this.text_songName = (TextView)convertView.findViewById(R.id.text_songName);
			this.text_singerName = (TextView)convertView.findViewById(R.id.text_singerName);
			this.layout_itemMore = (RelativeLayout) convertView.findViewById(R.id.list_item_more);
		}
	}

}
