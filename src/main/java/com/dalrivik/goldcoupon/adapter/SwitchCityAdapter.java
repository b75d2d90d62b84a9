/*
 * Lists cities and shows a section header only on the first city of each letter group. It finds
 * that row by scanning the adapter data, so the data must be sorted by section for the grouping to
 * look right.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.City;

import java.util.ArrayList;

/**
 * 按字母分组的城市列表，每组第一个城市上方显示组名。
 */
public class SwitchCityAdapter extends DalrivikAdapter<City> {
	public SwitchCityAdapter(ArrayList<City> data, Activity activity) {
		super(data, activity);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		City city = getItem(position);

		if (view == null)
			view = getActivity().getLayoutInflater().inflate(R.layout.item_switch_city, null);

		TextView sectionTextView = (TextView) ViewHolder.get(view, R.id.section);
		TextView nameTextView = (TextView) ViewHolder.get(view, R.id.name);

		String section = city.getSection();
		// 只有该组的第一个城市显示组名
		if (section != null && position == getPositionForSection(section.charAt(0))) {
			sectionTextView.setText(section);
			sectionTextView.setVisibility(View.VISIBLE);
		} else {
			// Must be set explicitly, because a recycled row may still show the header from its
			// previous city.
			sectionTextView.setVisibility(View.GONE);
		}
		nameTextView.setText("" + city.getName());
		return view;
	}

	/**
	 * 返回组名以该字母开头的第一个城市的位置，没有则返回 -1
	 */
	public int getPositionForSection(char section) {
		// Linear scan from the top that compares first letters ignoring case, so the earliest
		// matching row wins.
		for (int i = 0; i < getCount(); i++) {
			String citySection = getItem(i).getSection();
			if (citySection != null && citySection.length() > 0
					&& Character.toUpperCase(citySection.charAt(0)) == Character.toUpperCase(section)) {
				return i;
			}
		}
		return -1;
	}
}
