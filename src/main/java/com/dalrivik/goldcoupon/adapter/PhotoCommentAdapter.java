/*
 * Shows StoryNew items as comment rows: the user's nickname and avatar, the story text and its
 * image. Child views are looked up through ViewHolder.get on every call rather than through a
 * holder object built here. A tap on the avatar opens the user through
 * CommonListenerUtil.userListener.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.StoryNew;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.utils.CommonListenerUtil;

import java.util.ArrayList;

public class PhotoCommentAdapter extends DalrivikAdapter<StoryNew> {
    public PhotoCommentAdapter(ArrayList<StoryNew> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing row is inflated; a recycled one is refilled in place.
        if(convertView==null){
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_photo_comment, null);
        }
        StoryNew storyNew = getItem(position);

        ImageView avatarImageView = (ImageView) ViewHolder.get(convertView, R.id.avatar);
        ImageView imageView = (ImageView) ViewHolder.get(convertView, R.id.image);
        TextView nicknameTextView = (TextView) ViewHolder.get(convertView, R.id.nickname);
        TextView textTextView = (TextView) ViewHolder.get(convertView, R.id.text);

        UserNew user = storyNew.getUser();

        nicknameTextView.setText(user.getNickname() + "");
        textTextView.setText(storyNew.getText() + "");
        imageLoader.displayImage(user.getAvatarUrl(), avatarImageView, AzkApp.avatarOptions);
        // The story image loads with the loader's default options, unlike the avatar, which uses
        // AzkApp.avatarOptions.
        imageLoader.displayImage(storyNew.getImageUrl(), imageView);

        avatarImageView.setOnClickListener(CommonListenerUtil.userListener(user.getId(), getActivity()));

        return convertView;
    }
}
