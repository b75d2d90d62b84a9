/*
 * Binds a feed of StreamNew items to list rows and uses one of two row layouts for each item.
 * Items whose verb is "want" get the recommend layout and all others get the post layout. getView
 * inflates a row and tags it with a view holder on first use, reuses the tagged holder on recycled
 * rows, then calls render. render fills in the actor, a readable post time, the food and shop, the
 * distance from the app's current location fix, and click listeners that open user pages, food
 * details, comment lists or the want action. The static photoWidth is computed once from screen
 * metrics and sets the photo height in every post row.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.CommentList;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.HomePage;
import com.dalrivik.goldcoupon.activities.PhotoDetail;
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

public class FollowingAdapter extends DalrivikAdapter<StreamNew> {
    /**
     * Number of distinct row layouts; it must match the values getItemViewType can return (POST
     * and WANT), because ListView keeps one recycle pool per type up to this count.
     */
    private static final int MAX_VIEW_TYPE = 2;
    private static final int POST = 0;
    private static final int WANT = 1;
    /**
     * Static and shared by all instances; it stays 0 until the first adapter is constructed, and
     * later adapters keep the first value.
     */
    public static int photoWidth;

    public FollowingAdapter(final ArrayList<StreamNew> data, final Activity activity) {
        super(data, activity);
        // Screen metrics must be set before getScreenWidthPX is read below.
        if(! ScreenMetrics.inited) {
            ScreenMetrics.setMetrics(getActivity());
        }
        if(photoWidth == 0) {
            // Screen width minus 32 dp and 20 px; for example, on a 1080 px screen where 32 dp
            // converts to 96 px, photoWidth = 1080 - 96 - 20 = 964.
            photoWidth = ScreenMetrics.getScreenWidthPX() - (int)ScreenMetrics.getDipToPx(32, getActivity()) - 20;
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final StreamNew stream = getItem(position);
        final int itemViewType = getItemViewType(position);
        final com.dalrivik.goldcoupon.interfaces.ViewHolder<StreamNew> viewHolder;
        // A fresh row is inflated by type: POST gets item_post, and any other type gets
        // item_recommend with the matching holder.
        if(convertView == null) {
            switch(itemViewType) {
                case POST:
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_post, null);
                    viewHolder = new ViewHolderPost();
                    break;
                default:
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_recommend, null);
                    viewHolder = new ViewHolderRecommend();
                    break;
            }
            if(viewHolder != null) {
                viewHolder.init(convertView);
                convertView.setTag(viewHolder);
            }
        } else {
            // ListView only hands back a convertView of the same view type, so the tag cast
            // matches the holder class created for that type.
            switch(itemViewType) {
                case POST:
                    viewHolder = (ViewHolderPost)convertView.getTag();
                    break;
                default:
                    viewHolder = (ViewHolderRecommend)convertView.getTag();
                    break;
            }
        }

        if(viewHolder != null) {
            viewHolder.render(stream);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(final int position) {
        final StreamNew stream = getItem(position);
        // getVerb() must not be null, because equals is called on it; any verb other than "want"
        // produces a post row.
        return stream.getVerb().equals("want") ? WANT : POST;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_VIEW_TYPE;
    }

    /**
     * Holds the views of one item_post row: init runs once per inflated view, and render runs on
     * every bind, including rebinds of recycled rows.
     */
    class ViewHolderPost implements com.dalrivik.goldcoupon.interfaces.ViewHolder<StreamNew> {
        ImageView actorAvatarImg;
        TextView  actorNameText;
        TextView  postTimeText;
        TextView  distanceTextView;
        TextView  cityTextView;
        TextView  postText;
        ImageView postPhotoImg;
        TextView  foodNameTextView;
        TextView  shopNameTextView;
        View      wantButton;
        TextView  wantNumText;
        TextView  commentButton;

        ViewGroup commentListViewGroup;
        TextView  allCommentsTextView;
        View convertView;
        View postTextWrapper;

        @Override
        public void init(final View v) {
            convertView = v;
            actorAvatarImg = (ImageView)v.findViewById(R.id.actor_avatar);
            actorNameText = (TextView)v.findViewById(R.id.actor_name);
            postTimeText = (TextView)v.findViewById(R.id.post_time);
            postText = (TextView)v.findViewById(R.id.post_text);
            postPhotoImg = (ImageView)v.findViewById(R.id.photo_large);
            foodNameTextView = (TextView)v.findViewById(R.id.food_name);
            shopNameTextView = (TextView)v.findViewById(R.id.food_shop);
            distanceTextView = (TextView)v.findViewById(R.id.food_distance);
            wantButton = v.findViewById(R.id.action_want);
            wantNumText = (TextView)v.findViewById(R.id.want_num);
            commentListViewGroup = (ViewGroup)v.findViewById(R.id.comment_list);

            // Only the height is set, to photoWidth, so the photo area's height follows the screen
            // width (964 px in the example above).
            ViewGroup.LayoutParams layoutParams = postPhotoImg.getLayoutParams();
            layoutParams.height = photoWidth;
            postPhotoImg.setLayoutParams(layoutParams);
            postTextWrapper = v.findViewById(R.id.post_text_wrapper);
            commentButton = (TextView)v.findViewById(R.id.action_comment);
            allCommentsTextView = (TextView)v.findViewById(R.id.all_comments);
            cityTextView = (TextView)v.findViewById(R.id.city);
        }

        @Override
        public void render(StreamNew stream) {
            try{
                UserNew user = stream.getActor();
                final StoryNew story = stream.getObject();
                // Clears the avatar first so a recycled row does not show the previous item's
                // avatar while the new one loads.
                actorAvatarImg.setImageDrawable(null);
                imageLoader.displayImage(user.getMediumAvatarUrl(),
                    actorAvatarImg, AzkApp.avatarOptions);
                actorAvatarImg.setOnClickListener(FollowingAdapterUtil.userListener(user.getId(), getActivity()));
                actorNameText.setText(user.getNickname() + "");
                actorNameText.setOnClickListener(FollowingAdapterUtil.userListener(user.getId(), getActivity()));

                // createdAt must match this pattern, e.g. "2020-01-02 13:45:00"; otherwise parse
                // throws, the catch below logs it, and the rest of the row keeps whatever a
                // recycled row last showed.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault());
                Date postDate = simpleDateFormat.parse(stream.getCreatedAt());
                postTimeText.setText(DatetimeHelper.formatDateUsingReadable(postDate));
                final String text = story.getText();
                // Null or empty text hides the whole text wrapper rather than showing an empty
                // line.
                if(TextUtils.isEmpty(text)) {
                    postTextWrapper.setVisibility(View.GONE);
                } else {
                    postText.setText(text);
                    postTextWrapper.setVisibility(View.VISIBLE);
                }
                imageLoader.displayImage(story.getImageUrl(), postPhotoImg);
                final FoodNew food = story.getFood();
                // Both the photo and the shop name open the food detail for the story's food.
                postPhotoImg.setOnClickListener(FollowingAdapterUtil.foodDetailListener(food.getId(), getActivity()));

                foodNameTextView.setText(food.getName() + "");

                final ShopNew shop = food.getShop();
                shopNameTextView.setText(shop.getName() + "");
                shopNameTextView.setOnClickListener(FollowingAdapterUtil.foodDetailListener(food.getId(), getActivity()));

                // Distance is shown only with a location fix and a two-element loc array.
                // Otherwise the text view is left empty.
                distanceTextView.setText("");
                // The location fix is read from the app object on every bind; null means no fix,
                // so the distance stays empty.
                BDLocation bdLocation = AzkHelper.getApp(getActivity()).bdLocation;
                if(bdLocation != null) {
                    LatLng ownLatLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                    // the story location is stored as [longitude, latitude]
                    JSONArray locationArray = new JSONArray(story.getLoc());
                    if(locationArray.length() == 2) {
                        // For a loc of "[116.4, 39.9]", latitude is 39.9 and longitude is 116.4; a
                        // loc that is not valid JSON throws, and the catch logs it.
                        LatLng storyLatLng = new LatLng(locationArray.getDouble(1), locationArray.getDouble(0));
                        distanceTextView.setText(AzkHelper.getShowDistance(LatLng.getDistance(ownLatLng, storyLatLng)));
                    }
                }
                // The city is cleared when it is empty so a recycled row does not keep an earlier
                // shop's city.
                if(!TextUtils.isEmpty(shop.getCity())){
                    cityTextView.setText(shop.getCity());
                }else {
                    cityTextView.setText("");
                }

                LevelListDrawable wantLevelListDrawable = (LevelListDrawable)wantButton
                    .getBackground();
                // Level 1 draws the wanted state and level 0 the not-wanted state; render sets it
                // again further down from the same flag.
                wantLevelListDrawable.setLevel(story.isWanted() ? 1 : 0);
                // The want handler gets the parent activity when this activity is hosted inside
                // another one, otherwise this activity, along with the story and the count view.
                wantButton.setOnClickListener(FollowingAdapterUtil.wantHandler(getActivity().getParent() != null ?
                        getActivity().getParent() : getActivity(), story, wantNumText));

                final String storyId = story.getId();
                // The comment button listener sends "post" = true; the view-comments listener
                // below leaves it out. Both pass the story id and the adapter's whole data list as
                // "following-data".
                final OnClickListener commentClickListener = new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final Intent commentIntent = new Intent(getActivity(),
                            CommentList.class);
                        commentIntent.putExtra("post", true);
                        commentIntent.putExtra("id", storyId);
                        commentIntent.putExtra("following-data", getData());
                        getActivity().startActivity(commentIntent);
                    }
                };

                final OnClickListener viewCommentClickListener =  new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent commentIntent = new Intent(getActivity(),
                            CommentList.class);
                        commentIntent.putExtra("id", storyId);
                        commentIntent.putExtra("following-data", getData());
                        getActivity().startActivity(commentIntent);
                    }
                };

                // story.getComments() returns an array; it is wrapped as a list only to iterate
                // over it and count it.
                final List<Comment> comments = Arrays.asList(story.getComments());
                final int commentLen = comments.size();
                AzkHelper.showLog("comments: " + commentLen);
                if(commentLen > 0) {
                    commentListViewGroup.setVisibility(View.VISIBLE);
                    // A recycled row still holds the comment views of its previous item, so they
                    // are removed before this item's comments are added.
                    if(commentListViewGroup.getChildCount() > 0) {
                        commentListViewGroup.removeAllViews();
                    }
                    // Adds one view per comment in the array, with the commenter's nickname and
                    // text.
                    for(Comment comment : comments) {
                        UserNew commentUser = comment.getUser();
                        FollowingAdapterUtil.addCommentView(commentListViewGroup,
                            comment.getText(), commentUser.getNickname(), getActivity());
                    }
                    commentListViewGroup.setOnClickListener(viewCommentClickListener);
                } else {
                    // The group is only hidden here, and its old children stay attached; they are
                    // removed the next time a non-empty list is bound.
                    commentListViewGroup.setVisibility(View.GONE);
                }

                wantNumText.setText(story.getWantCount() + "");
                wantNumText.setOnClickListener(FollowingAdapterUtil.wantuserListHandler(story.getFood().
                    getId(), getActivity()));
                commentButton.setOnClickListener(commentClickListener);
                boolean isWanted = story.isWanted();
                LevelListDrawable levelListDrawable = (LevelListDrawable)wantButton.getBackground();
                levelListDrawable.setLevel(isWanted ? 1 : 0);
                allCommentsTextView.setOnClickListener(viewCommentClickListener);
                // For example, commentCount 5 shows the link with the number 5 in its text; a
                // count of 3 or less hides the link and clears its text.
                if(story.getCommentCount() > 3) {
                    allCommentsTextView.setVisibility(View.VISIBLE);
                    allCommentsTextView.setText("查看所有" + story.getCommentCount() + "条评论");
                } else {
                    allCommentsTextView.setVisibility(View.GONE);
                    allCommentsTextView.setText("");
                }
            } catch (Exception ex) {
                // Any failure while binding (parse, JSON, null model) is logged, and the row is
                // returned as filled so far.
                AzkHelper.showErrorLog(ex);
            }
        }
    }

    /**
     * Holds the views of one item_recommend row, used for "want" items; the food block and the
     * del_ct view take turns being visible depending on whether the stream has an object.
     */
    class ViewHolderRecommend implements com.dalrivik.goldcoupon.interfaces.ViewHolder<StreamNew> {
        ImageView actorAvatarImg;
        TextView  actorNameText;
        TextView  postTimeText;

        ImageView photoSmallImg;

        TextView  foodNameText;
        TextView  foodShopText;
        TextView  districtionText;

        TextView  wantNumText;
        TextView  distanceText;

        View      delTelView;
        View      noDelTelView;

        @Override
        public void init(final View v) {
            actorAvatarImg = (ImageView)v.findViewById(R.id.actor_avatar);
            actorNameText = (TextView)v.findViewById(R.id.actor_name);
            postTimeText = (TextView)v.findViewById(R.id.post_time);
            photoSmallImg = (ImageView)v.findViewById(R.id.photo_small);
            foodNameText = (TextView)v.findViewById(R.id.food_name);
            foodShopText = (TextView)v.findViewById(R.id.food_shop);
            districtionText = (TextView)v.findViewById(R.id.distriction);
            distanceText = (TextView)v.findViewById(R.id.distance);
            wantNumText = (TextView)v.findViewById(R.id.want_count);
            noDelTelView = v.findViewById(R.id.no_del_ct);
            delTelView = v.findViewById(R.id.del_ct);
        }

        @Override
        public void render(final StreamNew stream) {
            try {
                final UserNew user = stream.getActor();
                final StoryNew story = stream.getObject();

                imageLoader.displayImage(user.getMediumAvatarUrl(),
                    actorAvatarImg, AzkApp.avatarOptions);
                actorAvatarImg.setOnClickListener(FollowingAdapterUtil.userListener(user.getId(), getActivity()));
                actorNameText.setText(user.getNickname() + "");
                actorNameText.setOnClickListener(FollowingAdapterUtil.userListener(user.getId(), getActivity()));

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.CHINA);
                Date postDate = simpleDateFormat.parse(stream.getCreatedAt());
                postTimeText.setText(DatetimeHelper.formatDateUsingReadable(postDate));

                // story is the same object as getObject(), so when it is null only the two
                // visibility toggles run, and the hidden food fields keep earlier values.
                if(stream.getObject() == null) {
                    noDelTelView.setVisibility(View.GONE);
                    delTelView.setVisibility(View.VISIBLE);
                } else {
                    noDelTelView.setVisibility(View.VISIBLE);
                    delTelView.setVisibility(View.GONE);

                    imageLoader.displayImage(story.getImageUrl(), photoSmallImg);
                    final FoodNew food = story.getFood();
                    foodNameText.setText(food.getName() + "");
                    photoSmallImg.setOnClickListener(FollowingAdapterUtil.foodDetailListener(food.getId(), getActivity()));

                    // The shop comes from the story itself here, whereas post rows take it from
                    // the story's food.
                    final ShopNew shop = story.getShop();
                    foodShopText.setText(shop.getName() + "");

                    distanceText.setText("");
                    BDLocation bdLocation = AzkHelper.getApp(getActivity()).bdLocation;
                    if(bdLocation != null) {
                        LatLng ownLatLng = new LatLng(bdLocation.getLatitude(),
                            bdLocation.getLongitude());
                        JSONArray locationArray = new JSONArray(story.getLoc());
                        if(locationArray.length() == 2) {
                            LatLng storyLatLng = new LatLng(locationArray.getDouble(1),
                                locationArray.getDouble(0));
                            distanceText.setText(AzkHelper.getShowDistance(LatLng.getDistance(ownLatLng, storyLatLng)));
                        }
                    }

                    // City and district are joined with a space: "A" and "B" give "A B", district
                    // alone gives " B", and neither gives an empty string.
                    String distriction = "";
                    if(!TextUtils.isEmpty(shop.getCity())){
                        distriction += shop.getCity() + "";
                    }
                    if(!TextUtils.isEmpty(shop.getDistrict())){
                        distriction += " " + shop.getDistrict() + "";
                    }
                    districtionText.setText(distriction);

                    wantNumText.setText(story.getWantCount() + "");
                }
            } catch(Exception ex) {
                AzkHelper.showErrorLog(ex);
            }
        }
    }

    /**
     * Static factory that runs foodDetailHandler on click; the holders above use the
     * FollowingAdapterUtil listeners instead.
     */
    public static OnClickListener foodDetailListener(final String foodId, final Context context) {
        return new OnClickListener() {
            @Override
            public void onClick(final View v) {
               foodDetailHandler(foodId, context);
            }
        };
    }

    /**
     * Opens PhotoDetail with the story id under the "story_id" extra.
     */
    public static OnClickListener photoDetailListener(final String storyId, final Context context) {
        return new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(context, PhotoDetail.class);
                intent.putExtra("story_id", storyId);
                context.startActivity(intent);
            }
        };
    }

    /**
     * Opens the HomePage screen for the given user id, passed as the "id" extra.
     */
    public static OnClickListener userListener( final String id, final Context context) {
        return new OnClickListener() {

            @Override
            public void onClick(final View v) {
                Intent homepageIntent = new Intent(context, HomePage.class);
                homepageIntent.putExtra("id", id);
                context.startActivity(homepageIntent);
            }
        };
    }

    /**
     * Records an analytics event through MobclickAgent with a "name" attribute, then opens
     * FoodDetailActivity with the food id under "food_id".
     */
    public static void foodDetailHandler(String foodId, Context context) {
        HashMap<String, String> sHashMap = new HashMap<String, String>();
        sHashMap.put("name", "通过关注");
        MobclickAgent.onEvent(context, "点击菜店页", sHashMap);

        Intent foodDetailIntent = new Intent(context, FoodDetailActivity.class);
        foodDetailIntent.putExtra("food_id", foodId);
        context.startActivity(foodDetailIntent);
    }
}
