/*
 * Shows one of four user lists in a pull-to-refresh list and loads it from the server one page at
 * a time. The list is picked by the "position" argument. After the view exists, initListviews
 * wires the list, and a delayed manRefresh starts the first load. Pulling down calls doRefresh and
 * pulling up calls loadMore; both set page and a busy flag and then start a DalrivikTask through
 * doTask. The shared httpCallback builds the request from page and position in doHttp. doSuccess
 * either replaces or appends the rows, and end() clears the flags through onLoad.
 */
package com.dalrivik.goldcoupon.fragment;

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
import com.dalrivik.goldcoupon.activities.HomePage;
import com.dalrivik.goldcoupon.adapter.RecommendUserAddAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RecommentUserFragment extends ListFragment{
    /**
     * Holds the list request in flight; doTask cancels it before starting another, and onDestroy
     * cancels it.
     */
    private DalrivikTask dalrivikTask;

    private RecommendUserAddAdapter userAdapter;
    private PullToRefreshListView mListView;
    private View emptyView;

    /**
     * The 1-based page sent by doHttp: doRefresh resets it to 1, loadMore raises it before asking,
     * and a failed load-more lowers it again.
     */
    private int page = 1;

    /**
     * These two flags stop a second request of the same kind while one runs, and they tell
     * doSuccess whether to replace or append; onLoad clears both.
     */
    private boolean isRefreshing;
    private boolean isLoadingMore;

    /**
     * Static, so it is shared by every instance of this class; it becomes true after the first
     * successful load of any of them.
     */
    public static boolean initied;


    private String simpleName = getClass().getSimpleName();

    /**
     * Chooses the endpoint and query in doHttp (0 to 3); it is read once from the arguments and
     * defaults to 0.
     */
    private int position = 0;

    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AzkHelper.showLog("fragment", simpleName + " onCreate");

        // With no arguments bundle, position keeps its default of 0, which is the recommended-user
        // list.
        Bundle argsBundle = getArguments();
        if(argsBundle != null){
            position = argsBundle.getInt("position", 0);
        }
    }



    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AzkHelper.showLog("fragment", simpleName + " onActivityCreated");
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


    /**
     * The mode is limited to pulling from the start so only the top indicator shows during this
     * programmatic refresh; onLoad sets it back to BOTH.
     */
    private void manRefresh() {
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView.setRefreshing();
        doRefresh();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)  {
        AzkHelper.showLog("fragment", simpleName + " onCreateView");
        return inflater.inflate(R.layout.fragment_recommend_user, container, false);
    }



    //初始化listviews
    private void initListviews() {
        // Needs getView(), so this runs from onActivityCreated, after onCreateView has inflated
        // the layout.
        mListView = (PullToRefreshListView) getView().findViewById(R.id.list);
        emptyView = getView().findViewById(R.id.empty);

        ArrayList<UserNew> dataList = new ArrayList<UserNew>();
        // The adapter starts empty; rows come only from doSuccess.
        userAdapter = new RecommendUserAddAdapter(dataList, getActivity());
        mListView.setAdapter(userAdapter);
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
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        AzkHelper.showLog("onItemClick: " + position);

                        try {
                            // A bad cast or a null user throws here, and the catch logs it instead
                            // of crashing the click.
                            UserNew user = (UserNew) parent.getAdapter().getItem(position);
                            Intent intent = new Intent(getActivity(), HomePage.class);
                            intent.putExtra("id", user.getId());
                            getActivity().startActivity(intent);

                        }catch(Exception e) {
                            AzkHelper.showErrorLog(e);
                        }
                    }
                });
    }

    private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback(){

        @Override
        public void doSuccess(String returnString) {
            try {
                // A body that does not parse throws into the catch below, which leaves the list as
                // it was.
                ArrayList<UserNew> dataList = JSONObject.parseObject(returnString, new TypeReference<ArrayList<UserNew>>() {});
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
                    // When both flags are set, the refresh branch wins and the page-1 rows replace
                    // everything.
                    userAdapter.replaceAll(dataList);
                } else if(isLoadingMore){
                    userAdapter.addAll(dataList);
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
            getHashMap.put("page", page);
            getHashMap.put("per_page", Constants.PER_PAGE);
            // Starting from the recommended endpoint means any position outside 0 to 3 behaves
            // like 0.
            String api = Api.RECOMMEND_USER;

            switch (position){
                case 0:
                    api = Api.RECOMMEND_USER;
                    break;
                case 1:
                    api = Api.USERS;
                    getHashMap.put("order_by", "week");
                    break;
                case 2:
                    api = Api.USERS;
                    break;
                case 3:
                    api = Api.USERS;
                    getHashMap.put("order_by", "near");
                    // Coordinates are added only when the app has a location; otherwise the "near"
                    // request goes out without them.
                    BDLocation bdLocation = AzkHelper.getApp(getActivity()).bdLocation;
                    if(bdLocation != null) {
                        AzkHelper.showLog("post with location");
                        getHashMap.put("lat", bdLocation.getLatitude());
                        getHashMap.put("lng", bdLocation.getLongitude());
                    }
                    break;
            }
            return Http.get(api).with(getHashMap).go();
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
        int count = userAdapter.getCount();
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
        AzkHelper.showLog("fragment", simpleName + " fragment onDestroy");
        // Cancels a list request still running when the fragment is destroyed.
        BaseAsyncTask.cancelTask(dalrivikTask);
    }


}
