/*
 * Shows one food shop and its dishes: a square, swipeable pager of dish photos above the shop's
 * address, phone, price, rating, offers and review links. onCreate wires the views, then doTask
 * fetches the shop JSON once; httpCallback parses it into a FoodShop, fills the pager and shop
 * views, and stores the shop id and name. Each page change calls initExtraContent and resets the
 * schedule button from that dish, so dish-level views always follow the pager's current item.
 * Sharing goes from the share button through rtAction to ShareDetail or shareToWeixin, and a
 * broadcast receiver then fires weixinPointTask; onDestroy cancels both tasks and unregisters that
 * receiver.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseFragmentActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.fragment.FoodShopFragment;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.Comment;
import com.dalrivik.goldcoupon.model.Coupon;
import com.dalrivik.goldcoupon.model.Deal;
import com.dalrivik.goldcoupon.model.FoodPhoto;
import com.dalrivik.goldcoupon.model.FoodShop;
import com.dalrivik.goldcoupon.model.FoodStoryPhoto;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.BitmapUtil;
import com.dalrivik.goldcoupon.utils.BroadcastUtil;
import com.dalrivik.goldcoupon.utils.CommonListenerUtil;
import com.dalrivik.goldcoupon.utils.GeoAddress;
import com.dalrivik.goldcoupon.utils.LoginUtils;
import com.dalrivik.goldcoupon.utils.MapUtil;
import com.dalrivik.goldcoupon.utils.ScheduleAction;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.dalrivik.goldcoupon.utils.WeixinUtil;
import com.dalrivik.goldcoupon.widget.CustomScrollView2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 美食详情，美食店及其美食
 *
 */
public class FoodDetailActivity extends BaseFragmentActivity {

	
	/**
	 * Taken from the last path segment of the launch URI, or else the "food_id" extra; the detail
	 * request only uses it when shopId is empty.
	 */
	private String foodId;
	
	private ViewPager viewPager;

	private DalrivikTask dalrivikTask;
	private View loadingView;
	private ImageLoader imageLoader;

	private TextView addressTextView;
	private View addressWrapperView;
	private View addressArrowView;
	private TextView priceTextView;
	private TextView telTextView;
	private View dianpingCouponWrapper;
	private View dianpingCommentView;
	private View dianpingCommentArrowView;
	private TextView scheduleButton;
	private View shareButton;
	private ScheduleAction scheduleAction;
	/**
	 * Starts as the "shop_id" extra and is overwritten by the loaded shop's id in initVariable, so
	 * the feedback screen gets the server value once loading has succeeded.
	 */
	private String shopId;
	private TextView shopnameTextView;
	private TextView shopnameTextView2;
	/**
	 * Stays null until initVariable runs after a successful load; share text, titles and review
	 * lists read it at click time.
	 */
	private String shopName;
	private CustomScrollView2 scrollview;
	
	private BroadcastReceiver shareReceiver;
	private IWXAPI api;
	private DalrivikTask weixinPointTask;
	
	/**
	 * Fixed description text sent with every WeChat share from this screen.
	 */
	private String shareDescription = "这道菜我觉得很好吃，推荐给你！";

	/**
	 * Plays two roles: it is the server's "no value" text for an address, and it is the
	 * placeholder this screen shows for a missing address, phone or price; setAddressText hides
	 * the arrow when it sees it.
	 */
	private final String emptyAddressString = "暂无";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A link launch such as ".../food/123" yields foodId "123" and also records an analytics
		// event; an intent launch uses the extra instead.
		Uri uri = getIntent().getData();
		if (uri != null) {
			foodId = uri.getLastPathSegment();
			// 友盟 - 网页点击次数
			HashMap<String, String> sHashMap = new HashMap<String, String>();
			sHashMap.put("name", "网页");
			MobclickAgent.onEvent(getActivity(), "菜详情", sHashMap);
		} else {
			foodId = getIntent().getStringExtra("food_id");
		}
		
		shopId = getIntent().getStringExtra("shop_id");
		
		AzkHelper.showLog("shopId: " + shopId);
		AzkHelper.showLog("foodId: " + foodId);
		
