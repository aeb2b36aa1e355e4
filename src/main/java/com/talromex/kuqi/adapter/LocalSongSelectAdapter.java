/*
 * Fills a pick list of local songs in which each row shows the song name, artist, an artist logo
 * loaded by URL, and a checkbox. The checkbox is ticked when the song's songId is in
 * selectedSongIds. The adapter only reads the song and selection lists, which it holds by
 * reference. To change what is ticked, the caller edits selectedSongIds and calls
 * notifyDataSetChanged.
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
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class LocalSongSelectAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<LocalSong> songs;
	private ArrayList<String> selectedSongIds;
	/**
	 * The process-wide loader shared by every adapter, so logos go through its common memory and
	 * disk cache.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Shows the default logo when a URL is empty or loading fails, and caches decoded images in
	 * memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_song_and_ad_logo)
			.showImageOnFail(R.drawable.default_song_and_ad_logo).cacheInMemory(true)
			.cacheOnDisc(true).displayer(new SimpleBitmapDisplayer()).build();

	/**
	 * No copies are made: both lists stay shared with the caller.
	 */
	public LocalSongSelectAdapter(Context context, ArrayList<LocalSong> songs, ArrayList<String> selectedSongIds) {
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
		// Returns the LocalSong itself, so click handlers can read songId to toggle selection.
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
			// The font is applied only to freshly inflated rows; recycled rows already have it.
			TypefaceUtils.applyFontByLocale(context, convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is rebound on each call because a recycled row still shows the previous
		// song.
		LocalSong song = songs.get(position);
		holder.text_songName.setText(song.musicName);
		holder.text_singerName.setText(song.artist);
		TaskController controller = TaskController.getInstance();
		imageLoader.displayImage(
				controller.produceGetSongLogoUrl(2, song.artistKey),
				holder.image_logo, options, animateFirstListener);

		// The check state is set on every bind, so a recycled row never keeps a tick from an
		// earlier song; ArrayList.contains compares ids with equals.
		holder.check.setChecked(selectedSongIds.contains(song.songId));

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
			// A focusable CheckBox inside a list row would take focus and stop the row from
			// receiving item clicks, so ticking is driven by the list's item click.
			check.setFocusable(false);
		}

	}
}
