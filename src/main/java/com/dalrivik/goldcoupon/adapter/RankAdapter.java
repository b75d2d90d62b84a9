/*
 * Shows Food items as a ranked grid of photo cards, each with the photo, its want count, the name
 * and a 1-based rank number. Photo height is computed once in the constructor from the screen
 * width. Tapping a photo opens FoodDetailActivity with the food's id.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.model.Food;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;

import java.util.ArrayList;

public class RankAdapter extends DalrivikAdapter<Food> {
    private int photoWidth;

    public RankAdapter(ArrayList<Food> data, Activity activity) {
        super(data, activity);

        // Screen metrics are set up on first use so the width calculation below has a value to
        // read.
        if (!ScreenMetrics.inited) {
            ScreenMetrics.setMetrics(activity);
        }

        // Screen width less four 15dp gaps, split between two columns; for example, 1080px at 3x
        // density gives (1080 - 4 × 45) / 2 = 450px. The cast truncates one gap before it is
        // multiplied by four.
        photoWidth = (ScreenMetrics.getScreenWidthPX() - (int) ScreenMetrics.getDipToPx(15, getActivity()) * 4) / 2;
    }

    /**
     * Row ids are just positions, so they change when the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_rank, null);
            holder.postPhotoImg = (ImageView) convertView.findViewById(R.id.photo_small);
            holder.wantCountText = (TextView) convertView.findViewById(R.id.want_count);
            holder.foodNameTextView = (TextView) convertView.findViewById(R.id.food_name);
            holder.rankTextView = (TextView) convertView.findViewById(R.id.rank_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each bind sets the photo's height to the column width, so every card has the same photo
        // height.
        ViewGroup.LayoutParams params = holder.postPhotoImg.getLayoutParams();
        params.height = photoWidth;
        holder.postPhotoImg.setLayoutParams(params);

        Food food = getItem(position);
        imageLoader.displayImage(food.getImage_url(), holder.postPhotoImg);
        holder.postPhotoImg.setOnClickListener(foodDetailListener(food.getId()));
        holder.postPhotoImg.setClickable(true);

        holder.wantCountText.setText(food.getWantCount() + "");
        holder.foodNameTextView.setText(food.getName() + "");
        // The rank comes from list position, so the data list must already be in rank order;
        // position 0 shows "1".
        holder.rankTextView.setText((position + 1) + "");

        return convertView;
    }

    private View.OnClickListener foodDetailListener(final String foodId){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FoodDetailActivity.class);
                intent.putExtra("food_id", foodId);
                getActivity().startActivity(intent);
            }
        };
    }

    private class ViewHolder {
        ImageView postPhotoImg;
        TextView wantCountText;
        TextView foodNameTextView;
        TextView rankTextView;
    }
}
