/*
 * Renders a list of User rows, each showing an avatar, a nickname and a follow button. Each row's
 * holder is created when the row is first inflated and stored in the view tag for reuse. On every
 * bind, the button's background level shows the followed state, and the button is hidden for the
 * signed-in user.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.graphics.drawable.LevelListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.User;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FollowingListAdapter extends DalrivikAdapter<User> {
    /**
     * Each adapter takes the image loader from its shared singleton.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public FollowingListAdapter(final ArrayList<User> data, final Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final User user = getItem(position);
        final ViewHolder viewHolder;
        if(convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getActivity()).
                inflate(R.layout.item_following, null);
            viewHolder.init(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        if(viewHolder != null) {
            viewHolder.render(user);
        }
        return convertView;
    }

    /**
     * init looks up the three views once per inflated row, and render rebinds them for each user.
     */
    class ViewHolder {
        ImageView actorAvatarImg;
        TextView  nameText;
        View actionButton;

        public void init(final View v) {
            actorAvatarImg = (ImageView)v.findViewById(R.id.image);
            nameText = (TextView)v.findViewById(R.id.nickname);
            actionButton = v.findViewById(R.id.add);
        }

        public void render(final User user) {
            try {
                nameText.setText(user.getNickname() + "");
                LevelListDrawable levelListDrawable = (LevelListDrawable)actionButton.
                    getBackground();
                // The row's User is stored on the button's tag, and a recycled row's tag is
                // replaced on each bind.
                actionButton.setTag(user);

                boolean isYourself = AzkHelper.getApp(getActivity()).isYourself(user);
                // INVISIBLE keeps the button's space in the layout, so rows line up whether or not
                // the button is shown.
                actionButton.setVisibility(isYourself ? View.INVISIBLE : View.VISIBLE);
                // Level 1 draws the followed state and level 0 the unfollowed state, set on every
                // bind so recycled rows do not carry over the old state.
                if(user.isFollowed()){
                    levelListDrawable.setLevel(1);
                }else {
                    levelListDrawable.setLevel(0);
                }

                imageLoader.displayImage(user.getMedium_avatar_url(), actorAvatarImg,
                    AzkApp.avatarOptions);
            } catch(Exception ex) {
                // A failure is logged and the row keeps whatever was set before it.
                AzkHelper.showErrorLog(ex);
            }
        }
    }
}
