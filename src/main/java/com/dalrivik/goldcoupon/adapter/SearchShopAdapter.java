/*
 * Fills shop rows with name, address and distance from Shop items. getView creates and tags a
 * static ViewHolder for new rows and reuses it for recycled ones. render has no try/catch, so an
 * exception thrown by the Shop getters propagates out of getView.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.Shop;

import java.util.ArrayList;

public class SearchShopAdapter extends DalrivikAdapter<Shop> {

    public SearchShopAdapter(ArrayList<Shop> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Shop shop = getItem(position);
        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_search_shop, null);
            viewHolder.init(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        if (viewHolder != null)
            viewHolder.render(shop);

        return view;
    }

    /**
     * The holder is static and reads no adapter fields, so it holds no reference to the adapter.
     */
    static class ViewHolder {
        TextView nameTextView;
        TextView addressTextView;
        TextView distanceTextView;

        void init(View parentView) {
            nameTextView = (TextView) parentView.findViewById(R.id.name);
            addressTextView = (TextView) parentView.findViewById(R.id.address);
            distanceTextView = (TextView) parentView.findViewById(R.id.distance);
        }

        void render(Shop shop) {
            // A null name shows as "null" because of the concatenation.
            nameTextView.setText("" + shop.getName());
            // A null or empty address shows this placeholder instead, so a recycled row never
            // keeps an old address.
            String address = "暂无";
            if(!TextUtils.isEmpty(shop.getAddress())){
                address = shop.getAddress();
            }
            addressTextView.setText(address);

            String distance = shop.getDistance();
            distanceTextView.setText(distance);
        }

    }
}
