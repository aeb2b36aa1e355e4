/*
 * Fills a pick list of online songs in which each row shows the song name, singer, a singer logo
 * loaded by URL, and a checkbox. The checkbox is ticked when the song's getsId() value is in
 * selectedSongIds. Both lists are shared with the caller and only read here. Selection changes
 * appear after the caller edits selectedSongIds and calls notifyDataSetChanged.
 */
package com.talromex.kuqi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class SongSelectAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<Song> songs;
	private ArrayList<String> selectedSongIds;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Falls back to the default logo for an empty URL or a failed load, and caches results in
	 * memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_song_and_ad_logo)
			.showImageOnFail(R.drawable.default_song_and_ad_logo).cacheInMemory(true)
			.cacheOnDisc(true).displayer(new SimpleBitmapDisplayer()).build();
	
	/**
	 * The adapter keeps the caller's lists as they are rather than copying them.
	 */
	public SongSelectAdapter(Context context, ArrayList<Song> songs, ArrayList<String> selectedSongIds) {
		this.context = context;
		this.songs = songs;
		this.selectedSongIds = selectedSongIds;
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Song, so a click handler can read its id and toggle it in the selection
		// list.
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.song_select_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
			// The font is applied once per inflated row; reused rows keep it.
			TypefaceUtils.applyFontByLocale(context, convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Index past the list end throws here, so position must stay below getCount().
		Song song = songs.get(position);
		holder.text_songName.setText(song.getsName());
		holder.text_singerName.setText(song.getSingerName());
		TaskController controller = TaskController.getInstance();
		imageLoader.displayImage(controller.produceGetSongLogoUrl(2, song.getSingerId()),
				holder.image_logo, options, animateFirstListener);
		
		// Set on every bind so a recycled row does not carry a tick over from another song; ids
		// are compared by String equals.
		holder.check.setChecked(selectedSongIds.contains(song.getsId()));
		
		return convertView;
	}

	private static class ViewHolder {

		private ImageView image_logo;
		private TextView text_songName;
		private TextView text_singerName;
		private CheckBox check;

		public ViewHolder(View convertView) {
			image_logo = (ImageView) convertView.findViewById(R.id.image_logo);
			text_songName = (TextView) convertView.findViewById(R.id.text_songName);
			text_singerName = (TextView) convertView.findViewById(R.id.text_singerName);
			check = (CheckBox) convertView.findViewById(R.id.check);
			// Keeps the CheckBox from taking focus, which would otherwise swallow the row's item
			// clicks.
			check.setFocusable(false);
		}

	}
}
