/*
 * Sets up process-wide services when the app starts and holds the signed-in user's credentials.
 * onCreate loads username, password and nickname from preferences, then initialises the HTTP
 * client, image loader, JPush, Baidu location and map, and WebView cookies in that order, so later
 * steps can use the credentials already loaded. The setters keep the credentials in step across
 * preferences, these fields and Http, and the three-argument setUser also writes them as WebView
 * cookies. A static instance gives other code access to this object between onCreate and
 * onTerminate.
 */
package com.dalrivik.goldcoupon;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.City;
import com.dalrivik.goldcoupon.model.User;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.utils.AccessTokenKeeper;
import com.dalrivik.goldcoupon.utils.AccessTokenKeeperForQQ;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * 应用初始化工作
 */
public class AzkApp extends Application {
	
	//修改此处自定义接口地址
	public static final String BASEURL = Api.BASE_URL;

	/**
	 * Assigned in onCreate and cleared in onTerminate, so getInstance returns null outside that
	 * window.
	 */
	private static AzkApp instance;
	public static AzkApp getInstance() { return instance; }

	/**
	 * All cookies are written and read under the base API address, so WebView pages loaded from
	 * that address receive them.
	 */
	private final String COOKIEURL = Api.BASE_URL;
	private CookieManager cookieManager;
	private CookieSyncManager cookieSyncManager;

	/**
	 * Empty when signed out; reloaded from preferences in onCreate and emptied by removeUser.
	 */
	private String username = "";//用户名
	private String nickname = "";//用户昵称
	private String password = "";//用户密码

	public static DisplayImageOptions defaultOptions;//默认图片显示配置
	public static DisplayImageOptions noStubOptions;
	public static DisplayImageOptions avatarOptions;//头像显示配置

	@Override
	public void onCreate() {
		AzkHelper.showLog("Application Aimeiwei onCreate");
		super.onCreate();
		// Assigned before any init call so code reached from those calls can already use
		// getInstance.
		instance = this;
		
		AzkHelper.prepareUserAgent(this);
		
		//初始化用户信息
		username = AzkHelper.getStringPref(this, "username");
		password = AzkHelper.getStringPref(this, "password");
		nickname = AzkHelper.getStringPref(this, "nickname");
		AzkHelper.showLog("BuildConfig.DEBUG: " + BuildConfig.DEBUG);
		// BuildConfig.DEBUG is parsed from "false", so logging is switched off after this point.
		if (!BuildConfig.DEBUG) {
			AzkHelper.closeLog();
		}

		// Credentials were read above so initHttp can pass them to Http, and initCookieManager
		// must come before initCityCookie because setCityCookie writes through cookieManager.
		initHttp();//初始化ajax
		initImageLoader();//初始化图片加载器
		initJpush();
		initMap();
		initCookieManager();
		initCityCookie();
	}
	
	/**
	 * Restores login cookies for a signed-in user: if the stored cookie string lacks either name,
	 * both cookies are written again from the loaded fields. The check is a substring test, so any
	 * cookie text containing those words counts as present.
	 */
	private void initCookieManager() {
		cookieSyncManager = CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		if (isLogin()) {
			String cookie = cookieManager.getCookie(COOKIEURL);
			//cookie: username=user; path=/; password=xxx; path=/
			if (cookie == null || !cookie.contains("username") || !cookie.contains("password")) {
				AzkHelper.showLog("初始化cookie");
				setCookie(username, password);
			}
		}
		
		showCookie();
	}
	
	private void showCookie() {
		String cookie = cookieManager.getCookie(COOKIEURL);
		AzkHelper.showLog("cookie:" + cookie);
	}

	/**
	 * Clears every WebView cookie, city and loc included, not just the login ones, then syncs so
	 * the removal is persisted.
	 */
	private void removeCookie() {
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		cookieSyncManager.sync();
	}
	
