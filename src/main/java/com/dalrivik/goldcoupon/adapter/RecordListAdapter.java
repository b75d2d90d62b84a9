/*
 * Shows a diary as one row per DiaryItem: a date header built from JSON month and day fields, then
 * one block per shop with the shop's name and a photo for each food story. render clears and
 * rebuilds the shop blocks on each bind, because recycled rows still hold the previous item's
 * children. Tapping a shop name logs an analytics event and opens FoodDetailActivity with the shop
 * id; tapping a photo opens PhotoDetail with the story id.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.PhotoDetail;
import com.dalrivik.goldcoupon.model.DiaryItem;
import com.dalrivik.goldcoupon.model.DiaryShop;
import com.dalrivik.goldcoupon.model.StoryNew;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.widget.RecordPhotoBlock;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class RecordListAdapter extends DalrivikAdapter<DiaryItem> {
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public RecordListAdapter(ArrayList<DiaryItem> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiaryItem diaryItem = getItem(position);

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating against parent without attaching gives the row the list's layout params.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_record, parent, false);
            viewHolder.init(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (viewHolder != null) {
            viewHolder.render(diaryItem);
        }

        return convertView;
    }

    class ViewHolder {
        LinearLayout storyListLayout;
        TextView dateTextView;

        public void init(View v) {
            dateTextView = (TextView) v.findViewById(R.id.date);
            storyListLayout = (LinearLayout) v.findViewById(R.id.story_list);
        }

        public void render(DiaryItem diaryItem) {
            try {
                // Fdate is a JSON string with "month" and "day" keys; a missing key throws and is
                // caught below, so the row keeps the recycled date and stories.
                JSONObject fdateJsonObject = new JSONObject(diaryItem.getFdate());
                String month = fdateJsonObject.getString("month") + "月 ";
                String fdateString = month + fdateJsonObject.getString("day") + "日";
                SpannableStringBuilder fdateBuilder = new SpannableStringBuilder(fdateString);
                // For month "5" and day "12" the text is "5月 12日": month.length() is 3, so the
                // bold span covers "5月 " and the yy_32 size span covers "12日".
                fdateBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, month.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                fdateBuilder.setSpan(new AbsoluteSizeSpan(dateTextView.getResources().getDimensionPixelSize(R.dimen.yy_32)), month.length(), fdateString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                dateTextView.setText(fdateBuilder);

                // Recycled rows still carry the previous item's shop blocks, which must be removed
                // before new ones are added.
                if (storyListLayout.getChildCount() > 0) {
                    storyListLayout.removeAllViews();
                }

                ArrayList<DiaryShop> diaryShopArrayList = diaryItem.getShops();
                for (DiaryShop shop : diaryShopArrayList) {
                    // Each shop gets its own block, filled below and then appended to the story
                    // list.
                    View shopLayout = LayoutInflater.from(getActivity()).inflate(R.layout.item_record_shop, storyListLayout, false);

                    ArrayList<StoryNew> storyNewArrayList = shop.getFoodStories();
                    for (StoryNew story : storyNewArrayList) {
                        TextView shopNameTextView = (TextView) shopLayout.findViewById(R.id.shop_name);
                        // "在 " is two characters and " 吃了" is three, so the colored span from 2 to
                        // length - 3 covers only the shop name; name "ABC" gives "在 ABC 吃了" and a
                        // span from 2 to 5.
                        String shopText = "在 " + shop.getName() + " 吃了";
                        SpannableStringBuilder shopBuilder = new SpannableStringBuilder(shopText);
                        shopBuilder.setSpan(new ForegroundColorSpan(shopNameTextView.getResources().getColor(R.color.record_deep)), 2, shopText.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        shopNameTextView.setText(shopBuilder);
                        shopNameTextView.setOnClickListener(foodDetailListener(shop.getId()));

                        RecordPhotoBlock photoBlock = (RecordPhotoBlock) shopLayout.findViewById(R.id.photo_list);
                        // A new photo view is inflated for each story and added to the shop's
                        // RecordPhotoBlock, so a shop with three stories shows three photos.
                        ImageView photoImageView = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.item_record_photo, null);
                        photoImageView.setOnClickListener(photoDetailListener(story.getId()));

                        photoBlock.addView(photoImageView);
                        AzkHelper.showLog("story.getImageUrl(): " + story.getImageUrl());
                        imageLoader.displayImage(story.getImageUrl(), photoImageView);
                    }

                    storyListLayout.addView(shopLayout);
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }

    /**
     * Captures the story id so each photo opens its own story in PhotoDetail under the "story_id"
     * extra.
     */
    private View.OnClickListener photoDetailListener(final String storyId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoDetail.class);
                intent.putExtra("story_id", storyId);
                getActivity().startActivity(intent);
            }
        };
    }

    /**
     * Opens FoodDetailActivity with the shop id under "shop_id", where RankAdapter passes
     * "food_id" instead; an analytics event is sent through MobclickAgent first.
     */
    private View.OnClickListener foodDetailListener(final String shopId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> sHashMap = new HashMap<String, String>();
                sHashMap.put("name", "通过个人主页");
                MobclickAgent.onEvent(getActivity(), "点击菜店页", sHashMap);
                Intent intent = new Intent(getActivity(), FoodDetailActivity.class);
                intent.putExtra("shop_id", shopId);
                getActivity().startActivity(intent);
            }
        };
    }
}
