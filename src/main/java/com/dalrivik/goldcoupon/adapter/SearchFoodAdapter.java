/*
 * Fills search-result rows from FoodNew items with image, name, shop name, want count, distance,
 * region line and price. getView creates and tags a ViewHolder only for new rows, and reuses the
 * holder stored in the tag for recycled ones. render then writes every field. The class is marked
 * deprecated.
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
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

@Deprecated
public class SearchFoodAdapter extends DalrivikAdapter<FoodNew> {
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public SearchFoodAdapter(ArrayList<FoodNew> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final FoodNew foodNew = getItem(position);
        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_search_type_food, null);
            viewHolder.init(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // This is null only when a recycled view carries no tag, and the row is then returned
        // without being refilled.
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
        TextView priceText;

        public void init(View parentView) {
            photoSmallImageView = (ImageView) parentView.findViewById(R.id.photo_small);
            foodnameText = (TextView) parentView.findViewById(R.id.food_name);
            foodshopText = (TextView) parentView.findViewById(R.id.food_shop);
            districtionText = (TextView) parentView.findViewById(R.id.distriction);
            distanceText = (TextView) parentView.findViewById(R.id.distance);
            likecountText = (TextView) parentView.findViewById(R.id.want_count);
            priceText = (TextView) parentView.findViewById(R.id.price_text);
        }

        public void render(FoodNew foodNew) {
            // Any exception is logged and ends the render. Views not yet written keep whatever the
            // recycled row last held.
            try {
                imageLoader.displayImage(foodNew.getImageUrl(), photoSmallImageView);
                foodnameText.setText(foodNew.getName());
                foodshopText.setText(foodNew.getShopName());
                // Concatenating with "" picks setText's text overload rather than the one that
                // reads a resource id.
                likecountText.setText("" + foodNew.getWantCount());
                distanceText.setText(foodNew.getDistance());

                // Regions are joined in order with single spaces, e.g. {"A", "B"} gives "A B". A
                // null array gives an empty line, so the recycled text is cleared, and null
                // elements appear as "null".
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

                //价格
                if (StringUtils.isEmpty(foodNew.getPrice())) {
                    // An empty price must still set empty text, or a recycled row would keep the
                    // previous food's price. Otherwise the price is shown after a unit-price label
                    // and currency sign.
                    priceText.setText("");
                } else {
                    priceText.setText("单价: ￥" + foodNew.getPrice());
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }
}
