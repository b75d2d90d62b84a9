/*
 * Lists Place items as single-line text rows and can find which row holds a given place name.
 * getView recycles rows through a PlaceViewHolder kept in the view's tag.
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

import java.util.ArrayList;

public class NeighborhoodAdapter extends DalrivikAdapter<Place> {
    public NeighborhoodAdapter(ArrayList<Place> data, Activity activity) {
        super(data, activity);
    }

    /**
     * Returns the index of the first place whose name equals name exactly, or -1 when name is null
     * or empty or nothing matches; places with a null name are skipped.
     */
    public int getCheckedPosition(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0; i < getCount(); i++) {
                Place place = getItem(i);
                String placeName = place.getName();
                if (placeName != null && placeName.equals(name)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Place place = getItem(position);
        PlaceViewHolder viewHolder;
        if(convertView==null){
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_street, null);
            viewHolder = new PlaceViewHolder();
            viewHolder.init(convertView);
            // The holder is tagged here, since init itself only looks up the text view.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (PlaceViewHolder)convertView.getTag();
        }
        viewHolder.render(place);

        return convertView;
    }

    class PlaceViewHolder implements com.dalrivik.goldcoupon.interfaces.ViewHolder<Place>{
        private TextView textView;

        @Override
        public void init(View v) {
            textView = (TextView) v.findViewById(R.id.text);
        }

        @Override
        public void render(Place street) {
            // Appending "" turns a null name into the text "null" rather than passing null to
            // setText.
            textView.setText(street.getName() + "");
        }
    }
}
