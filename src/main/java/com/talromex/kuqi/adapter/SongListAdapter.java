/*
 * Fills a list of online songs, showing each song's name, singer and a singer logo loaded by URL.
 * Each row's "more" area opens one shared SongMenuDialog. Before the dialog is shown, it is handed
 * the song for that row. The songs list is held by reference and read only, so the caller updates
 * it and calls notifyDataSetChanged.
 */
package com.talromex.kuqi.adapter;

import android.content.Context;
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

public class SongListAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<Song> songs;
	/**
	 * One dialog instance serves every row; setSong must run before showDialog so the menu acts on
	 * the tapped song.
	 */
	private SongMenuDialog mSongMenuDialog;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/** 显示图像用的DisplayImageOptions对象 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_song_and_ad_logo)
			.showImageOnFail(R.drawable.default_song_and_ad_logo).cacheInMemory(true).cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer()).build();

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public SongListAdapter(Context context, ArrayList<Song> songs, SongMenuDialog songMenuDialog) {
		this.context = context;
		this.songs = songs;
		this.mSongMenuDialog = songMenuDialog;
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Song object, which the "more" click handler reads back by position.
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.recommend_song_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
			TypefaceUtils.applyFontByLocale(context, convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position at or beyond the list size leaves the recycled row unchanged.
		if (position < songs.size()) {
			Song song = songs.get(position);
			holder.text_songName.setText(song.getsName());
			holder.text_singerName.setText(song.getSingerName());

			// set song logo
			holder.image_logo.setImageResource(R.drawable.default_song_and_ad_logo);
			TaskController controller = TaskController.getInstance();
			// The controller builds the logo URL from the singer id, with 2 as the first argument.
			imageLoader.displayImage(controller.produceGetSongLogoUrl(2,
					song.getSingerId()), holder.image_logo, options, animateFirstListener);

			// A new listener replaces the old one on each bind, so a recycled row always refers to
			// the position it now shows.
			holder.layout_itemMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSongMenuDialog.setSong((Song) getItem(position));
					mSongMenuDialog.showDialog();
				}
			});
		}

		return convertView;
	}

	private static class ViewHolder {

		private ImageView image_logo;
		private TextView text_songName;
		private TextView text_singerName;
		private RelativeLayout layout_itemMore;

		public ViewHolder(View convertView) {
			image_logo = (ImageView) convertView.findViewById(R.id.image_logo);
			text_songName = (TextView) convertView.findViewById(R.id.text_songName);
			text_singerName = (TextView) convertView.findViewById(R.id.text_singerName);
			layout_itemMore = (RelativeLayout) convertView.findViewById(R.id.list_item_more);
		}

	}
}
