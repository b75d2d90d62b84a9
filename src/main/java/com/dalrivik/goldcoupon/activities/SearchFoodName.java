/*
 * Lets the user pick a food name from a paged food list, from server search results for the typed
 * text, or by adding the typed text as a new food. The list starts with page 1 from the food
 * endpoint, and tapping the footer row fetches the next page and appends it. Typing schedules a
 * search whose results replace the adapter's contents; clearing the text restores the kept list
 * and scroll position. Tapping the header or a row posts a name to the add-food endpoint, and the
 * name in the reply goes back to the caller before the activity closes. Each endpoint has two
 * forms, chosen by whether an id arrived in the intent.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.SearchFoodNameAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.Food;
import com.dalrivik.goldcoupon.parser.FoodParser;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.widget.AddHeader;
import com.dalrivik.goldcoupon.widget.ListViewFooter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFoodName extends BaseListActivity {
    /**
     * Stays null unless the intent carries a non-empty "id"; each doHttp tests it with
     * TextUtils.isEmpty to choose between the id-formatted URL and the other URL.
     */
    private String shopId;
    private EditText searchEditText;
    private Handler handler = new Handler();
    private AddHeader headerView;
    private ListViewFooter footerView;
    private ListView mListView;
    /**
     * Page number sent to the server, starting at 1; loadMore raises it before the request and
     * shopFoodCallback.doFailed lowers it again.
     */
    private int page = 1;
    /**
     * Guards against overlapping load-more requests, and tells shopFoodCallback whether to append
     * or replace; cleared only in shopFoodCallback.end.
     */
    private boolean isLoadingMore;
    private ArrayList<Food> shopFoods = new ArrayList<Food>();
    private SearchFoodNameAdapter addFoodAdapter;
    private DalrivikTask shopFoodTask;
    private DalrivikTask addFoodToShopTask;
    private DalrivikTask searchFoodTask;
    /**
     * List position recorded while the user types, so NearbyRunnable can scroll back after the
     * text is cleared.
     */
    private int lastNearbyPos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_food_name);

        if (!TextUtils.isEmpty(getIntent().getStringExtra("id"))) {
            shopId = getIntent().getStringExtra("id");
        }

        searchEditText = (EditText) findViewById(R.id.search_edit);
        searchEditText.addTextChangedListener(new MyTextWatcher());

        // initDialog runs before progressDialog is used here and before the tasks are given it.
        initDialog();
        progressDialog.setCanceledOnTouchOutside(false);
        initListviews();
        // The first request goes out with page 1 and isLoadingMore false, so it shows the progress
        // dialog and replaces the adapter's contents.
        doShopFoodTask();
    }

    @Override
    public void onFinishReceived(String from) {
        // Broadcasts from any other sender are ignored.
        if (from.equals(getString(R.string.finish_from_upload))) {
            finish();
        }
    }

    private void initListviews() {
        mListView = getListView();
        addFoodAdapter = new SearchFoodNameAdapter(new ArrayList<Food>(), this);

        //init footer
        footerView = new ListViewFooter(this);
        footerView.hide();

        //init headerView
        headerView = new AddHeader(this);
        headerView.hide();

        // The header is added before the adapter is set, so list positions count it as row 0 and
        // item rows start at 1.
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);
        mListView.setAdapter(addFoodAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        int headerViewsCount = mListView.getHeaderViewsCount();
        // Positions include the header, so the row just past the last item is the footer. With one
        // header and 20 items, row 0 is the header, rows 1 to 20 are items, and row 21 is the
        // footer.
        if (addFoodAdapter.getCount() + headerViewsCount == position) {
            loadMore();
        } else {
            // Row 0 is the header, which shows the typed text, so that text is added as the new
            // food name.
            if (position == 0) {
                doAddFoodToShopTask(searchEditText.getText().toString());
            } else {
                addFoodName(position, headerViewsCount);
            }
        }
    }

    private void addFoodName(int position, int headerViewsCount) {
        // Removes the header offset: with one header, tapping position 5 picks adapter item 4.
        int pos = position - headerViewsCount;
        Food food = addFoodAdapter.getItem(pos);
        doAddFoodToShopTask(food.getName());
    }

    private class SearchRunnable implements Runnable {
        @Override
        public void run() {
            String searchName = searchEditText.getText().toString();

            headerView.show();
            headerView.showLoading();
            // The header shows a label and, on the next line, the text being searched; the loading
            // state stays until searchFoodCallback.end.
            headerView.setInfo("添加新菜" + System.getProperty("line.separator") + searchName);
            doSearchFoodTask(searchName);
        }
    }

    private class NearbyRunnable implements Runnable {
        @Override
        public void run() {
            // shopFoods is the list the adapter took from the first page, so pages added by
            // load-more are part of this restored list too.
            addFoodAdapter.replaceAll(shopFoods);
            mListView.setSelection(lastNearbyPos);
            AzkHelper.showLog("nearbyShops.size(): " + shopFoods.size());
            // The footer returns only when the kept list size is a whole multiple of PER_PAGE,
            // since a short last page means no more pages. If PER_PAGE were 20, 40 items would
            // show it and 35 would not.
            if (shopFoods.size() > 0 && shopFoods.size() % Constants.PER_PAGE == 0) {
                footerView.show();
                footerView.normal();
            }
            headerView.hide();
        }
    }

    private class MyTextWatcher implements TextWatcher {
        private Runnable nearbyRunnable = new NearbyRunnable();
        private Runnable searchRunnable = new SearchRunnable();
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AzkHelper.showLog("onTextChanged: "+ s.length());
            int len = s.length();
            // Emptying the field drops any search in flight or pending, then restores the kept
            // list on the handler, so the restore runs after the current callback finishes.
            if (len == 0) {
                BaseAsyncTask.cancelTask(searchFoodTask);
                handler.removeCallbacks(searchRunnable);
                handler.post(nearbyRunnable);
            } else {
                // A change that replaced no characters counts as typing, so the current scroll
                // position is recorded for the later restore.
                if (before == 0) {
                    lastNearbyPos = mListView.getFirstVisiblePosition();
                }
                // Each non-empty change posts another run 400 ms later; the run reads the text at
                // that moment, and doSearchFoodTask cancels any search still running.
                handler.postDelayed(searchRunnable, 400);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private void loadMore() {
        // A second tap on the footer during a load does nothing, so page cannot be increased twice
        // for one response.
        if (!isLoadingMore) {
            isLoadingMore = true;
            page ++;
            footerView.loading();
            doShopFoodTask();
        }
    }

    private void doShopFoodTask() {
        BaseAsyncTask.cancelTask(shopFoodTask);
        shopFoodTask = new DalrivikTask(this, shopFoodCallback);
        // Only the first load shows the blocking dialog; a load-more shows progress in the footer
        // instead.
        if (!isLoadingMore) {
            shopFoodTask.setDialog(progressDialog);
        }
        // The argument is unused, because shopFoodCallback.doHttp reads page and shopId from
        // fields.
        shopFoodTask.execute("");
        // The task is added to taskList only if it is not already there.
        if (!taskList.contains(shopFoodTask)) {
            taskList.add(shopFoodTask);
        }
    }

    private void doSearchFoodTask(String searchName) {
        BaseAsyncTask.cancelTask(searchFoodTask);
        searchFoodTask = new DalrivikTask(this, searchFoodCallback);
        searchFoodTask.execute(searchName);
        if (!taskList.contains(searchFoodTask)) {
            taskList.add(searchFoodTask);
        }
    }

    private void doAddFoodToShopTask(String foodName) {
        BaseAsyncTask.cancelTask(addFoodToShopTask);
        addFoodToShopTask = new DalrivikTask(this, addFoodToShopCallback);
        addFoodToShopTask.setDialog(progressDialog);
        addFoodToShopTask.execute(foodName);
        if (!taskList.contains(addFoodToShopTask)) {
            taskList.add(addFoodToShopTask);
        }
    }

    private DalrivikTask.AbstractHttpCallback searchFoodCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            if (!TextUtils.isEmpty(returnString)) {
                try {
                    FoodParser foodParser = new FoodParser();
                    foodParser.parse(new JSONArray(returnString));
                    ArrayList<Food> foodList = foodParser.getArrayList();

                    int len = foodList.size();
                    AzkHelper.showLog("search len: " + len);
                    // Search results replace the adapter's contents but leave shopFoods untouched,
                    // so clearing the text can still restore the earlier list.
                    addFoodAdapter.replaceAll(foodList);
                    mListView.setSelection(0);
                    // A search can hide the empty view but never shows it; an empty result just
                    // leaves an empty list.
                    if (len > 0) {
                        findViewById(R.id.empty).setVisibility(View.GONE);
                    }
                }catch (Exception e) {
                    AzkHelper.showErrorLog(e);
                }
            }
        }

        @Override
        public void end() {
            // Search results are not paged, so the footer is hidden even if the earlier list had
            // shown it.
            footerView.hide();
            headerView.hideLoading();
            AzkHelper.timeEnd("foodname");
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // Starts the "foodname" timer that end stops, measuring from the request to its
            // completion.
            AzkHelper.time("foodname");
            HashMap<String, Object> postHashMap = new HashMap<String, Object>();
            postHashMap.put("name", params[0]);
            return TextUtils.isEmpty(shopId)
                    ? Http.get(Api.SHOP_FOOD_SEARCH2)
                    .with(postHashMap)
                    .go()
                    : Http.get(String.format(Api.SHOP_FOOD_SEARCH, shopId))
                    .with(postHashMap)
                    .go();
        }
    };

    private DalrivikTask.AbstractHttpCallback shopFoodCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            if (!TextUtils.isEmpty(returnString)) {
                try {
                    FoodParser foodParser = new FoodParser();
                    foodParser.parse(new JSONArray(returnString));
                    ArrayList<Food> foodList = foodParser.getArrayList();
                    // The first page's list is kept (the adapter appends later pages to it) for
                    // restoring the list after the search text is cleared.
                    if (page == 1) {
                        shopFoods = foodList;
                    }

                    int len = foodList.size();
                    AzkHelper.showLog("len: " + len);
                    // An empty page shows the empty view, whether it is the first page or a later
                    // one.
                    if (len == 0) {
                        findViewById(R.id.empty).setVisibility(View.VISIBLE);
                    }
                    if (isLoadingMore) {
                        addFoodAdapter.addAll(foodList);
                        // A short page means the server has no more, so the footer is removed; a
                        // full page keeps it for another tap.
                        if (len < Constants.PER_PAGE) {
                            footerView.hide();
                        }
                    } else {
                        // An empty first page leaves the adapter's contents in place, and the
                        // footer appears only when the page is exactly PER_PAGE long.
                        if (len > 0) {
                            addFoodAdapter.replaceAll(foodList);
                            if (len == Constants.PER_PAGE) {
                                footerView.show();
                            }
                        }
                    }
                }catch (Exception e) {
                    AzkHelper.showErrorLog(e);
                }
            }
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            HashMap<String, Object> postHashMap = new HashMap<String, Object>();
            // page has already been increased by loadMore for a load-more, so this asks for the
            // next page.
            postHashMap.put("page", page);
            postHashMap.put("per_page", Constants.PER_PAGE);
            return TextUtils.isEmpty(shopId)
                    ? Http.get(Api.SHOP_FOOD2)
                    .with(postHashMap)
                    .go()
                    : Http.get(String.format(Api.SHOP_FOOD, shopId))
                        .with(postHashMap)
                        .go();
        }

        @Override
        public void doFailed(String returnString) {
            // A failed load-more steps page back, so the next one asks for the same page again.
            if (isLoadingMore) {
                page--;
            }
        }

        @Override
        public void end() {
            // Runs after both success and failure and frees loadMore for the next tap; the first
            // load leaves the footer as doSuccess set it.
            if (isLoadingMore) {
                isLoadingMore = false;
                footerView.normal();
            }
        }
    };

    private DalrivikTask.AbstractHttpCallback addFoodToShopCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            try {
                // The name returned by the server, not the text that was sent, is handed back; a
                // reply without "name" is logged and the screen stays open.
                JSONObject parser = new JSONObject(returnString);
                String name = parser.getString("name");
                foodSaveHandler(name);
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // Posts the chosen or typed name as the "name" field; the id test chooses between the
            // two add endpoints.
            return TextUtils.isEmpty(shopId)
                    ? Http.post(Api.ADD_SHOP_FOOD2)
                    .with("name", params[0])
                    .go()
                    : Http.post(String.format(Api.ADD_SHOP_FOOD, shopId))
                    .with("name", params[0])
                    .go();
        }
    };

    private void foodSaveHandler(String name) {
        Intent dataIntent = new Intent();
        dataIntent.putExtra("food_name", name);
        // The caller receives result code 888 with the saved name under "food_name"; the keyboard
        // is hidden before the activity closes.
        setResult(888, dataIntent);
        AzkHelper.hideImm(searchEditText, this);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Hides the soft keyboard and sets RESULT_CANCELED, so back navigation supplies no
        // "food_name" extra.
        AzkHelper.hideImm(searchEditText, this);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
