/*
 * Lists districts by name and can find which district holds a street with a given name. Rows
 * follow the usual recycling path: item_district is inflated once per row, a DistrictViewHolder is
 * kept in the tag, and the district's name is rendered on each call.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.District;
import com.dalrivik.goldcoupon.model.Place;

import java.util.ArrayList;

public class DistrictAdapter extends DalrivikAdapter<District> {
    public DistrictAdapter(ArrayList<District> data, Activity activity) {
        super(data, activity);
    }

    // Index of the district that has a street with the given name, or -1
    public int getCheckedPosition(String name) {
        // A null or empty name skips the scan and gives -1.
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0; i < getCount(); ++i) {
                District district = getItem(i);
                ArrayList<Place> places = district.getStreets();
                // Districts are checked in list order, and the first match wins. With A holding
                // streets x and y and B holding z, the name "z" gives 1.
                for (Place place : places) {
                    String placeName = place.getName();
                    // Streets with no name never match.
                    if (placeName != null && placeName.equals(name)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        District district = getItem(position);

        DistrictViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_district, null);
            viewHolder = new DistrictViewHolder();
            viewHolder.init(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DistrictViewHolder) convertView.getTag();
        }
        viewHolder.render(district);
        return convertView;
    }

    class DistrictViewHolder implements com.dalrivik.goldcoupon.interfaces.ViewHolder<District> {
        private TextView textView;

        @Override
        public void init(View v) {
            textView = (TextView) v.findViewById(R.id.text);
        }

        @Override
        public void render(District district) {
            // A null district name shows as the text "null".
            textView.setText(district.getName() + "");
        }
    }
}
