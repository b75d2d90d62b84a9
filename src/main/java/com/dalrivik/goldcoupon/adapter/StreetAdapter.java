/*
 * Shows Place items as single-text rows and lets callers find a row by place name.
 * getCheckedPosition scans the adapter's items in order. getView binds each row through a
 * PlaceViewHolder stored in the view's tag, which implements the app's generic init/render holder
 * interface.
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
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.util.ArrayList;

public class StreetAdapter extends DalrivikAdapter<Place> {
    public StreetAdapter(ArrayList<Place> data, Activity activity) {
        super(data, activity);
    }

    /**
     * Returns the index of the first item whose name equals cityName exactly, case included.
     * Returns -1 when cityName is null or empty, or when nothing matches. Items with a null name
     * are skipped. Each comparison is logged, so a scan writes one log line per item checked.
     */
    public int getCheckedPosition(String cityName) {
        if (!TextUtils.isEmpty(cityName)) {
            for (int i = 0; i < getCount(); i++) {
                Place place = getItem(i);
                String name = place.getName();
                AzkHelper.showLog("placeName: " + name + ", name: " + cityName);
                if (name != null) {
                    if (name.equals(cityName)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Place place = getItem(position);

        PlaceViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_street, null);
            viewHolder = new PlaceViewHolder();
            viewHolder.init(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (PlaceViewHolder) view.getTag();
        }

        viewHolder.render(place);

        return view;
    }

    class PlaceViewHolder implements com.dalrivik.goldcoupon.interfaces.ViewHolder<Place> {
        private TextView textView;

        @Override
        public void init(View parentView) {
            textView = (TextView) parentView.findViewById(R.id.text);
        }

        @Override
        public void render(Place place) {
            // A null name shows as "null" because of the concatenation.
            textView.setText("" + place.getName());
        }
    }
}
