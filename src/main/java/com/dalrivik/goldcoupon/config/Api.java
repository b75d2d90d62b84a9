/*
 * Builds every server URL from one base host. The base comes from the system property api.base,
 * which is read once when this class is initialised, so setting the property later changes
 * nothing. API endpoints sit under API_URL, while web pages and the APK download sit directly
 * under BASE_URL. Constants that contain %s are String.format templates that take one id. For
 * example, PHOTO_DETAIL formatted with "42" becomes API_URL + "/stories/42". Because the values
 * come from a method call, they are not compile-time constants and are not inlined into callers.
 */
package com.dalrivik.goldcoupon.config;

/**
 * 服务器地址。所有地址都由一个主机地址拼成，主机地址取系统属性 api.base，
 * 没有设置时用默认主机（运行和测试时指向本地的服务）。
 * 用 String.format 的地址含一个 %s。
 */
public final class Api {

	//修改此处自定义接口地址
	public static final String BASE_URL = System.getProperty("api.base", "http://api.coupon-app.example");
	/**
	 * Every endpoint below except the web pages and the APK is built on this prefix.
	 */
	public static final String API_URL = BASE_URL + "/octopus/v1";

	//网页
	public static final String ACTIVITY_URL = BASE_URL + "/activities";
	/**
	 * Web page paths are joined to BASE_URL, not to API_URL.
	 */
	public static final String ACTIVITY_NEW_URL = BASE_URL + "/topics";
	//新版本安装包
	public static final String APK_URL = BASE_URL + "/download/app.apk";

	//启动、帐号
	public static final String ONSTART = API_URL + "/onstart";
	/**
	 * Weibo and QQ sign-in use separate paths under /signin.
	 */
	public static final String SIGNIN = API_URL + "/signin/weibo";
	public static final String SIGNIN_QQ = API_URL + "/signin/qq";
	public static final String ACCOUNT = API_URL + "/account";
	public static final String UPDATE_SETTING = API_URL + "/account/settings";
	public static final String ADD_AIMEIWEI = API_URL + "/official_account/follow";
	public static final String FEEDBACK = API_URL + "/feedback";

	//用户
	public static final String USER = API_URL + "/users/%s";
	/**
	 * Unlike USER, this needs no String.format.
	 */
	public static final String USERS = API_URL + "/users";
	public static final String RECOMMEND_USER = API_URL + "/recommended_users";
	public static final String NEAR_USER = API_URL + "/nearby/users";
	public static final String SEARCH_USER = API_URL + "/user_search";
	/**
	 * Template that takes the user id.
	 */
	public static final String WEIBO_USER = API_URL + "/users/%s/weibo_friends";
	public static final String ADDFRIENDS = API_URL + "/suggested_friends";
	public static final String FOLLOWING_LIST = API_URL + "/friendships/following";
	public static final String FOLLOWER_LIST = API_URL + "/friendships/followers";
	public static final String ADD_FRIEND = API_URL + "/friendships";
	/**
	 * Same path string as ADD_FRIEND; the two constants cannot be told apart by URL alone.
	 */
	public static final String DEL_FRIEND = API_URL + "/friendships";
	public static final String ME_DIARY_V2 = API_URL + "/diary";
	public static final String WANT_LIST = API_URL + "/wants";
	public static final String MESSAGES = API_URL + "/messages";
	public static final String MESSAGES_PULL = API_URL + "/messages/pull";

	//新浪微博
	public static final String WEIBO_FRINEDS = API_URL + "/weibo/friends";
	public static final String SEND_INVITE_WEIBO = API_URL + "/weibo/invite";
	/**
	 * Template that takes the story id; SEND_FOOD_TO_WEIBO takes a food id instead.
	 */
	public static final String SEND_TO_WEIBO = API_URL + "/stories/%s/share";
	public static final String SEND_FOOD_TO_WEIBO = API_URL + "/foods/%s/share";
	public static final String SEND_SCHEDULE_TO_WEIBO = API_URL + "/schedule/share";
	//微信分享积分
	public static final String WEIXIN_POINT = API_URL + "/points/weixin";

	//照片（story）
	public static final String FOLLOWING = API_URL + "/feeds/following";
	public static final String HOT_NEWEST = API_URL + "/newest_stories";
	public static final String PHOTO_DETAIL = API_URL + "/stories/%s";
	/**
	 * Same path template as PHOTO_DETAIL.
	 */
	public static final String DEL_POST = API_URL + "/stories/%s";
	public static final String WANT = API_URL + "/stories/%s/want";
	public static final String UNWANT = API_URL + "/stories/%s/unwant";
	public static final String POST_COMMENT = API_URL + "/stories/%s/comments";
	public static final String UPLOAD_FOOD_V2 = API_URL + "/stories";

	//菜
	public static final String FOOD_DETAIL_V2 = API_URL + "/foods/%s";
	/**
	 * The food templates from here down take the food id.
	 */
	public static final String PHOTO_COMMENTS = API_URL + "/foods/%s/stories";
	public static final String PHOTO_STREAM = API_URL + "/foods/%s/stream";
	public static final String WANTUSER_LIST = API_URL + "/foods/%s/want_users";
	public static final String WANT_FOOD = API_URL + "/foods/%s/want";
	public static final String UNWANT_FOOD = API_URL + "/foods/%s/unwant";
	public static final String FOODS_HOTTEST = API_URL + "/hottest_foods";
	public static final String FOODS_LATEST = API_URL + "/latest_foods";
	public static final String TAGS = API_URL + "/tags/%s/foods";

	//店
	public static final String SHOP_DETAIL = API_URL + "/shops/%s";
	public static final String SHOP_SEARCH = API_URL + "/shops";
	/**
	 * Same path as SHOP_SEARCH.
	 */
	public static final String ADD_SHOP = API_URL + "/shops";
	public static final String SHOP_NEARBY = API_URL + "/nearby/shops";
	public static final String SHOP_FOOD = API_URL + "/shops/%s/foods";
	public static final String SHOP_FOOD_SEARCH = API_URL + "/shops/%s/food_search";
	/**
	 * Same path template as SHOP_FOOD.
	 */
	public static final String ADD_SHOP_FOOD = API_URL + "/shops/%s/foods";
	//没有店时
	public static final String SHOP_FOOD2 = API_URL + "/foods";
	/**
	 * Like SHOP_FOOD_SEARCH, but with no shop id to format in.
	 */
	public static final String SHOP_FOOD_SEARCH2 = API_URL + "/food_search";
	public static final String ADD_SHOP_FOOD2 = API_URL + "/foods";

	//行程
	public static final String SCHEDULE_LIST = API_URL + "/schedule";
	public static final String SCHEDULE_MAP = API_URL + "/schedule/map";
	public static final String ADD_TO_SCHEDULE = API_URL + "/schedule/add";
	public static final String REMOVE_FROM_SCHEDULE = API_URL + "/schedule/remove";

	//搜索、发现
	public static final String SEARCH = API_URL + "/search";
	public static final String SUPPORT_CITY = API_URL + "/cities";
	public static final String EXPLORE = API_URL + "/explore";
	public static final String EXPLORE_WANT = API_URL + "/explore/wants";
	public static final String DISTRICTS_CATEGORIES = API_URL + "/districts_categories";

	/**
	 * Private so that the class is never instantiated.
	 */
	private Api() {
	}
}
