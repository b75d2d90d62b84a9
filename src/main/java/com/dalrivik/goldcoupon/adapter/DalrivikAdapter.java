/*
 * Holds a typed list of rows for a list view, with helpers that add to the end or front, remove
 * and replace rows. Each helper refreshes the attached view. Subclasses supply getView and read
 * rows through getItem and the activity through getActivity.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public abstract class DalrivikAdapter<T> extends BaseAdapter {
    private Activity activity;
    private ArrayList<T> dataArr;
    /**
     * The image library's shared instance, taken once in the constructor for subclasses that load
     * images into rows.
     */
    protected ImageLoader imageLoader;

    public DalrivikAdapter(ArrayList<T> data, Activity activity) {
        // The list is kept by reference, not copied, so the caller's later changes show after the
        // next refresh. getData hands back this same list.
        dataArr = data;
        this.activity = activity;
        this.imageLoader = ImageLoader.getInstance();
    }

    public ArrayList<T> getData() {
        return this.dataArr;
    }

    public void unshift(T item) {
        if (item != null) {
            dataArr.add(0, item);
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

    public void add(T data) {
        if (data != null) {
            dataArr.add(data);
            notifyDataSetChanged();
        }
    }

    public void remove(T data) {
        if (data != null) {
            // Removes only the first element equal to the item, and refreshes even when nothing
            // matched.
            dataArr.remove(data);
            notifyDataSetChanged();
        }
    }

    public void remove(int position) {
        dataArr.remove(position);
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<T> data) {
        // A null batch throws from ArrayList.addAll. An empty one still refreshes.
        dataArr.addAll(data);
        notifyDataSetChanged();
    }

    public void replaceAll(ArrayList<T> data) {
        dataArr = data;
        notifyDataSetChanged();
    }

    public void unshiftAll(ArrayList<T> data) {
        // Inserts the batch at the front in its own order: [c] with [a, b] becomes [a, b, c].
        dataArr.addAll(0, data);
        notifyDataSetChanged();
    }

    public T first() {
        if (dataArr == null || dataArr.isEmpty()) return null;
        return dataArr.get(0);
    }

    public T last() {
        if (dataArr == null || dataArr.isEmpty()) return null;
        return dataArr.get(getCount() - 1);
    }

    @Override
    public T getItem(int position) {
        if (position >= 0 && position < getCount()) {
            return dataArr.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
