/*
 * Shows recommended users as rows with avatar, nickname, remark and a follow control whose
 * drawable level reflects whether the user is followed. The current user's own row swaps the
 * follow control for a "you" marker. getView builds a ViewHolder once per row and keeps it in the
 * view's tag for recycled rows.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.graphics.drawable.LevelListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RecommendUserAddAdapter extends DalrivikAdapter<UserNew> {
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public RecommendUserAddAdapter(ArrayList<UserNew> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserNew user = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_user_recommend, null);
            viewHolder = new ViewHolder();
            viewHolder.init(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (viewHolder != null) {
            viewHolder.render(user);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView actorAvatarImg;
        TextView nicknameTextView;
        TextView descTextView;
        View youView;
        View actionView;

        public void init(View v) {
            actorAvatarImg = (ImageView) v.findViewById(R.id.image);
            nicknameTextView = (TextView) v.findViewById(R.id.nickname);
            descTextView = (TextView) v.findViewById(R.id.desc);
            actionView = v.findViewById(R.id.action_friend);
            youView = v.findViewById(R.id.you);
        }

        public void render(UserNew user) {
            try {
                imageLoader.displayImage(user.getMediumAvatarUrl(), actorAvatarImg, AzkApp.avatarOptions);

                // TextUtils.isEmpty is true for both null and empty, so the else branch shows
                // "null" for a missing nickname and an empty string for an empty one.
                if (!TextUtils.isEmpty(user.getNickname())) {
                    nicknameTextView.setText(user.getNickname().trim());
                } else {
                    nicknameTextView.setText("" + user.getNickname());
                }

                // An absent remark clears the text, so a recycled row never shows the previous
                // user's remark.
                if (!TextUtils.isEmpty(user.getRemark())) {
                    descTextView.setText(user.getRemark().trim());
                } else {
                    descTextView.setText("");
                }

                // The action view's background must be a LevelListDrawable, or the cast throws and
                // render stops here; level 1 marks a followed user, level 0 one not followed.
                LevelListDrawable userFollowBackground = (LevelListDrawable) actionView.getBackground();
                userFollowBackground.setLevel(user.isFollowed() ? 1 : 0);
                // The bound user is stored on the action view and replaced on every bind.
                actionView.setTag(user);

                boolean isYourself = AzkHelper.getApp(getActivity()).isYourself(user);

                // Exactly one of the two views is visible: the "you" marker for the current user,
                // the follow control for anyone else.
                youView.setVisibility(isYourself ? View.VISIBLE : View.GONE);
                actionView.setVisibility(isYourself ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }
}
