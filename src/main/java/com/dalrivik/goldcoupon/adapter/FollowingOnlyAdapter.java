/*
 * Renders a feed of StreamNew items as two kinds of row. Items whose verb is "want" get a compact
 * row with a small photo and the food name, and every other item gets a full post row with a large
 * photo, food and shop, distance, a want button and inline comments. getView asks getItemViewType
 * for the kind, inflates a layout and tags a ViewHolder on the row the first time, reuses the
 * tagged holder afterwards, and always ends by calling render. The static photoWidth, set in the
 * constructor, is read by ViewHolderPost.init to size the post photo. Static listener factories
 * open food, photo and user screens from any Context.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.LevelListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.CommentList;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.HomePage;
import com.dalrivik.goldcoupon.activities.PhotoDetail;
import com.dalrivik.goldcoupon.interfaces.ViewHolder;
import com.dalrivik.goldcoupon.model.Comment;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.ShopNew;
import com.dalrivik.goldcoupon.model.StoryNew;
import com.dalrivik.goldcoupon.model.StreamNew;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.DatetimeHelper;
import com.dalrivik.goldcoupon.utils.FollowingAdapterUtil;
import com.dalrivik.goldcoupon.utils.LatLng;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;
import com.baidu.location.BDLocation;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class FollowingOnlyAdapter extends DalrivikAdapter<StreamNew> {

    /**
     * View type codes returned by getItemViewType. ListView requires them to lie in [0,
     * getViewTypeCount()), so with MAX_VIEW_TYPE = 2 only 0 and 1 are valid.
     */
    private static  final int POST = 0,WANT = 1;
    private static final int MAX_VIEW_TYPE = 2;

    /**
     * Shared by every instance and computed only while still 0, so the first adapter built fixes
     * the value for the life of the class. It must be set before any ViewHolderPost.init runs,
     * because init copies it into the photo's layout height.
     */
    public static int photoWidth = 0;

    public FollowingOnlyAdapter(ArrayList<StreamNew> data, Activity activity) {
        super(data, activity);
        // ScreenMetrics is filled lazily here so the width and dip conversions below have data to
        // work from.
        if (!ScreenMetrics.inited) {
            ScreenMetrics.setMetrics(getActivity());
        }
        if (photoWidth == 0) {
            // Screen width minus ScreenMetrics' pixel value for 20 dip. For example, a 1080 px
            // screen where that value is 60 gives a photoWidth of 1020.
            photoWidth = ScreenMetrics.getScreenWidthPX() - (int)ScreenMetrics.getDipToPx(20, getActivity());
        }

    }


    /**
     * Builds or recycles one row. Because getViewTypeCount reports two types, ListView only passes
     * back a convertView that was inflated for the same type, so the tag cast in the else branch
     * matches the holder created in the first branch.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        StreamNew stream = getItem(position);

        int type = getItemViewType(position);

        ViewHolder holder = null;
        // A new row: inflate the layout for this type, let the holder cache its child views, and
        // store the holder as the tag for later reuse.
        if (convertView == null) {
            switch (type) {
                case POST:
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_post, null);
                    holder = new ViewHolderPost();
                    break;
                case WANT:
                default:
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_recommend_new, null);
                    holder = new ViewHolderRecommend();
                    break;
            }
            if (holder != null) {
                holder.init(convertView);
                convertView.setTag(holder);
            }

        } else {
            switch (type) {
                case POST:
                    holder = (ViewHolderPost) convertView.getTag();
                    break;
                case WANT:
                default:
                    holder = (ViewHolderRecommend) convertView.getTag();
                    break;

            }
        }
        // render runs on every call, new or recycled, so it has to overwrite every field a
        // previous item may have set.
        if (holder!=null) {
            holder.render(stream);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        StreamNew stream = getItem(position);
        // Only the exact string "want" picks the compact row. Any other verb, including the same
        // word in different case, renders as a post.
        if (stream.getVerb().equals("want")) {
            return WANT;
        } else
            return POST;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_VIEW_TYPE;
    }

    /**
     * Holder for the full post row. init runs once per inflated view, and render runs each time
     * the row is bound to a stream.
     */
    class ViewHolderPost implements ViewHolder<StreamNew> {
        View convertView;
        ImageView actorAvatarImg;
        TextView actorNameText;
        TextView postTimeText;
        TextView postText;
        ImageView postPhotoImg;
        TextView foodNameTextView, shopNameTextView, distanceTextView;
        View wantButton;
        TextView wantNumText;
        ViewGroup commentListViewGroup;
        TextView commentButton;
        View postTextWrapper;
        TextView allCommentsTextView;
        TextView cityTextView;


        public void init(View v) {

            this.convertView = v;

            actorAvatarImg = (ImageView) v.findViewById(R.id.actor_avatar);
            actorNameText = (TextView) v.findViewById(R.id.actor_name);
            postTimeText = (TextView) v.findViewById(R.id.post_time);
            postText = (TextView) v.findViewById(R.id.post_text);
            postPhotoImg = (ImageView) v.findViewById(R.id.photo_large);
            foodNameTextView = (TextView) v.findViewById(R.id.food_name);
            shopNameTextView = (TextView) v.findViewById(R.id.food_shop);
            distanceTextView = (TextView) v.findViewById(R.id.food_distance);
            wantButton = v.findViewById(R.id.action_want);
            wantNumText = (TextView) v.findViewById(R.id.want_num);
            commentListViewGroup = (ViewGroup) v.findViewById(R.id.comment_list);
            // The photo height is set here, once per inflated view, because photoWidth does not
            // change after the first adapter is built.
            LayoutParams p = postPhotoImg.getLayoutParams();
            p.height = photoWidth;
            postPhotoImg.setLayoutParams(p);
            postTextWrapper = v.findViewById(R.id.post_text_wrapper);
            commentButton = (TextView) v.findViewById(R.id.action_comment);
            allCommentsTextView = (TextView) v.findViewById(R.id.all_comments);
            cityTextView = (TextView)v.findViewById(R.id.city);
        }


        /**
         * Fills the post row from the stream's actor and its StoryNew object. Any exception,
         * including a null field or a date that fails to parse, is caught at the end and logged,
         * and the rest of the row keeps whatever it showed before.
         */
        public void render(StreamNew stream) {
            try {
                UserNew user = stream.getActor();
                final StoryNew story = stream.getObject();

                // The avatar is cleared before the asynchronous load so that a recycled row does
                // not briefly show the previous user's avatar.
                actorAvatarImg.setImageDrawable(null);
                imageLoader.displayImage(user.getMediumAvatarUrl(),
                        actorAvatarImg, AzkApp.avatarOptions);
                actorAvatarImg.setOnClickListener(FollowingAdapterUtil.userListener(user.getId(),getActivity()));
                actorNameText.setText("" + user.getNickname());
                actorNameText.setOnClickListener(FollowingAdapterUtil.userListener(user.getId(), getActivity()));

                // createdAt must match "yyyy-MM-dd HH:mm:ss" exactly. A ParseException skips every
                // later step and goes to the catch.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date post_date = sdf.parse(stream.getCreatedAt());

                postTimeText.setText(DatetimeHelper.formatDateUsingReadable(post_date));

                String text = story.getText();
                final String storyId = story.getId();
                // A null or empty text hides the whole wrapper instead of showing a blank area.
                // Non-empty text is trimmed before display.
                if (TextUtils.isEmpty(text)) {
                    postTextWrapper.setVisibility(View.GONE);
                } else {
                    postText.setText(text.trim());
                    postTextWrapper.setVisibility(View.VISIBLE);
                }

                imageLoader.displayImage(story.getImageUrl(), postPhotoImg);
                final FoodNew food = story.getFood();


                // With a food, the photo and the shop name both open the food detail screen. The
                // shop itself is read without a null check.
                if (food != null) {
                    postPhotoImg.setOnClickListener(FollowingAdapterUtil.foodDetailListener(food.getId(), getActivity()));
                    foodNameTextView.setText("" + food.getName());
                    ShopNew shop = food.getShop();
                    shopNameTextView.setText("" + shop.getName());
                    shopNameTextView.setOnClickListener(FollowingAdapterUtil.foodDetailListener(food.getId(), getActivity()));
                    if (!TextUtils.isEmpty(shop.getCity())) {
                        cityTextView.setText(shop.getCity());
                    } else {
                        cityTextView.setText("");
                    }

                } else {
                    // Without a food, tapping the photo only shows a toast. The three labels are
                    // cleared so that a recycled row does not keep the previous item's food.
                    postPhotoImg.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AzkHelper.showToast(getActivity().getApplicationContext(), "找不到这道菜");
                        }
                    });
                    foodNameTextView.setText("");
                    shopNameTextView.setText("");
                    cityTextView.setText("");
                }

                // The distance is set only when there is a location fix and the loc array has
                // exactly two elements. Otherwise the label is left empty.
                distanceTextView.setText("");
                BDLocation bdLocation = AzkHelper.getApp(getActivity()).bdLocation;
                if (bdLocation != null) {
                    LatLng fromLatLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                    // story location is stored as [longitude, latitude]
                    JSONArray locationArray = new JSONArray(story.getLoc());
                    if (locationArray.length() == 2) {
                        LatLng toLatLng = new LatLng(locationArray.getDouble(1), locationArray.getDouble(0));
                        double dis = LatLng.getDistance(fromLatLng, toLatLng);
                        distanceTextView.setText(AzkHelper.getShowDistance(dis));
                    }
                }






                // The background is expected to be a LevelListDrawable: level 1 draws the wanted
                // state and level 0 the default state.
                LevelListDrawable background = (LevelListDrawable) wantButton.getBackground();
                if (story.isWanted()) {
                    background.setLevel(1);
                } else {
                    background.setLevel(0);
                }

                // The handler receives the parent activity when this activity is hosted inside
                // one, and otherwise receives this activity.
                wantButton.setOnClickListener(FollowingAdapterUtil.wantHandler(getActivity().getParent() != null ? getActivity().getParent() : getActivity(), story, wantNumText));

                // This opens the comment list with the "post" flag set, while the one below opens the
                // same screen without it. Both pass the adapter's data under "following-data".
                final OnClickListener commentClickListener = new OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), CommentList.class);
                        i.putExtra("post", true);
                        i.putExtra("id", storyId);
                        i.putExtra("following-data", getData());
                        getActivity().startActivity(i);
                    }
                };

                final OnClickListener viewCommentClickListener = new OnClickListener() {

                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), CommentList.class);

                        i.putExtra("id", storyId);
                        i.putExtra("following-data", getData());
                        getActivity().startActivity(i);
                    }
                };


                // Every comment embedded in the story is added as a child view. The separate
                // all-comments link below depends only on commentCount.
                List<Comment> comments = Arrays.asList(story.getComments());
                int commentLen = comments.size();
                AzkHelper.showLog("comments: " + commentLen);
                if (commentLen > 0) {
                    commentListViewGroup.setVisibility(View.VISIBLE);
                    // Earlier children are removed first, because a recycled row would otherwise
                    // add these comments after the previous item's comments.
                    if (commentListViewGroup.getChildCount() > 0) {
                        commentListViewGroup.removeAllViews();
                    }
                    for (Comment comment : comments) {
                        UserNew commentUser = comment.getUser();
                        FollowingAdapterUtil.addCommentView(commentListViewGroup, comment.getText(), commentUser.getNickname(), getActivity());
                    }

                    commentListViewGroup.setOnClickListener(viewCommentClickListener);
                } else {
                    commentListViewGroup.setVisibility(View.GONE);
                }


                wantNumText.setText("" + story.getWantCount());
                // A null listener is set when there is no food, so a recycled row cannot keep the
                // want-user handler of an earlier food.
                wantNumText.setOnClickListener(food != null ? FollowingAdapterUtil.wantuserListHandler(food.getId(), getActivity()) : null);


                commentButton.setOnClickListener(commentClickListener);

                boolean isWanted = story.isWanted();

                LevelListDrawable wantButtonDrawable = (LevelListDrawable) wantButton.getBackground();
                wantButtonDrawable.setLevel(isWanted ? 1 : 0);

                allCommentsTextView.setOnClickListener(viewCommentClickListener);

                // The link appears only for more than three comments. For example, a commentCount
                // of 5 shows the link with 5 in its text, while a count of 3 hides it and empties
                // it.
                if (story.getCommentCount() > 3) {
                    allCommentsTextView.setVisibility(View.VISIBLE);
                    allCommentsTextView.setText("查看所有" + story.getCommentCount() + "条评论");
                } else {
                    allCommentsTextView.setVisibility(View.GONE);
                    allCommentsTextView.setText("");
                }


            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }

    /**
     * Holder for the compact "want" row, which shows an avatar, the name, the time and one of two
     * containers chosen by whether the stream has an object.
     */
    class ViewHolderRecommend implements ViewHolder<StreamNew> {
        ImageView actorAvatarImg, photoSmallImg;
        TextView actorNameText, postTimeText, foodNameText;
        View noDelTelView,delTelView;

        public void init(View v) {
            actorAvatarImg = (ImageView) v.findViewById(R.id.actor_avatar);
            actorNameText = (TextView) v.findViewById(R.id.actor_name);
            postTimeText = (TextView) v.findViewById(R.id.post_time);
            photoSmallImg = (ImageView) v.findViewById(R.id.photo_small);
            foodNameText = (TextView) v.findViewById(R.id.food_name);
            noDelTelView = v.findViewById(R.id.no_del_ct);
            delTelView = v.findViewById(R.id.del_ct);
        }


        /**
         * Binds the compact row. As in the post row, a failure is logged and the rest of the row
         * keeps its previous content.
         */
        public void render(StreamNew stream) {
            try {
                UserNew user = stream.getActor();
                StoryNew story = stream.getObject();

                imageLoader.displayImage(user.getMediumAvatarUrl(),
                        actorAvatarImg, AzkApp.avatarOptions);
                actorAvatarImg.setOnClickListener(FollowingAdapterUtil.userListener(user.getId(),getActivity()));

                actorNameText.setText("" + user.getNickname());
                actorNameText.setOnClickListener(FollowingAdapterUtil.userListener(user.getId(), getActivity()));
                // Parses with the same pattern as the post row, but uses the CHINA locale instead
                // of the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

                Date post_date = sdf.parse(stream.getCreatedAt());
                postTimeText.setText(DatetimeHelper.formatDateUsingReadable(post_date));

                // No object shows the del_ct container and hides no_del_ct. With an object, the
                // photo and food name are filled in instead.
                if (stream.getObject() == null) {
                    noDelTelView.setVisibility(View.GONE);
                    delTelView.setVisibility(View.VISIBLE);
                } else {
                    noDelTelView.setVisibility(View.VISIBLE);
                    delTelView.setVisibility(View.GONE);

                    imageLoader.displayImage(story.getImageUrl(), photoSmallImg);

                    FoodNew food = story.getFood();

                    // Only the food name is colored. With the 4-character prefix and a 6-character
                    // name, the span covers [4, 10). A null food or null name throws here and goes
                    // to the catch.
                    String foodName = food.getName();
                    String wantDes = "称赞了 ";
                    SpannableStringBuilder foodnameBuilder = new SpannableStringBuilder(wantDes + foodName);

                    Resources resources = getActivity().getResources();
                    foodnameBuilder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.food_name)), wantDes.length(), wantDes.length() + foodName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    foodNameText.setText(foodnameBuilder);

                    photoSmallImg.setOnClickListener(FollowingAdapterUtil.foodDetailListener(food.getId(),getActivity()));
                }


            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }

        }
    }

    /**
     * Wraps foodDetailHandler in a click listener, so the analytics event is sent on each tap.
     */
    public static OnClickListener foodDetailListener(final String foodId, final Context context) {
        return new View.OnClickListener() {


            public void onClick(View v) {
                foodDetailHandler(foodId,context);
            }
        };
    }

    /**
     * Opens PhotoDetail with the story id under "story_id". The context must be able to start an
     * activity.
     */
    public static OnClickListener photoDetailListener(final String storyId, final Context context) {
        return new OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, PhotoDetail.class);
                i.putExtra("story_id", storyId);

                context.startActivity(i);
            }
        };
    }

    /**
     * Opens the user's HomePage with the user id under "id".
     */
    public static OnClickListener userListener(final String id, final Context context) {
        return  new OnClickListener() {
            public void onClick(View v) {


                Intent i = new Intent(context, HomePage.class);
                i.putExtra("id", id);
                context.startActivity(i);
            }
        };
    }

    /**
     * Records a Umeng analytics event with a single "name" attribute before opening
     * FoodDetailActivity with the id under "food_id".
     */
    public static void foodDetailHandler(String foodId, Context context) {
        HashMap<String, String> sHashMap = new HashMap<String, String>();
        sHashMap.put("name", "通过关注");
        MobclickAgent.onEvent(context, "点击菜店页", sHashMap);

        Intent i = new Intent(context, FoodDetailActivity.class);

        i.putExtra("food_id", foodId);


        context.startActivity(i);
    }


}
