/*
 * Shows StreamNew items as photo tiles, each with the actor's nickname. Tapping the photo opens
 * PhotoDetail for the story, and tapping the name opens the actor's HomePage. Each row's
 * ViewHolder caches the two views, and getView rebinds them on every call.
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
import com.dalrivik.goldcoupon.activities.HomePage;
import com.dalrivik.goldcoupon.activities.PhotoDetail;
import com.dalrivik.goldcoupon.model.StoryNew;
import com.dalrivik.goldcoupon.model.StreamNew;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;

import java.util.ArrayList;

public class FoodListAdapter extends DalrivikAdapter<StreamNew> {
	private int photoWidth;

	/**
	 * The id is just the position, so an item's id changes whenever items before it are added or
	 * removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public FoodListAdapter(ArrayList<StreamNew> data, Activity activity) {
		super(data, activity);
		if (!ScreenMetrics.inited) {
			ScreenMetrics.setMetrics(activity);
		}
		// The 15 dip value is cast to int before being multiplied, then the remainder is split
		// into two columns. For example, a 1080 px screen where 15 dip is 45 px gives (1080 - 180)
		// / 2 = 450.
		photoWidth = (ScreenMetrics.getScreenWidthPX() - (int)ScreenMetrics.getDipToPx(15,getActivity()) * 4)/ 2;
	}


	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_food_list, null);
				holder.postPhotoImg = (ImageView) convertView.findViewById(R.id.photo_small);
				holder.userNameTextView = (TextView)convertView.findViewById(R.id.username);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The photo height is reapplied on every bind, new or recycled, using the value fixed
			// in the constructor.
			LayoutParams p = holder.postPhotoImg.getLayoutParams();
			p.height = photoWidth;
			holder.postPhotoImg.setLayoutParams(p);


			final StreamNew stream = getItem(position);
			UserNew user = stream.getActor();
			StoryNew story = stream.getObject();

			imageLoader.displayImage(story.getImageUrl(), holder.postPhotoImg);
			holder.postPhotoImg.setOnClickListener(photoDetailListener(story.getId()));
			holder.postPhotoImg.setClickable(true);

			holder.userNameTextView.setOnClickListener(userListener(user.getId()));
			holder.userNameTextView.setText(""+user.getNickname());
		}catch (Exception e){
            AzkHelper.showErrorLog(e);
        }
		return convertView;
	}

	/**
	 * Builds a listener that opens HomePage for the given user id, using the adapter's activity.
	 */
	private OnClickListener userListener(final String id) {
		return new OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent(getActivity(), HomePage.class);
				i.putExtra("id", id);
				getActivity().startActivity(i);
			}
		};
	}


	/**
	 * Builds a listener that opens PhotoDetail with the story id under "story_id".
	 */
	private OnClickListener photoDetailListener(final String storyId) {
		return new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), PhotoDetail.class);
				i.putExtra("story_id", storyId);

				getActivity().startActivity(i);
			}
		};
	}


	private class ViewHolder {
		ImageView postPhotoImg;
		TextView userNameTextView;
	}
}
