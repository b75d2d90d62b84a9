/*
 * Shows comments as rows holding an excerpt and the commenter's nickname. A row is inflated only
 * when no recycled view is given, and both text views are fetched on every call with
 * ViewHolder.get.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.DpComment;

import java.util.ArrayList;

public class DianpingCommentAdapter extends DalrivikAdapter<DpComment> {
    public DianpingCommentAdapter(ArrayList<DpComment> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_dianping_comment, null);
        }

        DpComment dpComment = getItem(position);
        TextView textView = (TextView) ViewHolder.get(convertView, R.id.text);
        // Appending an empty string shows a null excerpt or nickname as the text "null".
        textView.setText(dpComment.getTextExcerpt() + "");

        TextView nicknameTextView = (TextView) ViewHolder.get(convertView, R.id.nickname);
        nicknameTextView.setText(dpComment.getUserNickname() + "");
        return convertView;
    }
}
