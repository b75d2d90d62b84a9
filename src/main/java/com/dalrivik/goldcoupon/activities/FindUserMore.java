/*
 * Shows four tabs over a pager of recommended-user pages and lets a tapped follow button follow or
 * unfollow a user. Each tab's key in tabList is its page index, so tab clicks move the pager and
 * page changes re-check the matching tab. Every page is a RecommentUserFragment, told which tab it
 * serves through a "position" argument. doAddTask flips the button's drawable level and the user's
 * followed flag, then sends the old level to a background task that chooses between the add and
 * delete friend calls.
 */
package com.dalrivik.goldcoupon.activities;

import android.graphics.drawable.LevelListDrawable;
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
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.fragment.RecommentUserFragment;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.io.IOException;

public class FindUserMore extends BaseFragmentActivity {

    private ViewPager viewPager;

    /**
     * Keys come from the current size, giving 0 to 3 in put order (recommend, week, history,
     * local), which match page positions.
     */
    private SparseArray<CheckedTextView> tabList = new SparseArray<CheckedTextView>();

    private CheckedTextView currentTextView;
    private DalrivikTask addTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_user_more);
        initView();
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.pager);

        tabList.put(tabList.size(), (CheckedTextView) findViewById(R.id.recommend_tab));
        tabList.put(tabList.size(), (CheckedTextView) findViewById(R.id.week_tab));
        tabList.put(tabList.size(), (CheckedTextView) findViewById(R.id.history_tab));
        tabList.put(tabList.size(), (CheckedTextView) findViewById(R.id.local_tab));

        for (int i = 0; i < tabList.size(); i++) {

            tabList.get(i).setOnClickListener(tabListener(i));

        }

        // Checks tab 0 to match the pager's first page before page-change events can arrive.
        setCurrentItem(0);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                AzkHelper.showLog("fragment", "onPageSelected: " + position);
                setCurrentItem(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // The limit equals the page count, so all four fragments stay alive when off screen.
        viewPager.setOffscreenPageLimit(tabList.size());
        viewPager.setAdapter(new ViewPageAdapter(getSupportFragmentManager()));

        View searchButtonView = findViewById(R.id.searchButton);
        // The search button is optional in the layout; when present it opens SearchUser.
        if (searchButtonView != null) {
            searchButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AzkHelper.goIntent(getActivity(), SearchUser.class);
                }
            });
        }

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
     * Clears the old check mark first so only one tab is checked; position must be 0 to 3.
     */
    private void setCurrentItem(int position) {
        if (currentTextView != null) {
            currentTextView.setChecked(false);
        }
        currentTextView = tabList.get(position);
        currentTextView.setChecked(true);
    }

    private class ViewPageAdapter extends FragmentPagerAdapter {

        public ViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * All four pages use the same fragment class. The "position" argument, 0 to 3 in the tab
         * order above, is the only thing that tells them apart.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new RecommentUserFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("position", position);

            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            return tabList.size();
        }
    }

    private DalrivikTask.AbstractHttpCallback addCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {

        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // params[0] is the pre-tap drawable level and params[1] the user id; "0" follows with
            // a POST, and anything else unfollows with a DELETE.
            String level = params[0];
            String id = params[1];
            return level.equals("0") ? Http.post(Api.ADD_FRIEND).with("target_id", id).go() : Http.delete(Api.DEL_FRIEND).with("target_id", id).go();
        }
    };

    public void doAddTask(View v) {


        // The background must be a LevelListDrawable, because the cast runs even for untagged
        // views.
        LevelListDrawable addLevelListDrawable = (LevelListDrawable) v.getBackground();
        int curLevel = addLevelListDrawable.getLevel();

        // Untagged views are ignored. For a UserNew tag the UI state flips before the request; for
        // example, level 1 becomes 0 and the task gets "1", so it sends the DELETE.
        if(v.getTag()!=null){
            UserNew user = (UserNew)v.getTag();
            String id = user.getId();
            user.setFollowed(!user.isFollowed());

            addLevelListDrawable.setLevel(curLevel==0 ? 1:0);

            // Each tap's follow task runs, in order; a second tap does not cancel the first.
            addTask = new DalrivikTask(this, addCallback);
            addTask.execute("" + curLevel, id);

        }

    }

    @Override
    protected void onDestroy() {
        // Only the task held in addTask, the last one started, is cancelled here.
        BaseAsyncTask.cancelTask(addTask);
        super.onDestroy();
    }
}
