/*
 * Fills a song list with locally stored songs, showing each song's name, artist and an artist logo
 * loaded by URL. Callers push items in with setData, which copies them into the adapter's own list
 * and redraws. refreshPlayingList sends that same list to the ServiceManager. setPlayState records
 * the playing index and state, then triggers a redraw. getData hands out the live internal list,
 * so changes made through it show only after notifyDataSetChanged.
 */
package com.talromex.kuqi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.database.FavoriteInfoDao;
import com.talromex.kuqi.database.LocalSongDao;
import com.talromex.kuqi.lrc.IQueryFinished;
import com.talromex.kuqi.media.ServiceManager;
import com.talromex.kuqi.ui.fragment.RecommendFragment;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地音乐列表适配器
 */
public class LocalSongListAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private Context mContext;

	private LocalSongDao mMusicDao;

	private FavoriteInfoDao mFavoriteDao;

	private ArrayList<LocalSong> mMusicList;

	/**
	 * -1 means no song is marked as playing.
	 */
	private int mCurPlayMusicIndex = -1;

	private int mPlayState; // 暂停或者播放

	private ServiceManager mServiceManager;

	private int mFrom;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/** 显示图像用的DisplayImageOptions对象 */
	private DisplayImageOptions options = RecommendFragment.getDisplayImageOptions();

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public LocalSongListAdapter(Context context, ServiceManager sm) {
		mServiceManager = sm;
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		mMusicList = new ArrayList<LocalSong>();
		mFavoriteDao = new FavoriteInfoDao(mContext);
		mMusicDao = new LocalSongDao(context);
	}

	public void setData(List<LocalSong> list, int from) {
		setData(list);
		// The source tag is stored after the data is copied and the redraw is requested.
		mFrom = from;
	}

	/**
	 * Copies the given items into the adapter's own list. A null or empty list clears the data.
	 */
	public void setData(List<LocalSong> list) {
		mMusicList.clear();
		if (list != null && list.size() > 0) {
			mMusicList.addAll(list);
		}
		notifyDataSetChanged();

		// Logs every id and name after the list is replaced.
		for (int i = 0; i < mMusicList.size(); i++) {
			LogUtils.d("<<<<" + mMusicList.get(i)._id + "  " + mMusicList.get(i).musicName);
		}
	}

	/**
	 * 返回音乐数量
	 */
	public int getSongNum() {
		return mMusicList.size();
	}

	public void refreshPlayingList() {
		// An empty list is never pushed to the player service.
		if (mMusicList.size() > 0) {
			mServiceManager.refreshMusicList(mMusicList);
		}
	}

	public ArrayList<LocalSong> getData() {
		return mMusicList;
	}

	public void setQueryFinished(IQueryFinished finish) {
	}

	/**
	 * Both values are kept and the list is redrawn so rows can reflect the new state.
	 */
	public void setPlayState(int playState, int playIndex) {
		mPlayState = playState;
		mCurPlayMusicIndex = playIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMusicList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ViewHolder in its tag, so view lookups run only once
		// per inflated row.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recommend_song_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
			TypefaceUtils.applyFontByLocale(mContext, convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Positions past the end and null entries leave the row's old content as it is.
		if (mMusicList.size() > position && mMusicList.get(position) != null) {
			LocalSong song = mMusicList.get(position);
			holder.songName.setText(song.musicName);
			holder.singerName.setText(song.artist);

			TaskController controller = TaskController.getInstance();
			// The logo URL is built by the controller from the artist key, with 2 as the first
			// argument.
			imageLoader.displayImage(
					controller.produceGetSongLogoUrl(2, song.artistKey),
					holder.songLogo, options, animateFirstListener);
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so getView can skip repeated findViewById calls.
	 */
	class ViewHolder {
		TextView songName;
		TextView singerName;
		ImageView songLogo;
		ImageView icon;

		public ViewHolder(View view) {
			songName = (TextView) view.findViewById(R.id.text_songName);
			songLogo = (ImageView) view.findViewById(R.id.image_logo);
			icon = (ImageView) view.findViewById(R.id.image_list_item_more);
			singerName = (TextView) view.findViewById(R.id.text_singerName);
		}
	}
}
