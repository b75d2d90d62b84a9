/*
 * Lists the cities the server supports, with a header row for the city found by device location;
 * picking a row or the located header returns that Place to the caller as the "city" extra with
 * RESULT_OK. onCreate starts the city-list request, then copies the app-wide location client and
 * last known location from the app object. requestGps reuses that location when it is fresh and
 * otherwise starts the client with a timeout. Either onReceiveLocation or the timeout then fills
 * the header. Stopping the client always removes this listener and the pending timeout, and
 * onDestroy stops it and cancels the list task.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.CityAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.model.Place;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.StringUtils;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 选择城市
 *
 */
public class ChooseCity extends BaseListActivity implements GPSLocate, BDLocationListener {
    private LocationClient mLocationClient;
    private ListView listView;
    private View headView;
    private CityAdapter cityAdapter;
    private View loadingView;
    private BDLocation bdLocation;
    private Handler handler = new Handler();
    /**
     * Runs GPS_TIMEOUT ms after startBaiduGps posts it. It does nothing once the activity is
     * finishing; otherwise it takes the failure path, which also stops the client.
     */
    private Runnable timeupHandler = new Runnable() {
        @Override
        public void run() {
            if (!getActivity().isFinishing()) {
                AzkHelper.showLog("gps读取超时");
                locateFailedHandler();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_city);

        initView();

        doDalrivikTask();

        cityAdapter = new CityAdapter(new ArrayList<Place>(), this);
        setListAdapter(cityAdapter);

        // initBaiduGps must run before requestGps, because requestGps reads the mLocationClient
        // and bdLocation that it copies from the app.
        initBaiduGps();
        requestGps();
    }

    private void initView() {
        loadingView = findViewById(R.id.loading);
        listView = getListView();
        if (headView == null) {
            headView = LayoutInflater.from(this).inflate(R.layout.item_city_located, null);
        }
        // The header is added as not selectable, so it never reaches onListItemClick; its taps go
        // only to the listener below.
        listView.addHeaderView(headView, null, false);
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set only by locateSucceedHandler. A null tag means there is no
                // location yet or locating failed, so the tap closes the screen without a result.
                Place place = (Place) v.getTag();
                if (place != null) {
                    clickHandler(place);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * A null place is ignored and the screen stays open; otherwise the Place is returned and the
     * activity finishes.
     */
    protected void clickHandler(Place place) {
        if (place != null) {
            Intent data = new Intent();
            data.putExtra("city", place);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void requestGps() {
        // Stopping first removes any pending timeout and the listener, so a restart does not stack
        // a second timeout on the first.
        stopBaiduGps();
        // A latitude of Double.MIN_VALUE is read as no fix. Freshness is judged from the time
        // string, which onReceiveLocation overwrites with the moment the location was received.
        if (bdLocation != null && bdLocation.getLatitude() != Double.MIN_VALUE
                && AzkHelper.isFreshLocation(bdLocation.getTime())) {
            AzkHelper.showLog("location is fresh: " + bdLocation.getTime());
            locateSucceedHandler();
        } else {
            startBaiduGps();
        }
    }

    @Override
    public void locateSucceedHandler() {
        Place place = new Place();
        // The array is ordered longitude first, then latitude.
        double[] loc = new double[]{ bdLocation.getLongitude(), bdLocation.getLatitude() };
        String city = StringUtils.getCity(bdLocation.getCity());
        AzkHelper.showLog("city: " + city);
        place.setName(city);
        place.setLoc(loc);
        setCityInfo(city);
        headView.setTag(place);
    }

    private void setCityInfo(String city) {
        TextView textView = (TextView) headView.findViewById(R.id.text);
        View loadingLocateView = headView.findViewById(R.id.loading_locate);
        // Concatenating with "" turns a null city into the text "null" instead of throwing.
        textView.setText("" + city);
        loadingLocateView.setVisibility(View.GONE);
    }

    @Override
    public void initBaiduGps() {
        AzkApp app = AzkHelper.getApp(this);
        mLocationClient = app.mLocationClient;
        bdLocation = app.bdLocation;
    }

    @Override
    public void startBaiduGps() {
        // Nothing happens if the client is missing or already running; in that case no timeout is
        // posted and the loading view is left as it is.
        if (mLocationClient != null && !mLocationClient.isStarted()) {
            AzkHelper.showLog("startBaiduGps");
            mLocationClient.registerLocationListener(this);
            mLocationClient.start();
            handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void stopBaiduGps() {
        if (mLocationClient != null && mLocationClient.isStarted()) {
            AzkHelper.showLog("stopBaiduGps");
            mLocationClient.stop();
            mLocationClient.unRegisterLocationListener(this);
            handler.removeCallbacks(timeupHandler);
        }
    }

    @Override
    public void locateFailedHandler() {
        AzkHelper.showLog("locateFailedHandler");
        stopBaiduGps();
        String cityInfo = "读取不到当前城市信息";
        AzkHelper.showToast(this, cityInfo);
        // The failure text is shown in the header, but no tag is set, so tapping the header still
        // just closes the screen.
        setCityInfo(cityInfo);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        AzkHelper.showLog("onReceiveLocation");
        // && binds tighter than ||: retry when location is null, or when it is no fix and no city
        // came back. Retries have no limit of their own; only the timeout stops them.
        if (location == null || !AzkHelper.isFix(location) && location.getCity() == null) {
            AzkHelper.showLog("location == null || 定位失败");
            mLocationClient.requestLocation();
        } else {
            try {
                // The location is stamped with the current local time, replacing the SDK's time,
                // so a later freshness check measures from when it was received.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timeString = simpleDateFormat.format(new Date());
                if (!TextUtils.isEmpty(timeString)) {
                    location.setTime(timeString);
                }
                AzkHelper.showLog(timeString);
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }

            stopBaiduGps();
            AzkApp app = AzkHelper.getApp(this);
            // The location is stored on the app as well, so the next opening of this screen can
            // skip locating while the stored location is still fresh.
            app.bdLocation = location;
            bdLocation = location;
            locateSucceedHandler();

            AzkHelper.showLog("location: " + bdLocation.toString());
        }
    }

    @Override
    public void onReceivePoi(BDLocation location) {
        AzkHelper.showLog("onReceivePoi");
    }

    private DalrivikTask dalrivikTask;

    private void doDalrivikTask() {
        BaseAsyncTask.cancelTask(dalrivikTask);
        dalrivikTask = new DalrivikTask(this, dalrivikCallback);
        dalrivikTask.setLoading(loadingView);
        dalrivikTask.execute("");
    }

    private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            try {
                // The response body is expected to be a JSON array of Place. If parsing fails, the
                // error is logged and the list keeps its current rows.
                ArrayList<Place> places = JSONObject.parseObject(returnString, new TypeReference<ArrayList<Place>>() {});
                cityAdapter.replaceAll(places);
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }

        public Response doHttp(String... params) throws IOException {
            return Http.get(Api.SUPPORT_CITY).go();
        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position comes from the ListView's own adapter, which wraps the header, so it can be
        // used without subtracting the header count.
        Place place = (Place) listView.getAdapter().getItem(position);
        clickHandler(place);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBaiduGps();
        BaseAsyncTask.cancelTask(dalrivikTask);
    }
}
