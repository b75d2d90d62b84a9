/*
 * Fills list rows from Schedule items, each showing the food attached to the schedule: its image,
 * name, shop name, want count, distance, and a city-plus-district line taken from the food's shop.
 * getView inflates a row only when no recycled view is passed in, and binds a ViewHolder to that
 * row through the view's tag. Later calls reuse the stored holder and only call render. Images are
 * loaded through the shared ImageLoader singleton.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.Schedule;
import com.dalrivik.goldcoupon.model.ShopNew;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ScheduleAdapter extends DalrivikAdapter<Schedule> {
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public ScheduleAdapter(ArrayList<Schedule> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Schedule schedule = getItem(position);
        ViewHolder viewHolder;

        // A new row is inflated and its child views are looked up once. A recycled row carries its
        // ViewHolder in its tag, so findViewById is not repeated while scrolling.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_schedule, null);
            viewHolder.init(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // This is null only when a recycled view has no tag, and the row is then returned without
        // being refilled.
        if (viewHolder != null)
            viewHolder.render(schedule);

        return view;
    }

    class ViewHolder {
        ImageView photoSmallImageView;
        TextView foodnameText;
        TextView foodshopText;
        TextView districtionText;
        TextView distanceText;
        TextView likecountText;

        public void init(View parentView) {
            photoSmallImageView = (ImageView) parentView.findViewById(R.id.photo_small);
            foodnameText = (TextView) parentView.findViewById(R.id.food_name);
            foodshopText = (TextView) parentView.findViewById(R.id.food_shop);
            districtionText = (TextView) parentView.findViewById(R.id.distriction);
            distanceText = (TextView) parentView.findViewById(R.id.distance);
            likecountText = (TextView) parentView.findViewById(R.id.want_count);
        }

        public void render(Schedule schedule) {
            // Any exception, such as a schedule with no food, is logged and ends the render. Views
            // not yet set keep what this recycled row last showed.
            try {
                FoodNew foodNew = schedule.getFood();
                imageLoader.displayImage(foodNew.getImageUrl(), photoSmallImageView);
                foodnameText.setText(foodNew.getName());
                foodshopText.setText(foodNew.getShopName());
                // Concatenating with an empty string produces a String, so the text overload of
                // setText is chosen instead of the overload that takes a resource id.
                likecountText.setText("" + foodNew.getWantCount());
                distanceText.setText(foodNew.getDistance());
                ShopNew shopNew = foodNew.getShop();
                // City and district are joined with one space. A null shop, or both parts missing,
                // gives an empty line that clears the old text. A district with no city gives a
                // leading space, e.g. " D".
                String city = "";
                if(shopNew != null && !TextUtils.isEmpty(shopNew.getCity())){
                    city += shopNew.getCity();
                }

                if(shopNew != null && !TextUtils.isEmpty(shopNew.getDistrict())){
                    city += " " + shopNew.getDistrict();
                }

                districtionText.setText(city);

            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }
}
