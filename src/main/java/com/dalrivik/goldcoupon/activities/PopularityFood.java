/*
 * Hosts two tabs, hottest and newest, over a ViewPager whose pages are PopularityFragment
 * instances. The tab views sit in tabList keyed 0 and 1 in layout order. Tapping a tab moves the
 * pager, and the page-change listener calls setCurrentItem so that one tab is checked at a time.
 * The adapter gives each fragment a type argument derived from its position and takes its page
 * count from tabList.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckedTextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseFragmentActivity;
import com.dalrivik.goldcoupon.fragment.PopularityFragment;
import com.dalrivik.goldcoupon.utils.AzkHelper;

public class PopularityFood extends BaseFragmentActivity {
	private ViewPager viewPager;
    private SparseArray<CheckedTextView> tabList = new SparseArray<CheckedTextView>();
    private CheckedTextView currentTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popularity_food);
		initView();
	}


    private void initView() {
    	viewPager = (ViewPager) findViewById(R.id.pager);
    	// Keys come from tabList.size(), so the tabs get 0 and 1 in this order, matching pager
    	// positions.
    	tabList.put(tabList.size(), (CheckedTextView) findViewById(R.id.hottest_tab));
    	tabList.put(tabList.size(), (CheckedTextView) findViewById(R.id.newest_tab));
  
        for (int i = 0; i < tabList.size(); i++)
        	tabList.get(i).setOnClickListener(tabListener(i));
  
        // Checks the first tab up front, matching the pager's starting page.
        setCurrentItem(0);
        
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				AzkHelper.showLog("fragment","onPageSelected: " + position);
				setCurrentItem(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			
			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});
        viewPager.setAdapter(new ViewPageAdapter(getSupportFragmentManager()));
    }
    
    private View.OnClickListener tabListener(final int i) {
    	return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(i);
			}
		};
    }
    
	/**
	 * Unchecks the previous tab before checking the new one. tabList.get returns null for a
	 * position without a tab; getCount limits pages to the tabs present.
	 */
	private void setCurrentItem(int position) {
		if (currentTextView != null)
			currentTextView.setChecked(false);
		currentTextView = tabList.get(position);
		currentTextView.setChecked(true);
	}
    
    private class ViewPageAdapter extends FragmentPagerAdapter {

		public ViewPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			AzkHelper.showLog("position: " + position);
			PopularityFragment fragment = new PopularityFragment();
			Bundle bundle = new Bundle();
			// Position 0 maps to hottest, and every other position maps to newest.
			bundle.putString("type", position == 0 ? "hottest" : "newest");
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount() {
			return tabList.size();
		}   	
    }
	protected void onDestroy() {
		super.onDestroy();
	}

}
