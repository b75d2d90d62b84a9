/*
 * Shows one food card: its position label, the number of users who want the food, and the food
 * story image in a square as wide as the screen. newInstance stores the position string and the
 * FoodPhoto in the arguments, onCreate reads them back and takes the shared image loader, and
 * onViewCreated fills the inflated item_food_card layout.
 */
package com.dalrivik.goldcoupon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.FoodPhoto;
import com.dalrivik.goldcoupon.model.FoodStoryPhoto;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.FollowingAdapterUtil;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FoodShopFragment extends BaseFragment {
	private FoodPhoto foodPhoto;
	private String pos;
	private ImageLoader imageLoader;

	/**
	 * The values travel in the arguments Bundle, which the framework restores when it re-creates
	 * the fragment.
	 */
	public static FoodShopFragment newInstance(String pos, FoodPhoto foodPhoto) {
		FoodShopFragment foodShopFragment = new FoodShopFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("food_photo", foodPhoto);
		bundle.putString("pos", pos);
		foodShopFragment.setArguments(bundle);
		return foodShopFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AzkHelper.showLog("FoodShopFragment onCreate");
		Bundle argsBundle = getArguments();
		if (argsBundle != null) {
			foodPhoto = (FoodPhoto) argsBundle.getSerializable("food_photo");
			pos = argsBundle.getString("pos");
		}
		imageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(R.layout.item_food_card, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AzkHelper.showLog("FoodShopFragment onViewCreated");
		// Binding errors, such as a null foodPhoto when no arguments were set, are logged and
		// leave the card partly filled.
		try {
			TextView posTextView = (TextView) view.findViewById(R.id.pos);
			// Concatenating with "" turns a null pos into the text "null".
			posTextView.setText("" + pos);

			TextView wantTextView = (TextView) view
					.findViewById(R.id.food_want);
			int wantCount = foodPhoto.getWantCount();
			wantTextView.setText("" + wantCount);
			// Only a positive count opens the list of users; a count of zero clears any listener.
			if (wantCount > 0) {
				wantTextView.setOnClickListener(FollowingAdapterUtil
						.wantuserListHandler(foodPhoto.getId(), getActivity()));
			} else {
				wantTextView.setOnClickListener(null);
			}

			FoodStoryPhoto foodStory = foodPhoto.getFoodStory();
			// Sized before the story check, so the frame stays square even without an image.
			setViewParam(view.findViewById(R.id.photo_wrapper));
			if (foodStory != null) {
				ImageView imageView = (ImageView) view.findViewById(R.id.food_image);
				imageLoader.displayImage(foodStory.getImageUrl(), imageView, AzkApp.noStubOptions);
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}
	
    private void setViewParam(View v){
    	// Changes the existing params in place: on a 1080 px wide screen the wrapper becomes 1080
    	// by 1080.
    	ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
    	int screenWidth = ScreenMetrics.getScreenWidthPX();
    	layoutParams.width = screenWidth;
    	layoutParams.height = screenWidth;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
