/*
 * Lists Region items by district name and finds the region that contains a named neighborhood.
 * getView recycles rows through a RegionViewHolder stored in the view's tag.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.Place;
import com.dalrivik.goldcoupon.model.Region;

import java.util.ArrayList;

public class RegionAdapter extends DalrivikAdapter<Region> {
    public RegionAdapter(ArrayList<Region> data, Activity activity) {
        super(data, activity);
    }

    /**
     * Matches name against each region's neighborhoods, not the region itself, and returns the
     * index of the first region holding an exact match. A null or empty name, or no match, gives
     * -1. For example, a name found only in the third region's neighborhoods returns 2.
     */
    public int getCheckedPosition(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0; i < getCount(); i++) {
                Region region = getItem(i);
                ArrayList<Place> neighborhoods = region.getNeighborhoods();
                for (Place neighborhood : neighborhoods) {
                    String neighborhoodName = neighborhood.getName();
                    if (neighborhoodName != null && neighborhoodName.equals(name)){
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Region region = getItem(position);
        RegionViewHolder viewHolder;
        // A holder is inflated and tagged only for a new row; recycled rows reuse it.
        if(convertView==null){
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_district, null);
            viewHolder = new RegionViewHolder();
            viewHolder.init(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (RegionViewHolder)convertView.getTag();
        }
        viewHolder.render(region);

        return convertView;
    }

    class RegionViewHolder implements com.dalrivik.goldcoupon.interfaces.ViewHolder<Region>{
        private TextView textView;

        @Override
        public void init(View v) {
            textView = (TextView) v.findViewById(R.id.text);
        }

        @Override
        public void render(Region region) {
            // A null district name shows as the text "null" because of the appended "".
            textView.setText(region.getDistrictName() + "");
        }
    }
}
