/*
 * Shows a list of places, one line of text per row holding the place's name. getView inflates
 * item_city only when no recycled row is passed in, keeps a CityViewHolder in the row's tag, and
 * renders the current place through it.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.Place;

import java.util.ArrayList;

public class CityAdapter extends DalrivikAdapter<Place> {
    public CityAdapter(ArrayList<Place> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Place place = getItem(position);

        CityViewHolder viewHolder;
        // A recycled row already carries its holder in the tag, so only new rows pay for inflation
        // and the view lookup.
        if (convertView == null) {
            viewHolder = new CityViewHolder();
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_city, null);
            viewHolder.init(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CityViewHolder) convertView.getTag();
        }
        viewHolder.render(place);
        return convertView;
    }

    class CityViewHolder implements com.dalrivik.goldcoupon.interfaces.ViewHolder<Place> {
        private TextView textView;

        @Override
        public void init(View v) {
            textView = (TextView) v.findViewById(R.id.text);
        }

        @Override
        public void render(Place place) {
            String city = place.getName();
            // Concatenating with an empty string shows a null name as the text "null".
            textView.setText(city + "");
        }
    }
}