		// With neither id there is nothing to request, so the activity closes before any view,
		// receiver or task exists; onDestroy then finds shareReceiver null and skips
		// unregistering.
		if ( TextUtils.isEmpty(foodId) && TextUtils.isEmpty(shopId) ) {
			finish();
		}
		else {
			setContentView(R.layout.food_shop_detail);
			
			// setViewParam, called from initView, reads the screen width, so the metrics must be
			// set first.
			if (!ScreenMetrics.inited) {
				ScreenMetrics.setMetrics(getActivity());
			}
			
			imageLoader = ImageLoader.getInstance();

			// initView must run before the ScheduleAction is built and before doTask, because it
			// assigns scheduleButton and the views that the load callback writes into.
			initView();
			loadingView = findViewById(R.id.loading);
			
			api = WeixinUtil.initWexinApi(this);
			
			initUploadedReceiver();
			
			scheduleAction = new ScheduleAction(scheduleButton, this);
				
			doTask();
			
		}

	}

	/**
	 * Does nothing unless a share template is stored in preferences; its SHOP_NAME, FOOD_NAME and
	 * FOOD_ID markers are replaced with this shop and the chosen dish, and any failure while
	 * building the dialog is only logged.
	 */
	public void rtAction(final String imageUrl, final String foodId, final String foodName) {
		String wb_shared_text = AzkHelper.getStringPref(getApplicationContext(), getString(R.string.pref_wb_food_shared_text));
		AzkHelper.showLog("wb_shared_text: " + wb_shared_text);
		
		if (!TextUtils.isEmpty(wb_shared_text)) {
			final String shareText = wb_shared_text.replace("SHOP_NAME", shopName).replace("FOOD_NAME", foodName).replace("FOOD_ID", foodId); 
			try {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				// Without a Sina login only the two WeChat targets are offered: item 0 shares to a
				// friend chat (shareToFriend false) and item 1 to the timeline (true).
				if (!LoginUtils.isSinaLogin(this)) {
					
					final String[] shareItems = {"微信好友", "微信朋友圈"};
					builder.setItems(shareItems,
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog, int which) {
									
									switch (which) {
									case 0:
										shareToWeixin(false, foodId, foodName);
										break;
									case 1:
										shareToWeixin(true, foodId, foodName);
										break;
									default:
										break;
									}
									
								}
								
							})
					.show();
					
				} else {
				
					// With a Sina login Weibo is always item 0; items 1 and 2 exist only when the
					// WeChat app is installed, so the case indexes below line up with this array.
					String[] shareItems = {"新浪微博"};
					if (api.isWXAppInstalled()) {
						shareItems = new String[]{"新浪微博", "微信好友", "微信朋友圈"};
					}
					
					AlertDialog alertDialog = builder.setItems(shareItems,
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog, int which) {
									
									switch (which) {
									case 0:
										// ShareDetail receives the dish image, the filled
										// template, the food id and the share URL built from the
										// share_food_url format.
										Intent shareIntent = new Intent(getActivity(), ShareDetail.class);
										shareIntent.putExtra("image_url", imageUrl);
										shareIntent.putExtra("text", shareText);
										shareIntent.putExtra("food_id", foodId);
										String shareUrl = getString(R.string.share_food_url, foodId);
										shareIntent.putExtra("url", shareUrl);
										startActivity(shareIntent);
										break;
									case 1:
										shareToWeixin(false, foodId, foodName);
										break;
									case 2:
										shareToWeixin(true, foodId, foodName);
										break;
									default:
										break;
									}
									
								}
								
							})
					.show();
					
					// Only this dialog can be dismissed by a tap outside it; the WeChat-only
					// dialog keeps the default.
					if (alertDialog != null) {
						alertDialog.setCanceledOnTouchOutside(true);
					}
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

	}
	
	/**
	 * The thumbnail comes from the pager's current page, not from the foodId argument, and only
	 * from the image loader's disk cache; if that image was never cached, a null bitmap is passed
	 * on.
	 */
	protected void shareToWeixin(boolean shareToFriend, String foodId, String foodName) {

		String popularImageUrl = "";
		if (viewPager.getAdapter() != null) {
			FoodShopAdapter foodShopAdapter = (FoodShopAdapter) viewPager.getAdapter();
			FoodPhoto foodPhoto = foodShopAdapter.getFoodPhoto(viewPager.getCurrentItem());
			if ( foodPhoto != null && foodPhoto.getFoodStory() != null ) {
				popularImageUrl = foodPhoto.getFoodStory().getImageUrl();
			}
		}
		
		// For shop "A" and dish "B" the title is "A的B".
		String title = shopName + "的" + foodName;
			
		File imageFile = imageLoader.getDiscCache().get(popularImageUrl);
		Bitmap thumbBmp = null;
		if (imageFile != null && imageFile.exists()) {
			thumbBmp = BitmapUtil.getWXThumbBitmap(Uri.fromFile(imageFile), this);
		}
		String shareUrl = getString(R.string.share_food_url, foodId);
		WeixinUtil.shareToWeixin(getActivity(), api, shareToFriend, shareUrl, title, shareDescription, thumbBmp);
	}

	/**
	 * The receiver runs weixinPointTask after a WeChat share is reported; it is kept so onDestroy
	 * can unregister it.
	 */
	private void initUploadedReceiver() {
		shareReceiver = BroadcastUtil.initWeixinUploadedReceiver(this, new Runnable() {
			
			@Override
			public void run() {
				weixinPointTask();
			}
		});
	}

	/**
	 * Expects a "point" field that itself holds a JSON string with "amount" and "word"; if either
	 * is missing, getString throws, the error is logged and no tip is shown.
	 */
	private DalrivikTask.AbstractHttpCallback weixinPointCallback = new DalrivikTask.AbstractHttpCallback(){

		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("ret: " + returnString);
			
			try {
				String sPoint = new JSONObject(returnString).getString("point");

				if ( !TextUtils.isEmpty(sPoint) ) {
					JSONObject pointObject = new JSONObject(sPoint);
					String amount = pointObject.getString("amount");
					String text = pointObject.getString("word");
					
					AzkHelper.showPointTips(getActivity(), amount, text);
					
				}
				
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
				
		}


		@Override
		public Response doHttp(String... params) throws IOException {
			
			// The current time is sent and is also hashed with a fixed string and the username, so
			// each request carries a different signature.
			long timeInMillis = Calendar.getInstance().getTimeInMillis();
			
			return Http.post(Api.WEIXIN_POINT)
			.with("datetime", timeInMillis)
			.with("hex", AzkHelper.md5(timeInMillis + "HEX_SALT_PLACEHOLDER" + AzkHelper.getApp(getActivity()).getUsername()))
			.go();
		}

	};

	/**
	 * Each call replaces the field, so onDestroy can cancel only the most recent point request.
	 */
	private void weixinPointTask() {
		weixinPointTask = new DalrivikTask(this, weixinPointCallback);
		weixinPointTask.execute("");
	};

	private void initView() {
		
		addressTextView = (TextView) findViewById(R.id.address);
		addressWrapperView = findViewById(R.id.address_wrapper);
		priceTextView = (TextView) findViewById(R.id.price);
		telTextView = (TextView) findViewById(R.id.tel);
		dianpingCouponWrapper = findViewById(R.id.coupon_wrapper);
		dianpingCommentView = findViewById(R.id.dianping_comment);
		dianpingCommentArrowView = findViewById(R.id.comment_arrow);

		initViewPager();
		
		scheduleButton = (TextView) findViewById(R.id.schedule_button);
		scheduleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// 友盟 - 放入行程
				HashMap<String, String> sHashMap = new HashMap<String, String>();
				sHashMap.put("name", "放入行程");
				MobclickAgent.onEvent(getActivity(), "菜店页", sHashMap);
				
				// Logged-out users get the login dialog instead of a schedule change.
				if (!LoginUtils.isLogin(getActivity())) {
					AzkHelper.showLoginDialog(v.getContext());
				} else {
					
					if (viewPager.getAdapter() != null) {
						FoodShopAdapter foodShopAdapter = (FoodShopAdapter) viewPager.getAdapter();
						FoodPhoto foodPhoto = foodShopAdapter.getFoodPhoto(viewPager.getCurrentItem());
						
						if ( foodPhoto != null ) {
							String curFoodId = foodPhoto.getId();

							AzkHelper.showLog("curFoodId: " + curFoodId);
							
							// The current flag is passed before it is flipped, and the local copy
							// is toggled at once without waiting for the server, so returning to
							// this page shows the new state.
							scheduleAction.scheduleHandler(curFoodId, foodPhoto.isInTodo());
							
							foodPhoto.setInTodo(!foodPhoto.isInTodo());
		
						}
					}
					
				}
			}


		});
		
		shareButton = findViewById(R.id.share_button);
		if (shareButton != null) {
			shareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// 友盟 - 分享
					HashMap<String, String> sHashMap = new HashMap<String, String>();
					sHashMap.put("name", "分享");
					MobclickAgent.onEvent(getActivity(), "菜店页", sHashMap);
					
					if (viewPager.getAdapter() != null) {
						FoodShopAdapter foodShopAdapter = (FoodShopAdapter) viewPager.getAdapter();
						FoodPhoto foodPhoto = foodShopAdapter.getFoodPhoto(viewPager.getCurrentItem());
						
						// A dish without a story has no image URL to share, so that case is only
						// logged.
						if ( foodPhoto != null && foodPhoto.getFoodStory() != null ) {
							rtAction(foodPhoto.getFoodStory().getImageUrl(),
									foodPhoto.getId(),
									foodPhoto.getName());
						} else {
							AzkHelper.showErrorLog("foodPhoto.getFoodStory() null");
						}
					}

				}
			});
		}

		shopnameTextView = (TextView) findViewById(R.id.shop_name);
		shopnameTextView2 = (TextView) findViewById(R.id.shop_name2);
		scrollview = (CustomScrollView2) findViewById(R.id.scroll_view);
		
		UIUtil.backToTopScrollView(this, scrollview);
		
		// The button's visibility is driven by the scroll listener below; on click it reads shopId
		// at that moment.
		final View correctView = findViewById(R.id.correct_action);
		correctView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), Feedback.class);
				intent.putExtra("shop_id", shopId);
				startActivity( intent );
			}
		});
		
		scrollview.setOnScrollViewListener(new CustomScrollView2.OnScrollViewListener() {
			
			@Override
			public void onScrollChanged(ScrollView v, int l, int t, int oldl, int oldt) {
				View view = scrollview.getChildAt(0);
				int d = view.getBottom();
				int scrollY = scrollview.getScrollY();
				d -= scrollY + scrollview.getHeight() ;
				
				View shopView = findViewById(R.id.shop_info);
				int top = shopView.getTop();
				
				if ( d > 20 && scrollY < top) {
					correctView.setVisibility(View.GONE);
				} else {
					correctView.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
	}

	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.view_pager);

		// Makes the pager a square as wide as the screen by editing its layout params before the
		// first layout.
		setViewParam(viewPager);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				if (viewPager.getAdapter() != null) {
					FoodShopAdapter foodShopAdapter = (FoodShopAdapter) viewPager.getAdapter();
					FoodPhoto foodPhoto = foodShopAdapter.getFoodPhoto(pos);
					
					if ( foodPhoto != null ) {
						initExtraContent(foodPhoto);
						
						boolean isInToDo = foodPhoto.isInTodo();
						AzkHelper.showLog("isInToDo: " + isInToDo);
						
						ScheduleAction.changeScheduleButtonStatus(isInToDo ? "1" : "0" , false, scheduleButton);

					}
				}

			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		// Counts a touch as a tap when the finger lifts within 50 px of where it went down on both
		// axes: down (100,100), up (130,80) is a tap, up (160,100) is a swipe. A tap opens
		// PhotoDetail for the story; returning false lets the pager still handle swipes.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			private float pointX;
			private float pointY;
			private int tolerance = 50;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				
				case MotionEvent.ACTION_DOWN:
					pointX = event.getX();
					pointY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					boolean sameX = pointX + tolerance > event.getX() &&  pointX - tolerance < event.getX();
					boolean sameY = pointY + tolerance > event.getY() &&  pointY - tolerance < event.getY();
					if (sameX && sameY) {
						if (viewPager.getAdapter() != null) {
							
							try {
								
							FoodShopAdapter foodShopAdapter = (FoodShopAdapter) viewPager.getAdapter();
							FoodPhoto foodPhoto = foodShopAdapter.getFoodPhoto(viewPager.getCurrentItem());
							FoodStoryPhoto foodStory = foodPhoto.getFoodStory();
							
							Intent intent = new Intent(getActivity(), PhotoDetail.class);
							intent.putExtra("story_id", foodStory.getId());
							getActivity().startActivity(intent);
							
							} catch (Exception e) {
								AzkHelper.showErrorLog(e);
							}
						}

					}
				default: break;
				}
				
				return false;
			}
		});
		
	}

	private void doTask() {

		// Any earlier request is cancelled before a new one starts, and the task controls the
		// loading view.
		BaseAsyncTask.cancelTask(dalrivikTask);
		dalrivikTask = new DalrivikTask(this, httpCallback);
		dalrivikTask.setLoading(loadingView);
		dalrivikTask.execute("");
		
	}

	private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback(){

		@Override
		public void doSuccess(String returnString) {

			try {
				// The whole response is handled in one try block, so a parse or data error stops
				// at that point and leaves the later views unfilled.
				FoodShop foodShop = com.alibaba.fastjson.JSONObject.parseObject(returnString, FoodShop.class);
				AzkHelper.showLog("foodshop id: " + foodShop.getId());

				ArrayList<FoodPhoto> foods = foodShop.getFoods();
				// A new adapter is built per load; its fragments show each dish's photo with an
				// "n/total" label.
				viewPager.setAdapter(new FoodShopAdapter(getSupportFragmentManager(), foods));
				
				if ( foods.size() > 0 ) {
					FoodPhoto foodPhoto = foods.get(0);
					initExtraContent(foodPhoto);
				}

				String address = foodShop.getAddress();

				// A real address is shown and opens the in-app map. loc holds longitude first, so
				// index 1 is passed as latitude; a missing or short loc falls back to 0,0.
				if (!TextUtils.isEmpty(address)
						&& !address.equals(emptyAddressString)) {

					AzkHelper.showLog("foodShop.getAddress(): " + address);
					
					setAddressText(address);
					
					double[] locArray = foodShop.getLoc();
					if ( locArray == null || locArray.length < 2 ) {
						locArray = new double[]{0, 0};
					}
					addressWrapperView.setOnClickListener(goStaticMapListener(foodShop.getName(), "" + address, locArray[1], locArray[0]));
				}
				else if (foodShop.getLoc() != null) {
					
					AzkHelper.showLog("foodShop.getLoc() exist");

					double[] locArray = foodShop.getLoc();
					if ( locArray != null && locArray.length == 2 ) {
						getAddress(locArray[1], locArray[0], foodShop.getName());
					}
					
				}
				else {
					AzkHelper.showLog("address loc null");
					setAddressText(emptyAddressString);
				}

				if (!TextUtils.isEmpty(foodShop.getTel())) {
					telTextView.setText(foodShop.getTel());
					telTextView.setOnClickListener(goTelListener(foodShop.getTel()));
				} else {
					telTextView.setText(emptyAddressString);
				}

				initDianpingCoupon(foodShop);
				
				// Both an empty average and "0" show the placeholder; "85" becomes "人均: ￥85".
				if (!TextUtils.isEmpty(foodShop.getAvgPrice())) {
					if ( foodShop.getAvgPrice().equals("0") ) {
						priceTextView.setText(emptyAddressString);
					} else {
						priceTextView.setText("人均: ￥" + foodShop.getAvgPrice());
					}
				} else {
					priceTextView.setText(emptyAddressString);
				}
				
				if (!TextUtils.isEmpty(foodShop.getName())) {
					shopnameTextView.setText(foodShop.getName());
					shopnameTextView2.setText(foodShop.getName());
				}

				// The header keeps its first child as the title, and the rating stars are appended
				// after it.
				ViewGroup dianpingHeaderGroup = (ViewGroup) findViewById(R.id.dianping_header);
				
				if ( dianpingHeaderGroup.getChildCount() > 1 ) {
					for (int i = 1; i < dianpingHeaderGroup.getChildCount(); i++) {
						dianpingHeaderGroup.removeViewAt(i);
					}
				}
				
				// A rating of 3 fills stars 1 to 3 and leaves 4 and 5 empty; zero or less leaves
				// all empty, and five or more fills all.
				int dpAvgRating = foodShop.getDpAvgRating();
				for (int i = 1; i <= 5; i++) {
					ImageView starView = new ImageView(getActivity());
					starView.setImageResource(i <= dpAvgRating ?
							R.drawable.ic_foodshop_stared : R.drawable.ic_foodshop_star);
					dianpingHeaderGroup.addView(starView);
				}

				// The arrow and the click to the full review list appear only when the shop has
				// reviews.
				if ( foodShop.getDpComments().size() > 0 ) {
					dianpingCommentArrowView.setVisibility(View.VISIBLE);
					dianpingCommentView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(getActivity(), DianpingCommentList.class);
							intent.putExtra("comments", foodShop.getDpComments());
							intent.putExtra("shop_name", shopName);
							
							startActivity( intent );
						}
					});
				} else {
					dianpingCommentArrowView.setVisibility(View.GONE);
					dianpingCommentView.setOnClickListener(null);

				}
				
				// The first dish sets the schedule button, matching page 0 of the new adapter,
				// since onPageSelected does not fire for the first page.
				FoodPhoto foodPhoto = foodShop.getFoods().get(0);
				if ( foodPhoto != null ) {
					boolean isInToDo = foodPhoto.isInTodo();
					AzkHelper.showLog("isInToDo: " + isInToDo);
					ScheduleAction.changeScheduleButtonStatus(isInToDo ? "1" : "0", false, scheduleButton);
				}
				
				// Runs last, so shopName and shopId change only when everything above succeeded.
				initVariable(foodShop);
					
			} catch (Exception e) {
				
				AzkHelper.showErrorLog(e);
			}
				
		}


		@Override
		public Response doHttp(String... params) throws IOException {

			// Starts a timer that end() stops under the same key.
			AzkHelper.time("food_detail");
			HashMap<String, Object> postHashMap = new HashMap<String, Object>();
			// A non-empty shopId takes priority and loads the shop; otherwise the food id is
			// formatted into the food detail endpoint.
			return Http.get( TextUtils.isEmpty(shopId) ? String.format(Api.FOOD_DETAIL_V2, foodId) 
					: String.format(Api.SHOP_DETAIL, shopId) ).with(postHashMap).go();
		}

		@Override
		public void end() {
			AzkHelper.timeEnd("food_detail");
		}
	};
	
	/**
	 * The arrow view is found on first use and cached; it is hidden when the text is the
	 * placeholder and shown for any real address.
	 */
	private void setAddressText(String text) {
		if (addressTextView != null) {
			
			addressTextView.setText(text);
			if (addressArrowView == null) {
				addressArrowView = findViewById(R.id.address_arrow);
			}
			if (addressArrowView != null) {
				addressArrowView.setVisibility(text.equals(emptyAddressString) ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	/**
	 * Opens the URL in whatever app handles ACTION_VIEW for it.
	 */
	private void goUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}
	
	/**
	 * Records a phone analytics event on each tap, then dials, or shows a toast if the number is
	 * empty.
	 */
	private View.OnClickListener goTelListener(final String tel) {

		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// 友盟 - 电话
				HashMap<String, String> sHashMap = new HashMap<String, String>();
				sHashMap.put("name", "电话");
				MobclickAgent.onEvent(getActivity(), "菜店页", sHashMap);
				
				if (TextUtils.isEmpty(tel)) {
					AzkHelper.showToast(getActivity(), "该店还未录入电话号码");
				} else {
					AzkHelper.tel(getActivity(), tel);
				}
			}
			
		};
	}
	
	/**
	 * GeoAddress runs on a new thread and results go back through runOnUiThread; nothing is posted
	 * once the activity is finishing. An empty result shows the placeholder.
	 */
	protected void getAddress(final double lat, final double lng, final String shopName) {


		new Thread(new Runnable() {

			@Override
			public void run() {

				final String addressString = GeoAddress.getAddress(lat, lng);
				AzkHelper.showLog("address: " + addressString);

				if ( isFinishing() ) return;
				
				if (!TextUtils.isEmpty(addressString) && !getActivity().isFinishing()) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							// Drops a trailing "邮政编码…" section and a leading "中国": "中国某市某路1号 邮政编码
							// 123456" becomes "某市某路1号".
							String address = addressString.replaceAll("\\s*邮政编码.+$", "")
					         .replaceAll("^中国", "");

						if ( addressTextView != null ) {
							setAddressText("" + address);
							addressWrapperView.setOnClickListener(goStaticMapListener(shopName, "" + address, lat, lng));
						}
						
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setAddressText(emptyAddressString);
						}
					});
				}
			}
		}).start();

	}
	
	
	/**
	 * Records a map analytics event, then opens the in-app map at the given name, address and
	 * coordinates.
	 */
	private View.OnClickListener goStaticMapListener(final String shopName, final String shopAddress, final double lat, final double lng) {

		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// 友盟 - 地图
				HashMap<String, String> sHashMap = new HashMap<String, String>();
				sHashMap.put("name", "地图");
				MobclickAgent.onEvent(getActivity(), "菜店页", sHashMap);
				
				MapUtil.goMapInApp(getActivity(), shopName, shopAddress, lat, lng);
				
			}
			
		};
	}
	
	/**
	 * Holds the shop's dish list; the state pager adapter recreates the fragments as pages come
	 * and go. Position 0 of 4 gets the label "1/4".
	 */
	private class FoodShopAdapter extends FragmentStatePagerAdapter {

		private ArrayList<FoodPhoto> dataList;
		
		public FoodShopAdapter(FragmentManager fm, ArrayList<FoodPhoto> dataList) {
			super(fm);
			this.dataList = dataList;
		}

		@Override
		public Fragment getItem(int position) {
			return FoodShopFragment.newInstance(((position + 1) + "/" + getCount()), dataList.get(position));
		}

		@Override
		public int getCount() {
			return dataList.size();
		}
		
		public FoodPhoto getFoodPhoto(int pos) {
			// Positions at or past the end give null, which every caller checks before use.
			return pos < getCount() ? dataList.get(pos) : null;
		}
		
	}
	
	/**
	 * When opened from a notification there is no screen behind this one, so back opens the main
	 * activity and closes this one.
	 */
	@Override
	public void onBackPressed() {
		
		if ( getIntent().getBooleanExtra("notification", false) ) {
			AzkHelper.goMainActivity(this);
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Both the detail and the point tasks are cancelled so their callbacks do not touch a
		// destroyed activity.
		BaseAsyncTask.cancelTask(dalrivikTask, weixinPointTask);
		
		if ( shareReceiver != null ) {
			unregisterReceiver( shareReceiver );
		}

	}

	/**
	 * Copies the loaded shop's name and id into the fields that sharing, reviews and feedback read
	 * later.
	 */
	private void initVariable(FoodShop foodShop) {
		shopName = foodShop.getName();
		shopId = foodShop.getId();
	}
	
	private void setViewParam(View v) {
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		int screenWidth = ScreenMetrics.getScreenWidthPX();
		layoutParams.width = screenWidth;
		layoutParams.height = screenWidth;
	}
	
	/**
	 * Fills the dish name and price, comment count, tags and the featured comment for one dish; it
	 * is called for the first dish after loading and again on each page change.
	 */
	public void initExtraContent(final FoodPhoto foodPhoto) {
		
		TextView foodnameTextView = (TextView) findViewById(R.id.food_name);
		String foodName = foodPhoto.getName();
				
		String priceText = foodPhoto.getPrice();
		
		if ( TextUtils.isEmpty(priceText) ) {
			foodnameTextView.setText(foodName + "");
		} else {
		
			// The colour span starts at foodName.length() + 1, just past the space: for "面 ￥12" it
			// starts at index 2 and covers "￥12".
			SpannableStringBuilder foodNameBuilder = new SpannableStringBuilder(foodName + " ￥" + priceText);
			foodNameBuilder.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.brown)),
					foodName.length() + 1, foodNameBuilder.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE
					);

			foodnameTextView.setText(foodNameBuilder );
		}
		
		int commentCount = foodPhoto.getCommentCount();
		TextView commentCountTextView = (TextView) findViewById(R.id.comment_count);
		AzkHelper.showLog("commentCount: " + commentCount);

		// A count of 12 shows "12条食评" with its first two characters in orange, and a tap opens
		// that dish's comment list; a count of zero hides the view.
		if ( commentCount == 0 ) {
			commentCountTextView.setVisibility(View.GONE);
		} else {
			commentCountTextView.setVisibility(View.VISIBLE);
			String commentDes = "条食评";
			SpannableStringBuilder commentCountBuilder = new SpannableStringBuilder(commentCount + commentDes);
			commentCountBuilder.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.orange)),
					0, (commentCount + "").length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE
					);
			commentCountTextView.setText(commentCountBuilder );
			
			commentCountTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), PhotoCommentList.class);
					intent.putExtra("food_id", foodPhoto.getId());
					intent.putExtra("shop_name", shopName);
					startActivity( intent );
				}
			});
		}

		ViewGroup tagsList = (ViewGroup) findViewById(R.id.tag_list);
		final String[] tags = foodPhoto.getTags(); 
		if ( tags != null && tags.length != 0 ) {
			tagsList.setVisibility(View.VISIBLE);
			
			// The tag row is cleared and rebuilt for each dish so tags from the previous page do
			// not stay behind.
			if ( tagsList.getChildCount() > 0 ) {
				tagsList.removeAllViews();
			}
			
			for (int i = 0; i < tags.length; i++) {
				View tagView = LayoutInflater.from(this).inflate(R.layout.item_tag, null);
				TextView tagTextView = (TextView) tagView.findViewById(R.id.tag_text);
				
				final String tag = tags[i];
				tagTextView.setText(tag + "");

				tagTextView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), TagFoodList.class);
						intent.putExtra("tag", tag);
						startActivity( intent );
					}
				});
				
				tagsList.addView(tagView);
			}
		} else {
			tagsList.setVisibility(View.GONE);
		}
		
		View commentWrapper = findViewById(R.id.comment_wrapper);

		final Comment comment = foodPhoto.getComment();
		// The comment block shows only when the dish has a featured comment; the nickname and
		// avatar open the author's profile.
		if ( comment != null ) {
            commentWrapper.setVisibility(View.VISIBLE);
            TextView commentTextView = (TextView) commentWrapper.findViewById(R.id.comment_text);
            TextView nicknameTextView = (TextView) commentWrapper.findViewById(R.id.comment_nickname);
            ImageView avatarImageView = (ImageView) commentWrapper.findViewById(R.id.comment_avatar);
            commentTextView.setText(""+ comment.getText());
            UserNew user = comment.getUser();
            if ( user != null ) {
                nicknameTextView.setText( ""+ user.getNickname() );
                imageLoader.displayImage(user.getAvatarUrl(), avatarImageView);
                
                nicknameTextView.setOnClickListener(CommonListenerUtil.userListener(user.getId(), getActivity()));
                avatarImageView.setOnClickListener(CommonListenerUtil.userListener(user.getId(), getActivity()));
            }
		} else {
            commentWrapper.setVisibility(View.GONE);
		}
		
	}

	/**
	 * The offers block is hidden only when the shop has no coupon, no deal and no reservation
	 * link; otherwise each missing option is greyed and made unclickable.
	 */
	private void initDianpingCoupon(final FoodShop foodShop) {
		final Coupon coupon = foodShop.getCoupon();
		final String reservation = foodShop.getReservation();
		final Deal deal = foodShop.getDeal();
		
		if ( coupon == null && deal == null
				&& TextUtils.isEmpty(reservation)) {
			dianpingCouponWrapper.setVisibility(View.GONE);
		} else {
			dianpingCouponWrapper.setVisibility(View.VISIBLE);
			
			TextView couponView = (TextView) findViewById(R.id.coupon);
			TextView dealView = (TextView) findViewById(R.id.deal);
			TextView reservationView = (TextView) findViewById(R.id.reservation);
			
			if ( coupon != null ) {
				couponView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						goUrl(coupon.getCouponUrl());
					}
				});
			} else {
				couponView.setTextColor(Color.parseColor("#959595"));
				couponView.setOnClickListener(null);
			}
			
			if ( deal != null ) {
				dealView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						try {
							// Strips everything up to the last hyphen, so the id "abc-123" gives
							// "tuandeal?id=123"; if no app can open that scheme, the thrown
							// exception leads to the deal's web URL instead.
							String uriString = "dianping://tuandeal?id=" + deal.getId().replaceAll(".+?-", "");
							AzkHelper.showLog("uriString: " + uriString);
							Uri url = Uri.parse(uriString);
							
							Intent intent = new Intent(Intent.ACTION_VIEW, url);
							startActivity(intent);

						} catch (Exception e) {
							AzkHelper.showErrorLog("没有安装点评应用，默认打开HTML5站");
							goUrl(deal.getUrl());
						}
					}
				});
			} else {
				dealView.setTextColor(Color.parseColor("#959595"));
				dealView.setOnClickListener(null);
			}
			
			if (!TextUtils.isEmpty(reservation)) {
				reservationView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						goUrl(reservation);
					}
				});
			} else {
				reservationView.setTextColor(Color.parseColor("#959595"));
				reservationView.setOnClickListener(null);
			}
		}
	}
	
}
