/*
 * Shows a city picker: cities read from a bundled JSON asset and grouped by section key, under a
 * fixed header row that shows the city found by Baidu location. onCreate builds the header first,
 * then either reuses the app's cached location if it is fresh or starts the location client with a
 * timeout runnable. Later, onReceiveLocation or the timeout fills the header with a city or with
 * the failure text. Tapping a list row or the located header passes the chosen City to
 * AzkHelper.goMainActivityWithCity. The side bar jumps to a section, and the search view opens
 * SearchCity with the full list. The location client belongs to the app object, so each start
 * registers this activity as listener, and each stop unregisters it and cancels the timeout.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseCityActivity;
import com.dalrivik.goldcoupon.adapter.SwitchCityAdapter;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.model.City;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.FileUtils;
import com.dalrivik.goldcoupon.utils.StringUtils;
import com.dalrivik.goldcoupon.widget.SideBar;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchCity extends BaseCityActivity implements GPSLocate, BDLocationListener {

    private TextView headviewNameTextView;

    private ListView listView;

    /**
     * Posts and removes timeupHandler; it is created while the activity is built on the UI thread,
     * so the timeout also runs there.
     */
    private Handler handler = new Handler();

    /**
     * Header text after a failure; the header click listener compares against this exact string to
     * ignore taps while it is shown.
     */
    private String locateFailedText = "定位失败了";

    /**
     * Overlay showing the current section letter; the side bar drives it, and the scroll listener
     * shows it while the user drags and hides it when scrolling stops.
     */
    private TextView dialog;

    private SwitchCityAdapter cityAdapter;

    private SideBar sideBar;

    private LocationClient mLocationClient;
    /**
     * Last known location; it starts as the app's cached one and is replaced, together with the
     * app copy, on each accepted result.
     */
    private BDLocation bdLocation;

    /**
     * Every city from the asset in file order; the adapter shows it and SearchCity receives all of
     * it.
     */
    private ArrayList<City> cityList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_city);
        listView = (ListView) findViewById(R.id.list);
        listView.setFastScrollEnabled(true);


        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        // The header is added before setAdapter below, and before requestGps, which may write the
        // located city into headviewNameTextView straight away.
        initHeaderView();

        // Must run before requestGps, which reads the client and the cached location copied here.
        initBaiduGps();
        requestGps();

        cityList = new ArrayList<City>();
        try {
            // The asset is read as an array of objects, each mapping one section key to an array
            // of cities with "name", "id" and "loc". Only the first key of each object is used,
            // and every inner entry becomes a City with that key as its section.
            String cityJSONString = FileUtils.getFromAssets("city_json.txt", this);
            JSONArray jsonArray = new JSONArray(cityJSONString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemObject = jsonArray.getJSONObject(i);
                Iterator<String> keys = itemObject.keys();
                if(keys.hasNext()) {
                    String key = keys.next();
                    JSONArray cityArray = itemObject.getJSONArray(key);
                    for (int j = 0; j < cityArray.length(); j++) {
                        City city = new City();
                        JSONObject jsonObject = cityArray.getJSONObject(j);
                        String cityName = jsonObject.optString("name");
                        String id = jsonObject.optString("id");
                        JSONArray locArray = jsonObject.optJSONArray("loc");
                        // A loc array of any length other than two leaves the City without
                        // coordinates; a missing name or id becomes an empty string through
                        // optString.
                        if(locArray != null && locArray.length() == 2) {
                            city.setLoc(new double[]{locArray.getDouble(0), locArray.getDouble(1)});
                        }
                        city.setId(id);
                        city.setName(cityName);
                        city.setSection(key);
                        cityList.add(city);
                    }
                }
            }
        } catch (JSONException e) {
            AzkHelper.showErrorLog(e);
        }

        cityAdapter = new SwitchCityAdapter(cityList, this);
        listView.setAdapter(cityAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING: //当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: //当屏幕停止滚动时
                        dialog.setVisibility(View.INVISIBLE);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: //当用户正在滑动时
                        dialog.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps the overlay letter in step with the section of the row at the top of the
                // list.
                City city = cityAdapter.getItem(firstVisibleItem);
                dialog.setText(city.getSection());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header was added as unselectable, so only city rows reach this listener.
                City city = (City) parent.getAdapter().getItem(position);
                AzkHelper.goMainActivityWithCity(city, getActivity());
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                    //该字母首次出现的位置
                    int position = cityAdapter.getPositionForSection(s.charAt(0));
                    Log.i("info", "position: " + position);
                    if (position != -1) {
                        // Positions 0 and 1 scroll to the very top, so the GPS header stays
                        // visible. Larger positions are shifted past the header rows; for example,
                        // position 5 with one header selects row 6.
                        if(position > 1) {
                            listView.setSelection(position + listView.getHeaderViewsCount());
                        } else {
                            listView.setSelection(0);
                        }
                }
            }
        });

        View switchCityView = findViewById(R.id.search_city);
        if(switchCityView != null) {
            switchCityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent searchIntent = new Intent(getActivity(), SearchCity.class);
                    // The whole parsed list goes along as an extra, so the search screen works on
                    // the same cities.
                    searchIntent.putExtra("city_list", cityList);
                    startActivity(searchIntent);
                }
            });
        }
    }

    /**
     * Builds the unselectable header row with its own click listener. A header tap only acts once
     * locateSucceedHandler has stored a City in the view's tag.
     */
    private void initHeaderView() {
        View view = LayoutInflater.from(this).inflate(R.layout.item_switch_city_header, null);
        listView.addHeaderView(view, null, false);
        headviewNameTextView = (TextView) view.findViewById(R.id.name);
        TextView sectionTextView = (TextView) view.findViewById(R.id.section);
        sectionTextView.setText("GPS定位城市");
        headviewNameTextView.setText("正在定位城市...");
        headviewNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // locateFailedHandler does not clear the tag, so this text check is what stops a
                // city from an earlier success being used after a timeout.
                if(!headviewNameTextView.getText().equals(locateFailedText)) {
                    if (v.getTag() != null) {
                        AzkHelper.goMainActivityWithCity((City) v.getTag(), getActivity());
                    }
                }
            }
        });
    }

    /**
     * 更新定位
     */
    @Override
    public void requestGps() {
        // Stops any running request first. The cached location is used straight away only if it
        // has a real latitude, a time that AzkHelper.isFreshLocation accepts, and a city name;
        // otherwise a new request starts.
        stopBaiduGps();
        if (bdLocation != null
                && bdLocation.getLatitude() != Double.MIN_VALUE
                && AzkHelper.isFreshLocation(bdLocation.getTime())
                && bdLocation.getCity() != null) {
            AzkHelper.showLog("location is fresh: " + bdLocation.getTime());
            locateSucceedHandler();
        } else {
            startBaiduGps();
        }
    }

    /**
     * 初始化定位工具
     */
    @Override
    public void initBaiduGps() {
        // The client and the cached location live on the app object, so a result received on
        // another screen can be reused here.
        AzkApp app = AzkHelper.getApp(this);
        mLocationClient = app.mLocationClient;

        // 自带的定位功能
        bdLocation = app.bdLocation;
    }

    /**
     * 开始定位
     */
    @Override
    public void startBaiduGps() {
        // Does nothing when there is no client or it is already running, so the listener and the
        // timeout are set up once per run.
        if(mLocationClient != null) {
            if (!mLocationClient.isStarted()) {
                AzkHelper.showLog("startBaiduGps");
                mLocationClient.registerLocationListener(this); // 注册监听函数
                mLocationClient.start();
                // If no usable location arrives within GPS_TIMEOUT, timeupHandler shows the
                // failure text.
                handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);
            }
        }
    }

    /**
     * 结束定位
     */
    @Override
    public void stopBaiduGps() {
        // Undoes startBaiduGps. It only acts while the client is started, so repeated calls from
        // requestGps, the handlers and onDestroy do no extra work.
        if(mLocationClient != null) {
            if (mLocationClient.isStarted()) {
                AzkHelper.showLog("stopBaiduGps");
                mLocationClient.stop();
                mLocationClient.unRegisterLocationListener(this);
                handler.removeCallbacks(timeupHandler);
            }
        }
    }

    /**
     * 定位成功结束后，回调
     */
    @Override
    public void locateSucceedHandler() {
        // Builds a City with no id or section from bdLocation, which must be non-null here. Its
        // loc is {longitude, latitude}, and it is stored as the header's tag for the header click
        // listener.
        City city = new City();
        double[] loc = {bdLocation.getLongitude(), bdLocation.getLatitude()};
        String cityName =  StringUtils.getCity(bdLocation.getCity());
        city.setName(cityName);
        city.setLoc(loc);
        AzkHelper.showLog("city: " + cityName);
        headviewNameTextView.setText(cityName);
        headviewNameTextView.setTag(city);
    }

    /**
     * 定位失败结束后，回调
     */
    @Override
    public void locateFailedHandler() {
        // Reached only through the timeout; stopping here also removes the listener, so a late
        // result no longer arrives.
        AzkHelper.showLog("locateFailedHandler");
        stopBaiduGps();
        headviewNameTextView.setText(locateFailedText);
    }

    /**
     * 超时执行
     */
    private Runnable timeupHandler = new Runnable() {
        @Override
        public void run() {
        // Once the activity is finishing, the timeout does nothing.
        if (!getActivity().isFinishing()) {
            AzkHelper.showLog("gps读取超时");
            locateFailedHandler();
        }
        }
    };

    @Override
    public void onReceiveLocation(BDLocation location) {
        AzkHelper.showLog("onReceiveLocation");
        // A missing location, or a failed one (not a fix) with no city, asks again instead of
        // failing. Only the timeout shows the failure text.
        if (location == null || (!AzkHelper.isFix(location) && location.getCity() == null)) {//获取地址位置出错时
            AzkHelper.showLog("location == null || 定位失败");
            mLocationClient.requestLocation();
        } else {
            try {
                // Overwrites the location's time with the device's current time in this format, so
                // the copy cached on the app carries the moment this screen received it. A
                // formatting error is logged and the location is still accepted.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = df.format(new Date());
                if (!TextUtils.isEmpty(time)) {
                    location.setTime(time);
                }
                AzkHelper.showLog(time);
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
            // Stopping first cancels the timeout and detaches the listener. The location is then
            // cached on the app for other screens and shown in the header.
            stopBaiduGps();
            AzkApp app = AzkHelper.getApp(this);
            app.bdLocation = location;
            bdLocation = location;
            locateSucceedHandler();

            AzkHelper.showLog("location: " + bdLocation.toString());
        }
    }

    @Override
    public void onReceivePoi(BDLocation location) {
        // POI results are only logged.
        AzkHelper.showLog("onReceivePoi");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the app-wide client and drops any pending timeout, so
        // neither calls into a destroyed screen.
        stopBaiduGps();
    }

}
