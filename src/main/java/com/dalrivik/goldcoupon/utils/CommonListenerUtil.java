/*
 * Builds click listeners that open the food detail, photo detail or user home screen with an id
 * extra. The food listener delegates to foodDetailHandler, which other code can call without a
 * click.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.HomePage;
import com.dalrivik.goldcoupon.activities.PhotoDetail;

public class CommonListenerUtil {
    /**
     * The id and context are captured when the listener is built, so a reused view needs a new
     * listener to open another item.
     */
    public static View.OnClickListener foodDetailListener(final String foodId, final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foodDetailHandler(foodId, context);
            }
        };
    }

    public static View.OnClickListener photoDetailListener(final String storyId, final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoDetail.class);
                // Each screen gets its id under its own key: story_id here, id for HomePage,
                // food_id for FoodDetailActivity.
                intent.putExtra("story_id", storyId);
                context.startActivity(intent);
            }
        };
    }

    public static View.OnClickListener userListener(final String id, final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HomePage.class);
                intent.putExtra("id", id);
                context.startActivity(intent);
            }
        };
    }

    /**
     * No new-task flag is added, so the context is expected to be an activity.
     */
    public static void foodDetailHandler(String foodId, Context context){
        Intent intent = new Intent(context, FoodDetailActivity.class);
        intent.putExtra("food_id", foodId);
        context.startActivity(intent);
    }
}