	/**
	 * Writes username and password as separate cookies that expire one year from now, using
	 * Date.toString of the current time plus a year; sync pushes them to persistent storage.
	 */
	private void setCookie(String username, String password) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, 1);
		String expireDate = calendar.getTime().toString();
		cookieManager.setCookie(COOKIEURL,
				"username=" + username + "; path=/; expires=" + expireDate);
		cookieManager.setCookie(COOKIEURL, 
				"password=" + password + "; path=/; expires=" + expireDate);
		cookieSyncManager.sync();
		
		showCookie();
	}
	
	/**
	 * The city name is URL-encoded as UTF-8 so non-ASCII names fit in a cookie value; if encoding
	 * throws, the raw name is kept. Coordinates, when present, go into a separate loc cookie as a
	 * JSON array such as [a,b]. It needs initCookieManager to have run first.
	 */
	public void setCityCookie(City city) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, 1);
		String expireDate = calendar.getTime().toString();

		String encodeCityString = city.getName();
		try {
			encodeCityString = URLEncoder.encode(encodeCityString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			AzkHelper.showErrorLog(e);
		}
		cookieManager.setCookie(COOKIEURL,
				"city=" + encodeCityString + "; path=/; expires=" + expireDate);
		double[] loc = city.getLoc();
		if (loc != null) {
			cookieManager.setCookie(COOKIEURL,
					"loc=" + JSON.toJSONString(city.getLoc()) + "; path=/; expires=" + expireDate);
		}
		cookieSyncManager.sync();
		
		showCookie();
	}
	
	/**
	 * Rebuilds the city cookies from the City JSON saved under pref_city; a missing value is
	 * skipped and a parse error is logged rather than stopping startup.
	 */
	private void initCityCookie() {
		try {
			String cityString = AzkHelper.getStringPref(getApplicationContext(), getString(R.string.pref_city));
			if (!TextUtils.isEmpty(cityString)) {
				AzkHelper.showLog("initCityCookie city json: " + cityString);
				City city = JSONObject.parseObject(cityString, City.class);
				setCityCookie(city);
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}

	/**
	 * Static, so JPush setup runs once per process even if initJpush is called again; the alias is
	 * set here only when a username was loaded, otherwise setUserName sets it at sign-in.
	 */
	private static boolean jpushInitied = false;
	public void initJpush() {
		if (!jpushInitied) {//避免未登陆的时候注册set alias
			AzkHelper.showLog("极光推送初始化");
			AzkHelper.showLog("jpush", "极光推送初始化");
			JPushInterface.init(this);//初始化
			/**
			 * this: context
			 * 1 - 5
			 * R.drawable.ic_launcher
			 */
			BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
			builder.statusBarDrawable = R.drawable.ic_launcher;
			// Registers this builder under id 1, giving notifications built with it the launcher
			// icon in the status bar.
			JPushInterface.setPushNotificationBuilder(1, builder);
			
			if (!TextUtils.isEmpty(username)) {
				setJpushAlias();
			}
			jpushInitied = true;
		}
	}

	/**
	 * Uses the username as the JPush alias so pushes can target this account; tags are left null.
	 */
	private void setJpushAlias() {
		AzkHelper.showLog("jpush", "username: " + username);
		JPushInterface.setAliasAndTags(this, username, null);
	}

	private void initImageLoader() {
		AzkHelper.showLog("ImageLoader图片加载器初始化");

		// maxHeap is in MB and picks quality: at 256 or more images use ARGB_8888, power-of-two
		// sampling and 3 loader threads at priority NORM_PRIORITY-1 (4); below that, e.g. 128,
		// they use RGB_565, integer sampling and 2 threads at priority 3.
		long maxHeap = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		AzkHelper.showLog("maxHeap: " + maxHeap);
		// Roughly a quarter of the heap, in bytes, becomes the memory cache size.
		int maxMemory = (int) Runtime.getRuntime().maxMemory() / 4;
		DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
		displayBuilder.showImageOnLoading(R.drawable.ic_stub)
			.bitmapConfig(maxHeap >= 256 ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565)
			//ARGB_8888占用内存比较大。如果该图片是没有透明度的广告图等，可以使用RGB_565，就不用考虑像素遮罩的问题了
			.imageScaleType(maxHeap >= 256 ? ImageScaleType.IN_SAMPLE_POWER_OF_2: ImageScaleType.IN_SAMPLE_INT)
			//显示质量评估 ImageScaleType
			.cacheInMemory(true)
			.cacheOnDisc(true);
		defaultOptions = displayBuilder.build();
		// Same caching as the default options but with no loading placeholder.
		DisplayImageOptions.Builder noStub = new DisplayImageOptions.Builder();
		noStub.cacheInMemory(true)
			.cacheOnDisc(true);
		noStubOptions = noStub.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		        .memoryCacheExtraOptions(Constants.IMAGE_SIZE, Constants.IMAGE_SIZE)
				.threadPriority(Thread.NORM_PRIORITY - (maxHeap >= 256 ? 1:2))
				//避免load过多后界面卡死
				.threadPoolSize(maxHeap >= 256 ? 3:2)
				.memoryCacheSize(maxMemory)
				.memoryCache(new WeakMemoryCache())
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileCount(100)
				.denyCacheImageMultipleSizesInMemory()
				.defaultDisplayImageOptions(defaultOptions)
				.build();
        ImageLoader.getInstance().init(config);
        
        // Reuses displayBuilder after defaultOptions was built, so avatars keep its placeholder,
        // bitmap and scale settings and add corners rounded with radius 8.
        avatarOptions = displayBuilder
    			.displayer(new RoundedBitmapDisplayer(8))
    			.build();
	}

	public LocationClient mLocationClient;
	public BMapManager mBMapMan;
	public int mapCount;
	public BDLocation bdLocation;//初始化后返回地址

	/**
	 * Configures location with GPS on, priority 2 (network first, per the comment), full address
	 * results and gcj02 coordinates, keyed by the BAIDU_KEY meta-data; the client is configured
	 * here but not started.
	 */
	public void initMap() {
		AzkHelper.showLog("百度地图初始化");
		mLocationClient = new LocationClient(this);
		LocationClientOption locationClientOption = new LocationClientOption();
		locationClientOption.setProdName(getString(R.string.app_name));//设置产品线名称。
		locationClientOption.setOpenGps(true);//打开gps
		locationClientOption.setPriority(2);//网络定位优先
		locationClientOption.setAddrType("all");//返回的定位结果包含地址信息
		locationClientOption.setCoorType("gcj02");//返回的定位结果坐标系为gcj02
		mLocationClient.setLocOption(locationClientOption);
		mLocationClient.setAK(getBaiduKey());

		initBMapManager();
	}
	
	/**
	 * Creates the map manager once; the null check stops a second init, and onTerminate resets the
	 * field after destroy. The listener only logs, for network error code 2 and key failure code
	 * 300.
	 */
	public void initBMapManager() {
		if (mBMapMan == null) {
			mBMapMan = new BMapManager(this);
			String BAIDU_KEY = getBaiduKey();
			AzkHelper.showLog("初始化BMapManager, BAIDU_KEY: " + BAIDU_KEY);
            mBMapMan.init(BAIDU_KEY, new MKGeneralListener() {
                @Override
                public void onGetNetworkState(int iError) {
                	//2: 网络连接错误
                	if (iError == 2) {
                		AzkHelper.showErrorLog("您的网络出错啦！");
                	}
                }
                @Override
                public void onGetPermissionState(int iError) {
                	//300: key验证未通过
                	if (iError == 300) {
                		AzkHelper.showLog("请输入正确的百度授权Key");
                	}
                }
            });
        }
	}
	
	private String getBaiduKey() {
		String BAIDU_KEY = AzkHelper.getMetaData(getApplicationContext(), "BAIDU_KEY");
		return BAIDU_KEY ;
	}

	public String getUsername() { return username; }
	/**
	 * Persists and updates the name, then rebinds the JPush alias to it.
	 */
	public void setUserName(String username) {		
		AzkHelper.setStringPref(this, "username", username );
		this.username = username;
		setJpushAlias();
	}

	public String getPassword() { return password; }
	public void setPassword(String password) { 
		AzkHelper.setStringPref(this, "password", password );
		this.password = password;
	}

	public String getNickname() { return nickname; }
	public void setNickname(String nickname) {
		AzkHelper.setStringPref(this, "nickname", nickname );
		this.nickname = nickname;
	}


	/**
	 * Full sign-in: stores the nickname, then the credentials in preferences, fields and Http,
	 * then writes the login cookies for WebView pages.
	 */
	public void setUser(String username, String password, String nickname) {
		setNickname(nickname);
		setUser(username, password);
		setCookie(username, password);
	}

	/**
	 * Leaves cookies untouched; use the three-argument form when WebView pages also need the
	 * login.
	 */
	public void setUser(String username, String password) {
		setUserName(username);
		setPassword(password);
		Http.setUser(username, password);
	}

	/**
	 * Undoes what setUser wrote in Http, preferences, fields and cookies, and clears the saved
	 * access token; removeCookie also drops the city cookies.
	 */
	public void removeUser() {
		Http.clearUser();

		AzkHelper.removePref(this, "username");
		AzkHelper.removePref(this, "password");
		AzkHelper.removePref(this, "nickname");
		username = "";
		password = "";
		nickname = "";
		//登录方式
		AccessTokenKeeper.clear(getApplicationContext());
		removeCookie();
	}
	
	/**
	 * Like removeUser but also clears the QQ token and keeps username in the field, so isLogin
	 * returns false because password is empty while isYourself can still match that name.
	 */
	public void removeUser2() {
		Http.clearUser();

		AzkHelper.removePref(this, "username");
		AzkHelper.removePref(this, "password");
		AzkHelper.removePref(this, "nickname");
		password = "";
		nickname = "";
		//登录方式
		AccessTokenKeeper.clear(getApplicationContext());
		AccessTokenKeeperForQQ.clear(getApplicationContext());
		removeCookie();
	}


	/**
	 * Signed in means both username and password are non-empty.
	 */
	public boolean isLogin() {
		boolean ret = true;

		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			ret = false;
		}

		return ret;
	}

	/**
	 * Compares the stored username with the user's id; false when signed out or when user is null.
	 */
	public boolean isYourself(UserNew user) {
		boolean ret = false;

		if (!TextUtils.isEmpty(username) && user != null) {
			ret = username.equals(user.getId());
		}

		return ret;
	}

	/**
	 * Same check for the User model.
	 */
	public boolean isYourself(User user) {
		boolean ret = false;

		if (!TextUtils.isEmpty(username) && user != null) {
			ret = username.equals(user.getId());
		}

		return ret;
	}


	@Override
	public void onLowMemory() {
		AzkHelper.showLog("onLowMemory");
		super.onLowMemory();
	}
	
	/**
	 * Uses the user agent prepared earlier in onCreate; credentials are passed only when both are
	 * present, the same rule as isLogin.
	 */
	private void initHttp() {
		AzkHelper.showLog("httpClient初始化");
		Http.initHttp(AzkHelper.sAzkUserAgent);
		Http.setBaseUrl(Api.API_URL);
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			Http.setUser(username, password);
		}
	}

    /**
     * Destroys the map manager and clears the static instance before the framework teardown.
     */
    @Override  
    public void onTerminate() {
    	instance = null;
		if (mBMapMan!=null) {
			mBMapMan.destroy();
			mBMapMan=null;
		}
        super.onTerminate();
    }

}
