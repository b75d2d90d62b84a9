/*
 * Shows Story items as tiles, each with a photo, its want count and its food name. The food is
 * parsed from the story's raw food data with FoodParser on every getView. Tapping either the photo
 * or the name opens FoodDetailActivity for that food.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.model.Food;
import com.dalrivik.goldcoupon.model.Story;
import com.dalrivik.goldcoupon.parser.FoodParser;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;

import java.util.ArrayList;

public class HotAdapter extends DalrivikAdapter<Story> {
	private int photoWidth;

	/**
	 * Uses the position as the id, so an item's id is not stable when the data changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public HotAdapter(ArrayList<Story> data, Activity activity) {
		super(data, activity);
		if (!ScreenMetrics.inited) {
			ScreenMetrics.setMetrics(activity);
		}
		// Uses the same two-column formula as the food list. For example, 1080 px minus 4 × 45 px,
		// halved, gives 450.
		photoWidth = (ScreenMetrics.getScreenWidthPX() - (int)ScreenMetrics.getDipToPx(15,getActivity()) * 4)/ 2;
	}


	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_hot, null);
				holder.postPhotoImg = (ImageView) convertView.findViewById(R.id.photo_small);
				holder.wantCountText = (TextView)convertView.findViewById(R.id.want_count);
				holder.foodNameTextView =(TextView)convertView.findViewById(R.id.food_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LayoutParams p = holder.postPhotoImg.getLayoutParams();
			p.height = photoWidth;
			holder.postPhotoImg.setLayoutParams(p);


			final Story story = getItem(position);


			imageLoader.displayImage(story.getImage_url(), holder.postPhotoImg);
			// A new FoodParser runs for each bound row. A parse failure or a null result lands in
			// the catch before any listener or text is set.
			final Food food = new FoodParser().parseObject(story.getFood());
			holder.postPhotoImg.setOnClickListener(foodDetailListener(food.getId()));
			holder.postPhotoImg.setClickable(true);

			holder.wantCountText.setText(""+story.getWantCount());
			holder.foodNameTextView.setOnClickListener(foodDetailListener(food.getId()));
			holder.foodNameTextView.setText(""+food.getName());
		}catch (Exception e){
            AzkHelper.showErrorLog(e);
		}
		return convertView;
	}

	/**
	 * Builds a listener that opens FoodDetailActivity with the food id under "food_id".
	 */
	private OnClickListener foodDetailListener(final String foodId) {
		return new OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent(getActivity(), FoodDetailActivity.class);
				i.putExtra("food_id", foodId);
				getActivity().startActivity(i);
			}
		};
	}


	private class ViewHolder {

		ImageView postPhotoImg;
		TextView wantCountText,foodNameTextView;
	}
}
