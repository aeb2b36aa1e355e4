/*
 * Binds a list of songs to list rows without ranks, reusing recycled views through a ViewHolder
 * kept in each view's tag. Each row shows the song and singer names and a logo loaded
 * asynchronously from a URL built from the singer id. Its "more" area opens the shared song menu
 * dialog for that row's song. Logos are loaded with memory and disk caching, with a fallback
 * drawable for an empty URL or a failed load.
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

public class UserFavoriteSongAdapter extends BaseAdapter {

	/**
	 * Created once in the constructor and reused for every inflation.
	 */
	private LayoutInflater inflater;
	private Context mContext;
	private ArrayList<Song> mMusicList;
	private SongMenuDialog mSongMenuDialog;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_song_and_ad_logo).showImageOnFail(R.drawable.default_song_and_ad_logo)
			.cacheInMemory(true).cacheOnDisc(true).displayer(new SimpleBitmapDisplayer()).build();
	
	public UserFavoriteSongAdapter(Context context, ArrayList<Song> musicList, SongMenuDialog songMenuDialog) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		mMusicList = musicList;
		mSongMenuDialog = songMenuDialog;
	}

	@Override
	public int getCount() {
		return mMusicList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMusicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Child lookups and the locale font are applied only on inflation; recycled rows keep
		// them.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recommend_song_list_item,
					null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
			TypefaceUtils.applyFontByLocale(mContext, convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows for out-of-range positions or null entries are left untouched, so a recycled view
		// keeps its old text, logo and click listener.
		if (mMusicList.size() > position) {
			if (mMusicList.get(position) != null) {
				holder.songName.setText(mMusicList.get(position).getsName());
				holder.singerName.setText(mMusicList.get(position)
						.getSingerName());
				TaskController controller = TaskController.getInstance();
				Song song = mMusicList.get(position);
				// As in the ranked list, the logo is keyed by the singer id, with 2 passed as the
				// first argument.
				String url = controller.produceGetSongLogoUrl(2, song.getSingerId());
				imageLoader.displayImage(url, holder.songLogo, options,
						animateFirstListener);
				
				// A new listener per bind overrides the one from the row's earlier position;
				// getItem reads the list when the click happens.
				holder.layout_itemMore.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mSongMenuDialog.setSong(((Song)getItem(position)));
				    	mSongMenuDialog.showDialog();
						
					}});
				
			}
		}

		return convertView;
	}

	/**
	 * An inner (non-static) class, so each holder keeps a reference to the adapter.
	 */
	class ViewHolder {
		TextView songName;
		TextView singerName;
		ImageView songLogo;
		ImageView icon;
		RelativeLayout layout_itemMore;

		public ViewHolder(View view) {
			songName = (TextView) view.findViewById(R.id.text_songName);
			songLogo = (ImageView) view.findViewById(R.id.image_logo);
			icon = (ImageView) view.findViewById(R.id.image_list_item_more);
			singerName = (TextView) view.findViewById(R.id.text_singerName);
			layout_itemMore = (RelativeLayout) view.findViewById(R.id.list_item_more);
		}

	}
}
