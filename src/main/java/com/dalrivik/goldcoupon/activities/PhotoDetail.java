/*
 * Shows one photo story, loaded by id, with its food, shop, author, comments and actions. onCreate
 * takes the id from the intent's data URI or its "story_id" extra, builds the views, starts a
 * location request and runs the detail request; photoDetailCallback then fills every view and
 * enables the want button and photo gestures. The current location is held on AzkApp as
 * bdLocation: it is sent with the detail request and also used to work out the shop distance on
 * the device. Comments typed in the bottom bar are posted and added at the top of the list. The
 * more-action dialog offers delete and share entries chosen by login state and ownership, and a
 * Weixin share broadcast triggers a points request.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.model.Comment;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.ShopNew;
import com.dalrivik.goldcoupon.model.StoryNew;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.BitmapUtil;
import com.dalrivik.goldcoupon.utils.BroadcastUtil;
import com.dalrivik.goldcoupon.utils.CommonListenerUtil;
import com.dalrivik.goldcoupon.utils.DatetimeHelper;
import com.dalrivik.goldcoupon.utils.LatLng;
import com.dalrivik.goldcoupon.utils.LoginUtils;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.dalrivik.goldcoupon.utils.ViewUtil;
import com.dalrivik.goldcoupon.utils.WeixinUtil;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PhotoDetail extends BaseActivity implements GPSLocate, BDLocationListener {

    /**
     * These four labels are both the dialog item texts and the keys of actionMap, so the map and
     * the menu always agree; they must stay distinct or one map entry would overwrite another.
     */
    private final String DELETE = "删除此内容";
    private final String WEIBO = "分享到新浪微博";
    private final String WEIXIN_CHAT = "分享到微信好友";
    private final String WEIXIN_FRIEND = "分享到微信朋友圈";
    private IWXAPI api;

    private PullToRefreshScrollView mPullRefreshScrollView;
    private ScrollView mScrollView;
    private String storyId, foodId, foodName, shopName, userId;
    private TextView foodNameTextView, shopNameTextView, postTimeTextView, postTextTextView,
            userNameTextView, distanceTextView, cityTextView;
    private ImageView photoView;
    private ImageView avatarImageView;
    private ShopNew shop;
    private DalrivikTask photoDetailTask, postTask, delPostTask, wantTask, weixinPointTask;
    private View loadingView, moreActionView, wantActionImageView;
    private View postWrapperView;
    private EditText postEditText;
    private BroadcastReceiver shareReceiver;
    private String sharePhotoUrl;
    private String shareText;
    // GPS
    private LocationClient mLocationClient;
    /**
     * Last known fix. It is copied from AzkApp in initBaiduGps and replaced in onReceiveLocation,
     * which also writes the new fix back to AzkApp.
     */
    private BDLocation bdLocation;
    private Handler handler = new Handler();
    /**
     * Timeout posted when the location client starts. If no fix arrives within
     * Constants.GPS_TIMEOUT and the activity is not finishing, it stops the client through
     * locateFailedHandler; stopBaiduGps removes it, so it cannot fire after a fix has arrived.
     */
    private Runnable timeupHandler = new Runnable() {
        public void run() {
            if (!getActivity().isFinishing()) {
                AzkHelper.showLog("gps读取超时");
                locateFailedHandler();
            }
        }
    };
    /**
     * Stays false until the first detail request reaches end(); until then double-tap wanting is
     * ignored and the full loading view is used.
     */
    private boolean initied;
    private GestureDetector gestureDetector;
    private String[] shareItems;

    /**
     * Want toggle whose state is the level of the want button's LevelListDrawable, 0 for not
     * wanted and 1 for wanted. doHttp reads the level to pick WANT or UNWANT, and doSuccess flips
     * it. Example: at level 0 it posts to WANT, and on success the level becomes 1 and the effect
     * is shown with true.
     */
    private DalrivikTask.AbstractHttpCallback wantCallback =
            new DalrivikTask.AbstractHttpCallback() {
                @Override
                public void doSuccess(String returnString) {
                    LevelListDrawable wantDrawable = (LevelListDrawable) wantActionImageView.getBackground();
                    int wantLevel = wantDrawable.getLevel();
                    // The level changes only on success, so a failed request leaves the button as
                    // it was.
                    wantDrawable.setLevel(wantLevel == 0 ? 1 : 0);
                    AzkHelper.showWantEffect(getApplicationContext(), wantLevel == 0);
                }

                @Override
                public Response doHttp(String... params) throws IOException {
                    LevelListDrawable wantDrawable = (LevelListDrawable) wantActionImageView.getBackground();
                    String postUrl;
                    int wantLevel = wantDrawable.getLevel();
                    if (wantLevel == 0) {
                        postUrl = String.format(Api.WANT, storyId);
                    } else {
                        postUrl = String.format(Api.UNWANT, storyId);
                    }
                    return Http.post(postUrl).go();
                }
            };

    @Override
    public void initBaiduGps() {
        AzkApp app = AzkHelper.getApp(this);
        mLocationClient = app.mLocationClient;
        bdLocation = app.bdLocation;
    }

    @Override
    public void requestGps() {
        // A cached fix that AzkHelper.isFreshLocation accepts is reused without starting the
        // client. No distance is computed here in that case; the detail callback calls calAddress
        // later.
        if (bdLocation != null && AzkHelper.isFreshLocation(bdLocation.getTime())) {
            AzkHelper.showLog("location is refresh: " + bdLocation.getTime());
        } else {
            startBaiduGps();
        }
    }

    @Override
    public void startBaiduGps() {
        // The guard stops a second start, which would register the listener twice and post a
        // second timeout.
        if (mLocationClient != null && !mLocationClient.isStarted()) {
            AzkHelper.showLog("startBaiduGps");
            mLocationClient.registerLocationListener(this);
            mLocationClient.start();
            handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);
        }

    }

    @Override
    public void stopBaiduGps() {
        // Stops the client, unregisters this listener and cancels the pending timeout, but only
        // when the client is running, so repeated calls do nothing.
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
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        AzkHelper.showLog("onReceiveLocation");
        // The client is stopped before the result is checked, so each start yields at most one fix
        // for this screen.
        stopBaiduGps();
        // Only a non-null fix that AzkHelper.isFix accepts is stored, both here and on AzkApp;
        // anything else takes the failure path.
        if (location != null && AzkHelper.isFix(location)) {
            AzkApp app = AzkHelper.getApp(this);
            app.bdLocation = location;
            bdLocation = location;
            locateSucceedHandler();
            AzkHelper.showLog("location: " + bdLocation.getLatitude() + ", " + bdLocation.getLongitude());
        } else {
            locateFailedHandler();
        }
    }

    @Override
    public void onReceivePoi(BDLocation location) {
        AzkHelper.showLog("onReceivePoi");
    }

    @Override
    public void locateSucceedHandler() {
        calAddress();
    }

    /**
     * Computes the distance from the current fix to the shop and shows it in place of the server's
     * value. Any exception, including one raised when no fix is held, is only logged and the shown
     * distance stays as it was.
     */
    private void calAddress() {
        try {
            // shop is null until the first detail response, so a fix that arrives earlier updates
            // nothing. The detail callback calls this method again once the shop is known.
            if (shop != null && shop.getLoc()!=null) {
                LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                double[] loc = shop.getLoc();
                // The shop's loc array is read as longitude first: loc[1] is passed as latitude
                // and loc[0] as longitude.
                LatLng latLng2 = new LatLng(loc[1], loc[0]);
                double distance = LatLng.getDistance(latLng, latLng2);
                AzkHelper.showLog("distance: " + distance);
                distanceTextView.setText(AzkHelper.getShowDistance(distance));
            }
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
    }

    private static enum Action {
        DELETE,
        SHARE_TO_WEIBO,
        SHARE_TO_WEIXIN_CHAT,
        SHARE_TO_WEIXIN_FRIEND,
    }

    /**
     * Maps a dialog label back to its Action; it is filled by initActionMap and read in
     * showActionDialog.
     */
    private HashMap<String, Action> actionMap = new HashMap<String, Action>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A deep-link URI wins over the extra; for example, a data URI whose last path segment is
        // "123" gives storyId "123".
        Uri uri = getIntent().getData();
        if (uri != null) {
            storyId = uri.getLastPathSegment();
        } else {
            storyId = getIntent().getStringExtra("story_id");
        }
        // Without an id the activity finishes before any content view, task or receiver is set up.
        if (TextUtils.isEmpty(storyId)) {
            AzkHelper.showToast(this, "story_id为空");
            finish();
        } else {
            // Order matters here. initView must come before initRefreshviews, which measures
            // postWrapperView, and before doPhotoDetailTask, which uses loadingView.
            // gestureDetector must exist before the photo's touch listener, set in the detail
            // callback, passes events to it.
            setContentView(R.layout.photo_detail);
            initBaiduGps();
            requestGps();
            initView();
            initRefreshviews();
            doPhotoDetailTask();
            UIUtil.backToTopScrollView(this, mPullRefreshScrollView.getRefreshableView());
            initWeixin();
            initActionMap();

            gestureDetector = new GestureDetector(this, new GestureListener());
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            AzkHelper.showLog("onDoubleTap");
            // The double tap is ignored before the first load so that the want level already
            // reflects the server's state.
            if (initied) {
                doWantTask();
            }
            return true;
        }

    }

    private void initRefreshviews() {
        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mScrollView = mPullRefreshScrollView.getRefreshableView();
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                doPhotoDetailTask();
            }
        });
        // The scroll view fills its parent, but its bottom margin equals the height of the comment
        // input bar so the last comments are not hidden under it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Before layout the measured height is 0, so the bar is measured explicitly; without this
        // the margin would be 0.
        if (postWrapperView.getMeasuredHeight() == 0) {
            ViewUtil.measureView(postWrapperView);
        }
        params.bottomMargin = postWrapperView.getMeasuredHeight();
        mPullRefreshScrollView.setLayoutParams(params);
    }

    private void initView() {
        loadingView = findViewById(R.id.loading);

        photoView = (ImageView) findViewById(R.id.photo);
        foodNameTextView = (TextView) findViewById(R.id.food_name);
        shopNameTextView = (TextView) findViewById(R.id.shop_name);
        distanceTextView = (TextView) findViewById(R.id.distance);
        cityTextView = (TextView) findViewById(R.id.city);
        setHeaderPhotoParam();

        avatarImageView = (ImageView) findViewById(R.id.avatar);
        userNameTextView = (TextView) findViewById(R.id.username);
        postTimeTextView = (TextView) findViewById(R.id.post_time);
        postTextTextView = (TextView) findViewById(R.id.post_text);

        postWrapperView = findViewById(R.id.post_wrapper);
        postEditText = (EditText) findViewById(R.id.post_edit);
        View postButtonView = findViewById(R.id.post_button);
        postButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPostTask();
            }
        });
        wantActionImageView = findViewById(R.id.want_action);
        moreActionView = findViewById(R.id.more_action);
    }

    /**
     * Makes the header a square as wide as the screen, setting up ScreenMetrics first if no other
     * screen has done so.
     */
    private void setHeaderPhotoParam() {
        ViewGroup headerPhotoWrapViewGroup = (ViewGroup) findViewById(R.id.header);
        ViewGroup.LayoutParams layoutParams = headerPhotoWrapViewGroup.getLayoutParams();
        if (!ScreenMetrics.inited) {
            ScreenMetrics.setMetrics(getActivity());
        }
        int screenWidth = ScreenMetrics.getScreenWidthPX();
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
    }

    /**
     * Rebuilds the comment list from the story. Old rows are removed first so a pull-to-refresh
     * does not duplicate them, and at most the first 10 comments are shown. With no comments the
     * empty placeholder is shown instead.
     */
    private void initComment(StoryNew story) {
        List<Comment> commentList = Arrays.asList(story.getComments());
        int commentLen = commentList.size();
        LinearLayout commentsWrapper = (LinearLayout) findViewById(R.id.comments_wrapper);
        if (commentsWrapper.getChildCount() > 0) {
            commentsWrapper.removeAllViews();
        }
        View emptyView = findViewById(R.id.empty_comment);
        AzkHelper.showLog("initComment commentLen: " + commentLen);
        if (commentLen > 0) {

            for (int i = 0; i < commentLen && i < 10; i++) {
                Comment comment = commentList.get(i);
                // Index -1 appends, so the server's order is kept.
                addCommentChild(commentsWrapper, comment, -1);
            }
            commentsWrapper.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            commentsWrapper.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void doWantTask() {
        // Any running want request is cancelled first; each request reads the drawable level when
        // its doHttp runs.
        BaseAsyncTask.cancelTask(wantTask);
        wantTask = new DalrivikTask(this, wantCallback);
        wantTask.execute("");
    }

    /**
     * Inflates one comment row and inserts it at index (-1 appends, 0 prepends). Tapping the row
     * starts a reply, and tapping the avatar opens the author's page. A missing or unparseable
     * createdAt leaves the time text blank and is only logged.
     */
    private void addCommentChild(LinearLayout commentsWrapper, Comment comment, int index) {
        View commentView = LayoutInflater.from(this).inflate(R.layout.comment, null);

        ImageView commentUserAvatar = (ImageView) commentView.findViewById(R.id.image);
        UserNew commentUser = comment.getUser();
        ImageLoader.getInstance().displayImage(commentUser.getAvatarUrl(), commentUserAvatar, AzkApp.avatarOptions);

        TextView commentUserNameTextView = (TextView) commentView.findViewById(R.id.name);
        commentUserNameTextView.setText("" + commentUser.getNickname());

        TextView commentTextView = (TextView) commentView.findViewById(R.id.post_text);
        commentTextView.setText(comment.getText());

        TextView timeTextView = (TextView) commentView.findViewById(R.id.post_time);

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        if (comment.getCreatedAt() != null) {
            try {
                Date postDate;
                postDate = sdf.parse(comment.getCreatedAt());
                timeTextView.setText(DatetimeHelper.formatDateUsingReadable(postDate));
            } catch (ParseException e) {
                AzkHelper.showErrorLog(e);
            }
        }

        commentView.setOnClickListener(replyListener(commentUser));
        commentUserAvatar.setOnClickListener(userListener(commentUser.getId()));
        commentsWrapper.addView(commentView, index);
    }

    private View.OnClickListener replyListener(final UserNew commentUser) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postEditText.setText("@" + commentUser.getNickname() + " ");
                postEditText.setSelection(commentUser.getNickname().length() + 2);
                postEditText.requestFocus();
            }
        };
    }

    /**
     * The post response is the created comment as JSON. It is inserted at index 0 so the newest
     * comment shows first, and the empty placeholder is hidden in case this is the first one. The
     * 10-row limit in initComment is not applied here.
     */
    private void addPostComment(String commentString) {
        Comment comment = JSONObject.parseObject(commentString, Comment.class);
        LinearLayout commentsWrapper = (LinearLayout) findViewById(R.id.comments_wrapper);
        View emptyView = findViewById(R.id.empty_comment);

        addCommentChild(commentsWrapper, comment, 0);
        commentsWrapper.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private DalrivikTask.AbstractHttpCallback postCallback =
            new DalrivikTask.AbstractHttpCallback() {
                @Override
                public void doSuccess(String returnString) {
                    AzkHelper.showLog("comment; " + returnString);
                    AzkHelper.showToast(getActivity(), "评论成功");
                    AzkHelper.hideImm(postEditText, getApplicationContext());
                    // If the response cannot be turned into a row, the error is only logged; the
                    // success toast has already shown and the input is still cleared.
                    try {
                        addPostComment(returnString);
                    } catch (Exception e) {
                        AzkHelper.showErrorLog(e);
                    }
                    postEditText.setText("");
                }

                @Override
                public Response doHttp(String... params) throws IOException {
                    // params[0] is the text that doPostTask passes to execute.
                    return Http.post(String.format(Api.POST_COMMENT, storyId))
                            .with("text", params[0]).go();

                }
            };

    private void doPostTask() {
        String text = postEditText.getText().toString();
        // Empty input sends nothing. Otherwise an earlier unfinished post is cancelled and a
        // progress dialog is shown while the request runs.
        if (!TextUtils.isEmpty(text)) {
            BaseAsyncTask.cancelTask(postTask);
            postTask = new DalrivikTask(this, postCallback);
            setDialogMessage("发表中...");
            postTask.setDialog(getDialog());
            postTask.execute(text);
        }
    }

    private void doPhotoDetailTask() {
        BaseAsyncTask.cancelTask(photoDetailTask);
        photoDetailTask = new DalrivikTask(this, photoDetailCallback);
        // Only the first load shows the full loading view; later refreshes rely on the
        // pull-to-refresh indicator.
        if (!initied) {
            photoDetailTask.setLoading(loadingView);
        }
        photoDetailTask.execute("");
    }

    /**
     * Parses the story and fills the screen. The whole body is one try block, so the first
     * exception (for example, a story with no food or an unparseable createdAt) skips every step
     * after it and is only logged.
     */
    private DalrivikTask.AbstractHttpCallback photoDetailCallback =
            new DalrivikTask.AbstractHttpCallback() {
                @Override
                public void doSuccess(String returnString) {
                    try {
                        StoryNew story = JSONObject.parseObject(returnString, StoryNew.class);
                        String photoUrl = story.getImageUrl();
                        // Kept for sharing: shareToWeixin looks this URL up in the image disk
                        // cache, and goShareDetail passes it on.
                        sharePhotoUrl = photoUrl;
                        if (!TextUtils.isEmpty(photoUrl)) {
                            ImageLoader.getInstance().displayImage(photoUrl, photoView, AzkApp.noStubOptions);
                        }
                        wantActionImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doWantTask();
                            }
                        });
                        // Touches on the photo go to gestureDetector, which turns a double tap
                        // into a want toggle.
                        photoView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                AzkHelper.showLog("photoView onTouch");
                                return gestureDetector.onTouchEvent(event);
                            }
                        });
                        FoodNew food = story.getFood();

                        foodId = food.getId();
                        foodName = food.getName();
                        foodNameTextView.setText("" + food.getName());
                        shop = food.getShop();
                        shopName = shop.getName();
						shopNameTextView.setText("" + shopName);
                        shopNameTextView.setOnClickListener(goFoodDetail(foodId));
                        foodNameTextView.setOnClickListener(goFoodDetail(foodId));
                        // The server's distance text is shown. If it starts with "0", calAddress
                        // replaces it with a distance computed from the current fix, when one is
                        // held.
                        String distance = shop.getDistance();
                        if (!TextUtils.isEmpty(distance)) {
                            distanceTextView.setText(distance);
                            if (distance.startsWith("0")) {
                                calAddress();
                            }
                        }
                        if (!TextUtils.isEmpty(shop.getCity())) {
                            cityTextView.setText(shop.getCity());
                            cityTextView.setVisibility(View.VISIBLE);
                        } else {
                            cityTextView.setVisibility(View.GONE);
                        }

                        UserNew user = story.getUser();
                        ImageLoader.getInstance().displayImage(user.getMediumAvatarUrl(), avatarImageView, AzkApp.avatarOptions);
                        avatarImageView.setOnClickListener(userListener(user.getId()));

                        userNameTextView.setText("" + user.getNickname());
                        userNameTextView.setOnClickListener(userListener(user.getId()));
                        // Once userId is set, moreAction can open its menu; before a load reaches
                        // this line the menu does nothing.
                        userId = user.getId();

                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        Date postDate;
                        postDate = sdf.parse(story.getCreatedAt());
                        postTimeTextView.setText(DatetimeHelper.formatDateUsingReadable(postDate));
                        String postText = story.getText();
                        if (!TextUtils.isEmpty(postText)) {
                            postTextTextView.setText(postText);
                        }

                        initComment(story);
                        // The more-action button is shown only after a load gets this far.
                        if (moreActionView != null) {
                            moreActionView.setVisibility(View.VISIBLE);
                        }
                        // A share template stored in preferences has its placeholders filled: XXX
                        // with the food name, YYY with "@" and the author's nickname, and ZZZ with
                        // the story id. For example, "XXX by YYY" with food "Noodles" and nickname
                        // "cook" becomes "Noodles by @cook". Without a template, a fixed sentence
                        // built from foodName, the nickname and storyId is used.
                        String wb_shared_text = AzkHelper.getStringPref(getApplicationContext(), getString(R.string.pref_wb_shared_text));
                        if (!TextUtils.isEmpty(wb_shared_text)) {
                            AzkHelper.showLog("wb_shared_text: " + wb_shared_text);
                            shareText = wb_shared_text.replace("XXX", foodName)
                                    .replace("YYY", "@" + user.getNickname())
                                    .replace("ZZZ", story.getId());
                            AzkHelper.showLog("content: " + wb_shared_text);
                        } else {
                            AzkHelper.showLog("wb_shared_text null");
                            shareText = "我发现了" + foodName + "，看上去很诱人！感谢@" + user.getNickname() + " 分享。" +
                                    "更多详情请点：http://foodshare.example/f/" + storyId + "（来自@示例应用官方微博）";
                        }
                        AzkHelper.showLog("shareText: " + shareText);
                        // The level is only raised to 1 here; a story reported as not wanted
                        // leaves the current level as it is.
                        LevelListDrawable wantDrawable = (LevelListDrawable) wantActionImageView.getBackground();
                        if (story.isWanted()) {
                            wantDrawable.setLevel(1);
                        }

                    } catch (Exception e) {
                        AzkHelper.showErrorLog(e);
                    }
                }

                // Hides the pull-to-refresh indicator, scrolls back to the top and sets initied,
                // so later loads skip the full loading view.
                @Override
                public void end() {
                    super.end();
                    mPullRefreshScrollView.onRefreshComplete();
                    mScrollView.fullScroll(ScrollView.FOCUS_UP);
                    if (!initied) {
                        initied = true;
                    }
                }

                @Override
                public Response doHttp(String... params) throws IOException {
                    // The location is read from AzkApp rather than this activity's field, and
                    // lat/lng are added only when a fix exists, so the server gets the same
                    // location this screen uses.
                    String postUrl = String.format(Api.PHOTO_DETAIL, storyId);
                    HashMap<String, Object> postHashMap = new HashMap<String, Object>();
                    BDLocation bdLocation = AzkHelper.getApp(getActivity()).bdLocation;
                    if (bdLocation != null) {
                        AzkHelper.showLog("post with location");
                        postHashMap.put("lat", bdLocation.getLatitude());
                        postHashMap.put("lng", bdLocation.getLongitude());
                    }
                    return Http.get(postUrl).with(postHashMap).go();
                }
            };

    /**
     * Opens HomePage for the given user id, passed as the "id" extra.
     */
    private View.OnClickListener userListener(final String id) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HomePage.class);
                intent.putExtra("id", id);
                getActivity().startActivity(intent);
            }
        };
    }

    /**
     * After a successful delete it broadcasts action_photo_deleted so that receivers can react,
     * then closes this screen.
     */
    private DalrivikTask.AbstractHttpCallback delPostCallback =
            new DalrivikTask.AbstractHttpCallback() {
                @Override
                public void doSuccess(String returnString) {
                    AzkHelper.timeEnd("del");
                    AzkHelper.showToast(getActivity(), "已删除");
                    sendBroadcast(new Intent(getString(R.string.action_photo_deleted)));
                    finish();
                }

                @Override
                public Response doHttp(String... params) throws IOException {
                    AzkHelper.time("del");
                    return Http.delete(String.format(Api.DEL_POST, storyId)).go();
                }
            };

    private void doPostDelTask() {
        BaseAsyncTask.cancelTask(delPostTask);
        delPostTask = new DalrivikTask(this, delPostCallback);
        setDialogMessage("正在删除...");
        // Touching outside cannot dismiss the progress dialog while the delete runs.
        progressDialog.setCanceledOnTouchOutside(false);
        delPostTask.setDialog(progressDialog);
        delPostTask.execute("");
    }

    private void initActionMap() {
        actionMap.put(DELETE, Action.DELETE);
        actionMap.put(WEIBO, Action.SHARE_TO_WEIBO);
        actionMap.put(WEIXIN_CHAT, Action.SHARE_TO_WEIXIN_CHAT);
        actionMap.put(WEIXIN_FRIEND, Action.SHARE_TO_WEIXIN_FRIEND);
    }

    /**
     * Builds the action list before showing the dialog. Anyone gets the two Weixin entries. A
     * logged-in user who is the author also gets DELETE, and a Sina login adds WEIBO. For example,
     * the author logged in through Sina gets all four entries. Nothing opens until a detail load
     * has set userId.
     */
    public void moreAction(View v) {
        if (userId != null) {
            shareItems = new String[]{
                    WEIXIN_CHAT, WEIXIN_FRIEND
            };
            AzkApp app = AzkHelper.getApp(this);
            if (LoginUtils.isLogin(this)) {
                if (userId.equals(app.getUsername())) {
                    if (LoginUtils.isSinaLogin(this)) {
                        shareItems = new String[]{
                                DELETE, WEIBO, WEIXIN_CHAT, WEIXIN_FRIEND};
                    } else {
                        shareItems = new String[]{
                                DELETE, WEIXIN_CHAT, WEIXIN_FRIEND};
                    }
                } else {
                    if (LoginUtils.isSinaLogin(this)) {
                        shareItems = new String[]{
                                WEIBO, WEIXIN_CHAT, WEIXIN_FRIEND};
                    } else {
                        shareItems = new String[]{
                                WEIXIN_CHAT, WEIXIN_FRIEND};
                    }
                }

            }

            showActionDialog();
        }
    }

    private void showActionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(shareItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The tapped position is mapped to its label through shareItems, the array set by
                // the latest moreAction call, and then to an Action through actionMap.
                String key = shareItems[which];
                Action action = actionMap.get(key);
                switch (action) {
                    case DELETE:
                        // Deleting asks for confirmation first; only the positive button starts
                        // doPostDelTask.
                        new AlertDialog.Builder(getActivity()).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)).setTitle("删除").setMessage("确定要删除照片吗？")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doPostDelTask();
                                    }
                                }).show();
                        break;
                    case SHARE_TO_WEIBO:
                       goShareDetail();
                        break;
                    case SHARE_TO_WEIXIN_CHAT:
                        shareToWeixin(false);
                        break;
                    case SHARE_TO_WEIXIN_FRIEND:
                        shareToWeixin(true);
                        break;
                }

            }
        }).show().setCanceledOnTouchOutside(true);
    }

    private void initWeixin() {
        api = WeixinUtil.initWexinApi(this);
        initWeixinSharedReceiver();
    }

    /**
     * Shares to a Weixin chat when shareToFriend is false and to the friend feed when it is true.
     * The title joins the shop name and food name. The thumbnail comes from the image loader's
     * disk cache for sharePhotoUrl; if that file is absent, null is passed as the thumbnail. The
     * link is the share_food_url resource filled with foodId.
     */
    protected void shareToWeixin(boolean shareToFriend) {
        String title = shopName + "的" + foodName;
        File imageFile = ImageLoader.getInstance().getDiscCache().get(sharePhotoUrl);
        Bitmap thumbBmp = null;
        if (imageFile!=null && imageFile.exists()) {
             thumbBmp = BitmapUtil.getWXThumbBitmap(Uri.fromFile(imageFile), this);
        }
        String shareUrl = getString(R.string.share_food_url, foodId);
        String shareDescription = "这道菜我觉得很好吃，推荐给你！";
        WeixinUtil.shareToWeixin(getActivity(), api, shareToFriend, shareUrl, title, shareDescription, thumbBmp);
    }

    /**
     * Passes the photo URL, the share text from the detail callback, the story id and a link built
     * from storyId to ShareDetail.
     */
    private void goShareDetail() {
        final Intent shareIntent = new Intent(getActivity(), ShareDetail.class);
        shareIntent.putExtra("image_url", sharePhotoUrl);
        shareIntent.putExtra("text", shareText);
        shareIntent.putExtra("story_id", storyId);
        shareIntent.putExtra("url", "http://foodshare.example/f/" + storyId);
        startActivity(shareIntent);
    }

    /**
     * The receiver is registered through BroadcastUtil and runs weixinPointTask when its broadcast
     * arrives; onDestroy unregisters it.
     */
    private void initWeixinSharedReceiver() {
        shareReceiver = BroadcastUtil.initWeixinUploadedReceiver(this, new Runnable() {
            @Override
            public void run() {
                weixinPointTask();
            }
        });
    }

    /**
     * The response holds a "point" string that is itself JSON with "amount" and "word"; an empty
     * value means no tip is shown. A missing key throws, and the error is only logged.
     */
    private DalrivikTask.AbstractHttpCallback weixinPointCallback =
            new DalrivikTask.AbstractHttpCallback() {
                @Override
                public void doSuccess(String returnString) {
                    AzkHelper.showLog("ret: " + returnString);
                    try {
                        org.json.JSONObject json = new org.json.JSONObject(returnString);
                        String sPoint = json.getString("point");
                        if (!TextUtils.isEmpty(sPoint)) {
                            org.json.JSONObject jsObj = new org.json.JSONObject(sPoint);
                            String amount = jsObj.getString("amount");
                            String text = jsObj.getString("word");
                            AzkHelper.showPointTips(getActivity(), amount, text);
                        }

                    } catch (Exception e) {
                        AzkHelper.showErrorLog(e);
                    }
                }

                @Override
                public Response doHttp(String... params) throws IOException {
                    // Sends the current time in milliseconds, plus an md5 of that time, a fixed
                    // string and the username joined together, as "hex".
                    long timeInMillis = Calendar.getInstance().getTimeInMillis();
                    return Http.post(Api.WEIXIN_POINT).with("datetime", timeInMillis).with("hex",
                            AzkHelper.md5(timeInMillis + "YOUR_POINT_SALT" + AzkHelper.getApp(getActivity()).getUsername())
                    ).go();
                }
            };

    private void weixinPointTask() {
        weixinPointTask = new DalrivikTask(this, weixinPointCallback);
        weixinPointTask.execute("");
    }

    @Override
    protected void onDestroy() {
        // Unregisters the share receiver, cancels the detail, delete and points requests and stops
        // location, which also cancels the pending GPS timeout.
        super.onDestroy();
        if (shareReceiver != null) {
            unregisterReceiver(shareReceiver);
        }
        BaseAsyncTask.cancelTask(photoDetailTask, delPostTask, weixinPointTask);
        stopBaiduGps();
    }

    /**
     * Records an analytics event with a "name" parameter before opening the food page through
     * CommonListenerUtil.
     */
    private View.OnClickListener goFoodDetail(final String foodId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> sHashMap = new HashMap<String, String>();
                sHashMap.put("name","通过照片页");
                MobclickAgent.onEvent(getActivity(),"点击菜店页",sHashMap);
                CommonListenerUtil.foodDetailHandler(foodId, getActivity());
            }
        };
    }

}
