/*
 * Drives an endlessly swiping advert banner. The pager is told there are Integer.MAX_VALUE pages,
 * and instantiateItem folds each position back into the real range with modulo. When the advert
 * list is empty, local placeholder images are shown and cannot be clicked. Otherwise each page
 * loads its advert logo through the shared ImageLoader, and a click opens a dialog that can either
 * open the advert link or share it. The adverts list is held by reference, so the caller changes
 * it and then calls notifyDataSetChanged.
 */
package com.talromex.kuqi.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Advert;
import com.talromex.kuqi.share.ShareUtils;
import com.talromex.kuqi.ui.fragment.RecommendFragment;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.AnimateFirstDisplayListener;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.ToastUtils;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class AdvertsPagerAdapter extends PagerAdapter {

	/**
	 * Placeholder pages used when there are no adverts: four entries that show two drawables twice
	 * each.
	 */
	final int[] IMAGE_RESOURCES = new int[] { R.drawable.ad1, R.drawable.ad2, R.drawable.ad1, R.drawable.ad2 };

	private Activity context;

	private ArrayList<Advert> adverts;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/** 显示图像用的DisplayImageOptions对象 */
	private DisplayImageOptions options = RecommendFragment.getDisplayImageOptions();

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public AdvertsPagerAdapter(Activity context, ArrayList<Advert> adverts) {
		this.context = context;
		this.adverts = adverts;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so a plain identity check is
		// enough.
		return view == object;
	}

	@Override
	public int getCount() {
		// A huge count lets the user keep swiping in one direction; positions never reach this
		// value in practice and are reduced by getRealCount() instead.
		return Integer.MAX_VALUE;
	}

	public int getRealCount() {
		// Number of distinct pages that positions are folded onto: the advert count, or the four
		// placeholders when the list is empty.
		return adverts.size() == 0 ? IMAGE_RESOURCES.length : adverts.size();
	}

	public int getDotCount() {
		// Number of indicator dots: one per advert, or 4 / 2 = 2 for the placeholders, since they
		// repeat two images.
		return adverts.size() == 0 ? IMAGE_RESOURCES.length / 2 : adverts.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// For example, with 3 adverts position 7 maps to 7 % 3 = 1; with no adverts position 6
		// maps to 6 % 4 = 2.
		int virtualPosition = position % getRealCount();

		// Inflate pager item view
		View view = LayoutInflater.from(context).inflate(R.layout.pager_item, null);
		TypefaceUtils.applyFontByLocale(context, view);
		// A view inflated with a null root has no parent yet, so it is attached to the container
		// here.
		if (view.getParent() == null) {
			container.addView(view);
		}

		// Get image view from pager item view
		ImageView img = (ImageView) view.findViewById(R.id.image);

		// Figure out image resource or url
		if (adverts.size() == 0) {
			// Set image placeholder
			img.setImageResource(IMAGE_RESOURCES[virtualPosition]);
			// Placeholder pages react to nothing when clicked.
			img.setOnClickListener(null);
		} else {
			final Advert advert = adverts.get(virtualPosition);

			String url = TaskController.getInstance().produceGetSongLogoUrl(7, advert.getAdId());
			// The default logo stays visible until the loader finishes or fails.
			img.setImageResource(R.drawable.default_song_and_ad_logo);
			imageLoader.displayImage(url, img, options, animateFirstListener);

			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						CustomDialog.Builder builder = new CustomDialog.Builder(context);
						builder.setTitle(R.string.share);
						// Item 0 opens the advert link in a viewer activity, and item 1 shares the
						// link with the app name as title; any other index does nothing.
						builder.setItems(R.array.ad_items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									switch (which) {
									case 0:
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(advert.getLinkUrl()));
										context.startActivity(i);
										break;
									case 1:
										ShareUtils.selectPlatformThenShareAd(context,
												context.getString(R.string.app_name), advert.getLinkUrl());
										break;
									default:
										break;
									}
								} catch (Exception e) {
									// A failure, for example when no app can handle the link, is
									// logged and shown as a toast instead of escaping the click
									// handler.
									LogUtils.w("", e);
									ToastUtils.show(context, R.string.process_failed, Toast.LENGTH_LONG);
								}
							}
						});
						CustomDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					} catch (Exception e) {
						LogUtils.w("", e);
						ToastUtils.show(context, R.string.process_failed, Toast.LENGTH_LONG);
					}
				}
			});
		}

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// With fewer than four real pages, a fresh view for the same position is built and added
		// straight after the old one is removed.
		if (getRealCount() < 4) {
			instantiateItem(container, position);
		}
	}

	@Override
	public int getItemPosition(Object object) {
		// Makes the pager drop and rebuild every page on notifyDataSetChanged, so a replaced
		// advert list shows up at once.
		return POSITION_NONE;
	}

}
