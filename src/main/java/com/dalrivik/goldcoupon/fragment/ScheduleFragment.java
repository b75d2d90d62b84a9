/*
 * Lists the user's schedule entries, sorted by the "order" argument, in a pull-to-refresh list
 * that loads page by page. It follows the same steps as the user list: a delayed manRefresh after
 * initListviews, with doRefresh and loadMore setting page and busy flags before doTask runs
 * httpCallback, and onLoad clearing them from end(). A long press asks for confirmation and then
 * runs delCallback in a separate task. That callback removes the row locally and reloads page 1. A
 * successful refresh also writes the static shareImageUrl and count, which are shared by all
 * instances.
 */
package com.dalrivik.goldcoupon.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.adapter.ScheduleAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.Schedule;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleFragment extends ListFragment {

    private DalrivikTask dalrivikTask;
    /**
     * A separate task for deletes, so removing an entry does not cancel a list load running in
     * dalrivikTask.
     */
    private DalrivikTask delTask;

    private ScheduleAdapter scheduleAdapter;
    private PullToRefreshListView mListView;
    private View emptyView;

    private int page = 1;
    /**
     * This is sent as the "order" query value, and it also controls the analytics event in
     * onResume and whether shareImageUrl is set.
     */
    private String order;

    private boolean isRefreshing;
    private boolean isLoadingMore;
    private Handler handler = new Handler();

    /**
     * Static fields written by doSuccess on a refresh: shareImageUrl gets the first entry's food
     * image when the order is "date", and count gets the number of rows in page 1, not the total.
     */
    public static boolean initied;
    public static String shareImageUrl;
    public static int count;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AzkHelper.showLog("fragment", "schedule  fragment onCreate");

        Bundle argsBundle = getArguments();
        if(argsBundle != null){
           // A bundle without "order" falls back to "distance".
           order = getArguments().getString("order");
            if(order == null) {
                order = "distance";
            }
            AzkHelper.showLog("order: " + order);

        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // An analytics event is sent each time the fragment resumes while sorted by distance.
        if(order.equals("distance")) {
            MobclickAgent.onEvent(getActivity(), "行程页点距离排序");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AzkHelper.showLog("fragment", "schedule  fragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        initListviews();

        // The first load is posted through the handler so onDestroyView can drop it if the view
        // goes away before the delay ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                manRefresh();
            }
        }, Constants.REFRESH_TIME_DELAY);
    }


    private void manRefresh() {
        // Only the top indicator shows during this programmatic refresh; onLoad sets the mode back
        // to BOTH.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView.setRefreshing();
        doRefresh();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)  {
        AzkHelper.showLog("fragment", "schedule  fragment onCreateView");
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }



    //初始化listviews
    private void initListviews() {
        // Needs getView(), so this runs from onActivityCreated, after onCreateView has inflated
        // the layout.
        mListView = (PullToRefreshListView) getView().findViewById(R.id.list);
        emptyView = getView().findViewById(R.id.empty);

        ArrayList<Schedule> dataList = new ArrayList<Schedule>();
        scheduleAdapter = new ScheduleAdapter(dataList, getActivity());
        mListView.setAdapter(scheduleAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                doRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMore();
            }
        });

        mListView.getRefreshableView()
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        HashMap<String, String> sHashMap = new HashMap<String, String>();
                        sHashMap.put("name","行程");
                        MobclickAgent.onEvent(getActivity(), "菜详情", sHashMap);

                        // The list's position counts header rows, but the adapter does not, so
                        // they are subtracted; for example, with one header, a press at position 3
                        // maps to entry 2.
                        int pos = position - mListView.getRefreshableView().getHeaderViewsCount();
                        Schedule schedule = scheduleAdapter.getItem(pos);

                        // A null entry is logged along with both indices, and no delete is
                        // offered.
                        if(schedule == null) {
                            AzkHelper.showErrorLog("schedule null");
                            AzkHelper.showLog("postion: " + position
                                    + ", pos: " + pos);
                        } else {

                            String foodId = schedule.getFood().getId();
                            AzkHelper.showLog("foodId: " + foodId);
                            // The index is passed as a string because the task takes String
                            // parameters; doHttp parses it back into delCallback.position.
                            doDelTask(foodId, "" + pos);
                        }

                        // Returning true consumes the long press, so a normal item click does not
                        // also fire.
                        return true;
                    }
                });

        mListView.getRefreshableView()
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        AzkHelper.showLog("onItemClick: " + position);

                        try {
                            // A bad cast or a missing food throws here, and the catch logs it
                            // instead of opening the detail screen.
                            Schedule schedule = (Schedule) mListView.getRefreshableView().getAdapter().getItem(position);
                            String foodId = schedule.getFood().getId();
                            AzkHelper.showLog("foodId: " + foodId);
                            Intent intent = new Intent(getActivity(), FoodDetailActivity.class);
                            intent.putExtra("food_id",foodId);
                            startActivity(intent);

                        }catch(Exception e) {
                            AzkHelper.showErrorLog(e);
                        }
                    }
                });
    }

    private void doDelTask(final String foodId, final String position ) {
       new AlertDialog.Builder(getActivity())
                .setMessage("确定要删除此行程吗？")
                .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete is sent only after confirmation; any earlier delete still
                        // running is cancelled first.
                        BaseAsyncTask.cancelTask(delTask);
                        delTask = new DalrivikTask(getActivity(), delCallback);
                        delTask.execute(foodId, position);
                    }
                }).setNegativeButton("取消", null)
                .show();

    }

    private DalrivikTask.AbstractHttpCallback delCallback = new DalrivikTask.AbstractHttpCallback(){
        // Set by doHttp from the second task parameter and read by doSuccess to know which row to
        // remove.
        int position;
        @Override
        public void doSuccess(String returnString) {
           AzkHelper.showLog("del success");
           // The row goes at once; page 1 is then reloaded, because the server's pages have
           // shifted by one and the count is no longer a whole number of pages.
           scheduleAdapter.remove(position);
           doRefresh();
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // params[0] is the food id and params[1] is the adapter index, in the order that
            // doDelTask passes them.
            String foodId = params[0];

            // Parsed in base 10; a string that is not a number throws NumberFormatException out of
            // doHttp.
            position = Integer.parseInt(params[1],10);
            return Http.post(Api.REMOVE_FROM_SCHEDULE)
                    .with("food_id", foodId)
                    .go();
        }
    };


    private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback(){

        @Override
        public void doSuccess(String returnString) {
            try {
                // A body that does not parse throws into the catch below, which leaves the list
                // and the static fields unchanged.
                ArrayList<Schedule> dataList = JSONObject.parseObject(returnString, new TypeReference<ArrayList<Schedule>>() {});
                int len = dataList.size();
                AzkHelper.showLog("len: " + len + ", page: " + page);

                //初始化成功
                if(!initied){
                    initied = true;
                }
                if(isRefreshing) {
                    // The empty view is attached on the first successful refresh and the field is
                    // then nulled, so no placeholder appears while the first load is still
                    // running, and the view is only set once.
                    if(emptyView != null) {
                        mListView.setEmptyView(emptyView);
                        emptyView = null;
                    }
                    scheduleAdapter.replaceAll(dataList);
                    // The length check avoids get(0) on an empty page; with any other order,
                    // shareImageUrl keeps its earlier value.
                    if(len > 0 && order.equals("date")) {
                        shareImageUrl = dataList.get(0).getFood().getImageUrl();
                        AzkHelper.showLog("imageUrl: " + shareImageUrl);
                    }
                    count = len;
                } else if(isLoadingMore){
                    // Appended rows do not change count, which holds only the size of the last
                    // refreshed first page.
                    scheduleAdapter.addAll(dataList);
                }

            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
        @Override
        public void doFailed(String returnString) {
            // A failed load-more gives its page back, so the next pull asks for it again.
            if(isLoadingMore && !isRefreshing) {
                page--;
            }
        }
        @Override
        public void end() {
            onLoad();
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            HashMap<String,Object> getHashMap = new HashMap<String,Object>();
            getHashMap.put("order", order);
            getHashMap.put("page", page);
            getHashMap.put("per_page", Constants.PER_PAGE);

           // Coordinates are sent with every list request whenever the app has a location,
           // whatever the order.
           BDLocation bdLocation = AzkHelper.getApp(getActivity()).bdLocation;
            if(bdLocation != null) {
                AzkHelper.showLog("post with location");
                getHashMap.put("lat", bdLocation.getLatitude());
                getHashMap.put("lng", bdLocation.getLongitude());
            }
            return Http.get(Api.SCHEDULE_LIST).with(getHashMap).go();
        }
    };



    private void doTask() {
        // Cancelling first means a late reply from an older page cannot land after the newer
        // request.
        BaseAsyncTask.cancelTask(dalrivikTask);
        dalrivikTask = new DalrivikTask(getActivity(), httpCallback);
        dalrivikTask.execute("");
    }

    /**
     * This is called from end(), and it releases both flags and the pull indicator so that the
     * next pull can start a request.
     */
    private void onLoad() {
       if(isRefreshing) {
            isRefreshing = false;
        }
        if(isLoadingMore){
            isLoadingMore = false;
        }
        mListView.onRefreshComplete();
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
    }


    public void doRefresh(){
        if(!isRefreshing) {
            // Resetting to page 1 before the request makes doHttp ask for the first page, and
            // doSuccess then replaces the rows.
            page = 1;
            isRefreshing = true;
            doTask();
        }
    }

    public void loadMore(){
       int count = scheduleAdapter.getCount();
        // More pages are assumed only while the row count is a whole number of pages; for example,
        // with 20 per page, 40 rows ask for page 3, and 35 rows mean the last page came back
        // short, so nothing is sent.
        if(count == 0 || count % Constants.PER_PAGE != 0){
            AzkHelper.showLog("loadMore return");
            // Posting puts the reset on the list's queue, so it runs after this pull callback
            // returns, and the indicator does not stay spinning.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                }
            });

            return;
        }

        if(!isLoadingMore) {
            // The page is raised before the request so doHttp reads the next one; doFailed lowers
            // it again on failure.
            page += 1;
            isLoadingMore = true;
            doTask();
        }
    }


    @Override
    public void onDestroyView() {
        AzkHelper.showLog("fragment", "schedule  fragment onDestroyView");
        // This drops the pending delayed first refresh so manRefresh cannot run against a view
        // that no longer exists.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AzkHelper.showLog("fragment", "schedule  fragment onDestroy");
        // Cancels a list request still running when the fragment is destroyed; delTask is not
        // cancelled here.
        BaseAsyncTask.cancelTask(dalrivikTask);
    }


}
