/*
 * Shows each City's name in a single-text row, and inflates the row layout only when no recycled
 * view is passed in.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.City;

import java.util.ArrayList;

public class SearchCityAdapter extends DalrivikAdapter<City> {
	public SearchCityAdapter(ArrayList<City> data, Activity activity) {
		super(data, activity);
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		final City city = getItem(position);

		if (view == null)
			view = getActivity().getLayoutInflater().inflate(R.layout.item_switch_city, null);

		// The lookup result is checked for null before use. A null name shows as "null" because of
		// the string concatenation.
		TextView textView = (TextView) ViewHolder.get(view, R.id.name);
		if (textView != null) {
			textView.setText("" + city.getName());
		}
		return view;
	}
}
