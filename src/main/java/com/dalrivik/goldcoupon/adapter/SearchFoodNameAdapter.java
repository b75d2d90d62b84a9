/*
 * Fills one food-name row per Food, reusing recycled row views. Child views are looked up through
 * the ViewHolder cache that is kept in each row's tag.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.Food;

import java.util.ArrayList;

/**
 * 店家菜名列表，每行只显示菜名。
 */
public class SearchFoodNameAdapter extends DalrivikAdapter<Food> {
	public SearchFoodNameAdapter(ArrayList<Food> data, Activity activity) {
		super(data, activity);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		Food food = getItem(position);

		if (view == null)
			view = getActivity().getLayoutInflater().inflate(R.layout.item_search_food, null);

		TextView nameTextView = (TextView) ViewHolder.get(view, R.id.name);
		// Concatenating with "" turns a null name into the text "null" instead of throwing.
		nameTextView.setText("" + food.getName());
		return view;
	}
}
