/*
 * Fills food rows from FoodNew items with image, name, shop name, want count, distance, region
 * line, comment, recommendation and coupon counts, and price. getView creates and tags a
 * ViewHolder for new rows and reuses it for recycled ones. render reads the food's shop object for
 * both the shop name and the coupon count. Images come through the shared ImageLoader singleton.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.ShopNew;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class TagFoodAdapter extends DalrivikAdapter<FoodNew> {
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public TagFoodAdapter(ArrayList<FoodNew> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final FoodNew foodNew = getItem(position);
        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_tag_food, null);
            viewHolder.init(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        if (viewHolder != null)
            viewHolder.render(foodNew);

        return view;
    }

    class ViewHolder {
        ImageView photoSmallImageView;
        TextView foodnameText;
        TextView foodshopText;
        TextView districtionText;
        TextView distanceText;
        TextView likecountText;
        TextView commentText;
        TextView couponText;
        TextView rmdText;
        TextView priceText;

        public void init(View parentView) {
            photoSmallImageView = (ImageView) parentView.findViewById(R.id.photo_small);
            foodnameText = (TextView) parentView.findViewById(R.id.food_name);
            foodshopText = (TextView) parentView.findViewById(R.id.food_shop);
            districtionText = (TextView) parentView.findViewById(R.id.distriction);
            distanceText = (TextView) parentView.findViewById(R.id.distance);
            likecountText = (TextView) parentView.findViewById(R.id.want_count);
            commentText = (TextView) parentView.findViewById(R.id.comment_count);
            couponText = (TextView) parentView.findViewById(R.id.coupon_count);
            rmdText = (TextView) parentView.findViewById(R.id.rmd_count);
            priceText = (TextView) parentView.findViewById(R.id.food_price);
        }

        public void render(FoodNew foodNew) {
            // Any exception, such as a null shop returned by getShop, is logged and ends the
            // render. Views after the failing step keep the recycled row's previous content.
            try {
                imageLoader.displayImage(foodNew.getImageUrl(), photoSmallImageView);
                foodnameText.setText(foodNew.getName());
                // The shop name comes from the nested shop object rather than from a shop-name
                // getter on the food.
                ShopNew shopNew = foodNew.getShop();
                foodshopText.setText(shopNew.getName());
                likecountText.setText("" + foodNew.getWantCount());
                distanceText.setText(foodNew.getDistance());

                // Regions are joined with single spaces, e.g. {"A", "B"} gives "A B". A null array
                // yields an empty line, which clears the recycled text.
                String[] regions = foodNew.getRegions();
                String city = "";
                if (regions != null) {
                    int length = regions.length;
                    for (int i = 0; i < length; i++) {
                        if (i == 0)
                            city += regions[i];
                        else
                            city += " " + regions[i];
                    }
                }
                districtionText.setText(city);

                //评论
                int commentCount = foodNew.getCommentCount();
                // Each count view keeps its number but is hidden with GONE when the count is zero
                // or below, so it takes no space in the row: 3 comments show "3", while 0 hides
                // the view. Visibility is set in both branches because a recycled row may carry
                // the other state.
                commentText.setText("" + commentCount);
                if (commentCount > 0) {
                    commentText.setVisibility(View.VISIBLE);
                } else {
                    commentText.setVisibility(View.GONE);
                }

                //推荐
                int tagCount = foodNew.getTagCount();
                rmdText.setText("" + tagCount);
                if (tagCount > 0) {
                    rmdText.setVisibility(View.VISIBLE);
                } else {
                    rmdText.setVisibility(View.GONE);
                }

                //优惠券
                int dealCount = foodNew.getShop().getDealCount();
                // The coupon count is the shop's deal count, read through getShop a second time.
                // It follows the same show-or-hide rule as the comment count.
                couponText.setText("" + dealCount);
                if (dealCount > 0) {
                    couponText.setVisibility(View.VISIBLE);
                } else {
                    couponText.setVisibility(View.GONE);
                }

                //价格
                if (StringUtils.isEmpty(foodNew.getPrice())) {
                    // An empty price clears the text so a recycled row does not keep the previous
                    // food's price.
                    priceText.setText("");
                } else {
                    // Only a currency sign is prefixed here, with no label.
                    priceText.setText("￥" + foodNew.getPrice());
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }
}
