/*
 * Lets the user find a city by typing part of its name and opens the main activity with the tapped
 * city. The full list arrives as the "city_list" extra. MyTextWatcher rebuilds the adapter's list
 * on each text change, dropping repeated names through isExist, and an empty query clears the
 * results.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseCityActivity;
import com.dalrivik.goldcoupon.adapter.SearchCityAdapter;
import com.dalrivik.goldcoupon.model.City;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.util.ArrayList;

public class SearchCity extends BaseCityActivity {

	private ListView listView;
	private SearchCityAdapter searchCityAdapter;
	private ArrayList<City> cityList;
	private EditText searchEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cityList = (ArrayList<City>) getIntent().getSerializableExtra("city_list");
		// The adapter starts empty, so no city is listed until something is typed.
		searchCityAdapter = new SearchCityAdapter(new ArrayList<City>(), this);
		setContentView(R.layout.search_city);
		listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(searchCityAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				City city = searchCityAdapter.getItem(position);
				AzkHelper.goMainActivityWithCity(city, getActivity());
			}
		});
		searchEditText = (EditText) findViewById(R.id.widget_edit);
		searchEditText.addTextChangedListener(new MyTextWatcher());
	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			AzkHelper.showLog("onTextChanged: " + s);
			// An empty query shows nothing rather than the full list.
			if(s.length() > 0) {
				ArrayList<City> dataList = new ArrayList<City>();
				for(City city : cityList) {
					// contains is a case-sensitive substring match, and isExist keeps only the
					// first city with each name; two cities with the same name show once.
					if(city.getName().contains(s) && !isExist(dataList, city)) {
						dataList.add(city);
					}
				}
				searchCityAdapter.replaceAll(dataList);
			}
			else {
				searchCityAdapter.replaceAll(new ArrayList<City>());
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}

	/**
	 * Linear scan by name, so filtering costs grow with the square of the number of matches.
	 */
	private boolean isExist(ArrayList<City> dataList, City addCity) {
		for(City city : dataList) {
			if(city.getName().equals(addCity.getName())) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
