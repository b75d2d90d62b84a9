/*
 * Keeps rows as string maps for a list view and refreshes the attached view after each change. Its
 * helpers prepend, append, bulk-add and replace rows. Subclasses build the row views, since
 * getView here returns no view.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Same list handling as DalrivikAdapter, but each row is a string map. Here addAll and unshiftAll
 * skip an empty list without refreshing.
 */
public abstract class CommonAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<HashMap<String, String>> dataArr;

    public CommonAdapter(ArrayList<HashMap<String, String>> data, Activity activity) {
        dataArr = data;
        this.activity = activity;
    }

    public void unshift(HashMap<String, String> oMap) {
        // A null map is ignored, and the list and view stay untouched.
        if (oMap != null) {
            dataArr.add(0, oMap);
            notifyDataSetChanged();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public int getCount() {
        return dataArr.size();
    }

    public void add(HashMap<String, String> oHashMap) {
        if (oHashMap != null) {
            dataArr.add(oHashMap);
            notifyDataSetChanged();
        }
    }

    public void addAll(ArrayList<HashMap<String, String>> data) {
        if (!data.isEmpty()) {
            dataArr.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void replaceAll(ArrayList<HashMap<String, String>> data) {
        // The adapter now uses the caller's list itself, not a copy, and refreshes even if that
        // list is empty.
        dataArr = data;
        notifyDataSetChanged();
    }

    public void unshiftAll(ArrayList<HashMap<String, String>> data) {
        if (!data.isEmpty()) {
            // The batch lands at the front in its own order: [c] with [a, b] becomes [a, b, c].
            dataArr.addAll(0, data);
            notifyDataSetChanged();
        }
    }

    public HashMap<String, String> first() {
        // Gives null for an empty list, so callers check before reading a key.
        if (dataArr == null || dataArr.isEmpty()) return null;
        return dataArr.get(0);
    }

    public HashMap<String, String> last() {
        if (dataArr == null || dataArr.isEmpty()) return null;
        return dataArr.get(getCount() - 1);
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0 to count-1 give null rather than an exception.
        if (position >= 0 && position < getCount()) {
            return dataArr.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, as in DalrivikAdapter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
