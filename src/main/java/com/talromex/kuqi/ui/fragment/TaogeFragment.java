/*
 * Shows four music pages in a ViewPager under a row of tab layouts, with an ImageView cursor that
 * slides under the selected tab and tab text that switches to the highlight color.
 * onActivityCreated builds the views, then the cursor geometry, then the pager. Tab clicks call
 * setCurrentItem, and the page-change listener moves the cursor, recolors the text and registers
 * this fragment as the home activity's back listener. onBack returns the pager to page 3 before
 * letting the activity handle back, and activity results are forwarded to each page fragment.
 */
package com.talromex.kuqi.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.ui.activity.BasicTabHomeActivity;
import com.talromex.xj.koznak.R;

public class TaogeFragment extends BaseFragment implements
		View.OnClickListener,BasicTabHomeActivity.OnBackListener {

	/**
	 * The four page fragments are created once with this fragment and handed out by
	 * ViewPagerAdapter.getItem, so these same instances also receive forwarded activity results.
	 */
	private RecommendFragment mRecommendFragment = new RecommendFragment();
	private NewSortFragment mNewSortFragment = new NewSortFragment();
	private SortFragment mSortFragment = new SortFragment();
	private SingerTypeFragment mSingerTypeFragment =SingerTypeFragment.create();
	private ViewPagerAdapter mViewPagerAdapter;

	private LinearLayout recommend, topSong, sort, singer, mv;
	private ViewPager mPager;

	private ImageView cursor;
	private TextView text_recommand, text_topSong, text_type, text_singer,
			text_mv;

	private int textColorNormal;
	private int textColorHighlight;
	/**
	 * Number of pager pages and tab slots; both the cursor view width and its step size are
	 * derived as screenW / TAB_INDEX_COUNT.
	 */
	private static final int TAB_INDEX_COUNT = 4;

	/**
	 * currIndex is the page the cursor was last animated to; setCursorAnimation starts each slide
	 * from there and then updates it.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度
	private int offset = 0;// 动画图片偏移量
	private View mRootView;

	private View inflateAndSetupView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState, int layoutResId) {
		mRootView = inflater.inflate(layoutResId,container,false);
		return mRootView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflateAndSetupView(inflater, container, savedInstanceState,
				R.layout.taoge_fragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		existFlag = true;
		// The order matters: initView finds cursor and mPager, initImageView then computes offset
		// and bmpW, and the first setCursorAnimation call inside initViewPager needs all of them.
		initView();
		initImageView();
		initViewPager();
	}
	private boolean existFlag = true;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 转发
		int count = mViewPagerAdapter.getCount();
		// Forwards the result to every page fragment held by the adapter; mViewPagerAdapter exists
		// only after onActivityCreated has run initViewPager.
		for (int i = 0; i < count; i++) {
			Fragment f = mViewPagerAdapter.getItem(i);

			if(f!=null){
				f.onActivityResult(requestCode, resultCode, data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/** 初始化控件 */
	private void initView() {
		recommend = (LinearLayout) findViewById(R.id.recommend);
		topSong = (LinearLayout) findViewById(R.id.topSong);
		sort = (LinearLayout) findViewById(R.id.sort);
		singer = (LinearLayout) findViewById(R.id.singer);
		mv = (LinearLayout) findViewById(R.id.mv);

		recommend.setOnClickListener(this);
		topSong.setOnClickListener(this);
		sort.setOnClickListener(this);
		singer.setOnClickListener(this);
		mv.setOnClickListener(this);

		mPager = (ViewPager) findViewById(R.id.vPager);

		cursor = (ImageView) findViewById(R.id.cursor);
		text_recommand = (TextView) findViewById(R.id.text_recommand);
		text_topSong = (TextView) findViewById(R.id.text_topSong);
		text_type = (TextView) findViewById(R.id.text_type);
		text_singer = (TextView) findViewById(R.id.text_singer);
		text_mv = (TextView) findViewById(R.id.text_mv);

		// Colors are read once here and reused by setTabTextColor on each page change.
		Resources resources = getActivity().getResources();
		textColorNormal = resources.getColor(R.color.text_normal);
		textColorHighlight = resources.getColor(R.color.text_highlight);
	}
	@Override
	public void onStart() {
		// Registers for back presses each time the fragment starts; onBack unregisters it again.
		KuQiApp.getInstance().mBasicTabHomeActivity.registerBackListener(this);
		super.onStart();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		existFlag = false;
	}
	/**
	 * 根据id返回相应的控件对象
	 */
	private View findViewById(int id) {
		return mRootView.findViewById(id);
	}

	/** 初始化Viewpager页面切换的效果 */
	private void initViewPager() {
		mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mViewPagerAdapter);
		// A limit of 4 with only 4 pages keeps every page fragment alive while switching tabs.
		mPager.setOffscreenPageLimit(TAB_INDEX_COUNT);
		// Opens on page 3, the recommend page, and slides the cursor from slot 0 to slot 3 to
		// match. setTabTextColor is not called here, so the tab text keeps its layout colors until
		// the first page change.
		mPager.setCurrentItem(3);
		setCursorAnimation(3);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					break;
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Re-registers on every page change, which restores the listener after onBack has
				// removed it and moved to page 3.
				KuQiApp.getInstance().mBasicTabHomeActivity.registerBackListener(TaogeFragment.this);
				setCursorAnimation(position);
				setTabTextColor(position);
			}
		});
	}

	/** 初始化动画 */
	private void initImageView() {
		// Decodes the tab_sel bitmap only to read its pixel width.
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.tab_sel).getWidth();// 获取图片宽度

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度

		// Centers the cursor image in one tab slot. Example: screenW 1080 and bmpW 200 give a slot
		// of 1080 / 4 = 270 and offset (270 - 200) / 2 = 35.
		offset = (screenW / TAB_INDEX_COUNT - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);

		ViewGroup.LayoutParams params = cursor.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Sizes the cursor view to one slot; the matrix below shifts the image offset pixels
		// inside it.
		params.width = screenW / TAB_INDEX_COUNT;
		cursor.setLayoutParams(params);

		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * 移动动画
	 */
	public void setCursorAnimation(int position) {
		// one is the distance between slots, 2 * offset + bmpW, equal to screenW / 4 up to integer
		// rounding; with the numbers above it is 70 + 200 = 270, so moving from page 0 to page 3
		// slides from 0 to 810.
		int one = offset * 2 + bmpW;

		Animation animation = new TranslateAnimation(currIndex * one, position
				* one, 0, 0);
		currIndex = position;

		// The animation does not move the view itself, so fill-after keeps the cursor drawn at its
		// end point; the next slide starts from currIndex * one, which is that same spot.
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursor.startAnimation(animation);
	}

	/** 设置Tab文字颜色 */
	private void setTabTextColor(int selectedPosition) {
		// Tabs map to pages in reverse: page 0 highlights the singer text and page 3 the recommend
		// text, matching the order in getItem.
		switch (selectedPosition) {
		case 0:
			text_recommand.setTextColor(textColorNormal);
			text_topSong.setTextColor(textColorNormal);
			text_type.setTextColor(textColorNormal);
			text_singer.setTextColor(textColorHighlight);
			break;
		case 1:
			text_recommand.setTextColor(textColorNormal);
			text_topSong.setTextColor(textColorNormal);
			text_type.setTextColor(textColorHighlight);
			text_singer.setTextColor(textColorNormal);
			break;
		case 2:
			text_recommand.setTextColor(textColorNormal);
			text_topSong.setTextColor(textColorHighlight);
			text_type.setTextColor(textColorNormal);
			text_singer.setTextColor(textColorNormal);
			break;
		case 3:
			text_recommand.setTextColor(textColorHighlight);
			text_topSong.setTextColor(textColorNormal);
			text_type.setTextColor(textColorNormal);
			text_singer.setTextColor(textColorNormal);
			break;
		}
	}

	/** 内部类---适配器 --ViewPager */
	public class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment ret = null;
			// Pages run in reverse of the fields' order: position 0 is the singer tab and 3 is
			// the recommend tab. setTabTextColor, onClick, getPageTitle and onBack all assume this
			// order. Positions outside 0 to 3 throw.
			switch (position) {
				case 0:
					ret = mSingerTypeFragment;
					break;
				case 1:
					ret = mSortFragment;
					break;
				case 2:
					ret = mNewSortFragment;
					break;
				case 3:
					ret = mRecommendFragment;
					break;
				default:
					throw new IllegalStateException("No fragment at position " + position);
			}

			return ret;
		}

		@Override
		public int getCount() {
			return TAB_INDEX_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Returns null for any position outside 0 to 3.
			String tabLabel = null;
			switch (position) {
			case 0:
				tabLabel = getString(R.string.singer);
				break;
			case 1:
				tabLabel = getString(R.string.sort);
				break;
			case 2:
				tabLabel = getString(R.string.rank);
				break;
			case 3:
				tabLabel = getString(R.string.recommend);
				break;
			}
			return tabLabel;
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab layout only switches the page; the pager's listener then moves the cursor and
		// recolors the text.
		switch (v.getId()) {
		case R.id.singer:
			mPager.setCurrentItem(0);
			break;
		case R.id.sort:
			mPager.setCurrentItem(1);
			break;
		case R.id.topSong:
			mPager.setCurrentItem(2);
			break;
		case R.id.recommend:
			mPager.setCurrentItem(3);
			break;
		}
	}

	@Override
	public void onBack() {
		// Unregisters first. If the pager is not on page 3, switching to it fires onPageSelected,
		// which registers this fragment again, so the next back press comes here once more. On
		// page 3 the press goes to the activity's onBackPressed with this listener already
		// removed.
		KuQiApp.getInstance().mBasicTabHomeActivity.unRegisterBackListener(this);
		if(mPager.getCurrentItem() != 3) {
			mPager.setCurrentItem(3);
		} else {
			KuQiApp.getInstance().mBasicTabHomeActivity.onBackPressed();
		}

	}
}
