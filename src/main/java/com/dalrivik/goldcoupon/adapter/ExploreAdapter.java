/*
 * Backs the explore list: each food row shows its name, shop, distance, want count and want
 * button, plus a square photo. A null item at a page-sized position becomes a loading row, and
 * drawing it asks the host activity to fetch the next page. The constructor works out the photo's
 * side length once from the screen metrics, and every row uses that value. The inherited image
 * loader switches the photo between fit-center while a load runs and fit-xy once it completes.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.LevelListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.ExploreActivityNew;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.ShopNew;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.ExploreAdapterUtil;
import com.dalrivik.goldcoupon.utils.LoginUtils;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

public class ExploreAdapter extends DalrivikAdapter<FoodNew> {
	private ExploreActivityNew exploreActivityNew;
	/**
	 * Side length in pixels of every row photo: screen width minus a dimension offset. For
	 * example, a 1080 px screen with a 40 px offset gives 1040.
	 */
	private int photoWidth;

	public ExploreAdapter(ArrayList<FoodNew> data, Activity activity) {
		super(data, activity);
		// The cast means this adapter only works inside ExploreActivityNew; any other activity
		// throws ClassCastException here.
		exploreActivityNew = (ExploreActivityNew) activity;

		// The screen metrics are filled from this activity on first use, so the density and width
		// reads below have values.
		if (!ScreenMetrics.inited) {
			ScreenMetrics.setMetrics(activity);
		}
		int offsetWd = activity.getResources().getDimensionPixelOffset(
				R.dimen.gallery_minus_width);

		// At density 1.0 or below, the low-density offset replaces the default one.
		if (ScreenMetrics.getDensity() <= 1.0) {
			offsetWd = activity.getResources().getDimensionPixelOffset(
					R.dimen.gallery_minus_width_for_ldpi);
		}
		photoWidth = ScreenMetrics.getScreenWidthPX() - offsetWd;
		AzkHelper.showLog("photoWidth: " + photoWidth);
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks the next-page row: a null item at a position that is a multiple of
		// PER_PAGE. Every other row is type 0.
		int type = 0;
		FoodNew food = getItem(position);
		if (food == null && position % Constants.PER_PAGE == 0) {
			type = 1;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Two types match the 0 and 1 returned by getItemViewType, so a recycled view is only
		// handed back to rows of its own type.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int itemViewType = getItemViewType(position);
		if (itemViewType == 1) {
			AzkHelper.showLog("getView loading view, position: " + position);
		}
		if (itemViewType == 1) {
			// The loading row ignores convertView and is inflated fresh. Every call that draws it
			// starts another next-page request on the activity.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_next, null);
			exploreActivityNew.doPageFoodTask();
		} else {
			ViewHolder viewHolder;
			// A new item view stores its holder as its tag; a recycled type-0 view reads that
			// holder back instead of looking up its children again.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_item_new, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.init(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (viewHolder != null) {
				FoodNew food = getItem(position);
				viewHolder.render(food, position);
			}
		}

		return convertView;
	}

	class ViewHolder {

		TextView foodNameTextView;
		TextView shopNameTextView;
		TextView distanceTextView;
		ImageView postPhotoImg;
		View wrapperView;
		View wantButton;
		TextView wantNumText;

		void init(View convertView) {
			foodNameTextView = (TextView) convertView.findViewById(R.id.food_name);
			shopNameTextView = (TextView) convertView.findViewById(R.id.food_shop);
			distanceTextView = (TextView) convertView.findViewById(R.id.food_distance);
			postPhotoImg = (ImageView) convertView.findViewById(R.id.image);
			wrapperView = convertView.findViewById(R.id.wrapper);
			wantButton = convertView.findViewById(R.id.want_indicator);
			wantNumText = (TextView) convertView.findViewById(R.id.want_num);
			convertView.setTag(this);
		}

		void render(FoodNew food, int position) {
			// A null item is only logged, and the row's views are left as they are.
			if (food == null) {
				AzkHelper.showErrorLog("render food null");
			} else {
				if (!TextUtils.isEmpty(food.getName())) {
					foodNameTextView.setText(food.getName());
				} else {
					foodNameTextView.setText("");
				}
				ShopNew shop = food.getShop();
				if (shop != null) {
					shopNameTextView.setText(String.valueOf(shop.getName()));
				} else {
					shopNameTextView.setText("");
				}

				if (!TextUtils.isEmpty(food.getDistance())) {
					distanceTextView.setText(food.getDistance());
				} else {
					distanceTextView.setText("");
				}

				wantNumText.setText(String.valueOf(food.getWantCount()));
				// The want indicator's level is set only for a logged-in user: 1 when wanted, 0
				// when not. Otherwise it keeps its current level.
				if (LoginUtils.isLogin(getActivity()) ) {
					LevelListDrawable wantLevelListDrawable = (LevelListDrawable) wantButton.getBackground();
					boolean wanted = food.isWanted();
					if (wanted) {
						wantLevelListDrawable.setLevel(1);
					} else {
						wantLevelListDrawable.setLevel(0);
					}
				}
				// The click listener is replaced on each bind, so a recycled row acts on its
				// current food and count text.
				wantButton.setOnClickListener(ExploreAdapterUtil.wantHandler(getActivity(), food, wantNumText));

				// loadimage
				if (!TextUtils.isEmpty(food.getImageUrl())) {

					// The photo is forced square at photoWidth before the load starts, so the
					// fit-center placeholder and the fit-xy result fill the same box.
					ViewGroup.LayoutParams layoutParams = postPhotoImg.getLayoutParams();
					layoutParams.width = photoWidth;
					layoutParams.height = photoWidth;
					postPhotoImg.setLayoutParams(layoutParams);

					ExploreAdapter.this.imageLoader.displayImage(food.getImageUrl(),
							postPhotoImg, new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {
									// here we set the image view to fit center
									// so that
									// the default image will be shown at the
									// center
									ImageView imageView = (ImageView) view;
									imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									// here we set the image view to fit xy so
									// that
									// the real image will be shown at this
									// scale.
									ImageView imageView = (ImageView) view;
									imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {

								}

							});
					// The wrapper is four paddings wider than the photo; with photoWidth 1040 and
					// an 8 px padding, it is 1072.
					ViewGroup.LayoutParams wrapperLayoutParams = wrapperView.getLayoutParams();
					int padding = getActivity().getResources().getDimensionPixelOffset(R.dimen.gallery_padding) * 4;
					wrapperLayoutParams.width = photoWidth + padding;

				} else {
					// A recycled row drops the earlier food's photo and any load still running for it.
					ExploreAdapter.this.imageLoader.cancelDisplayTask(postPhotoImg);
					postPhotoImg.setImageDrawable(null);
				}
			}
		}
	}

}
