package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.HomePage;
import com.dalrivik.goldcoupon.model.Comment;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.DatetimeHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CommentAdapter extends DalrivikAdapter<Comment> {

    public CommentAdapter(ArrayList<Comment> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Comment comment = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.comment, null);
            viewHolder.init(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if(viewHolder != null) viewHolder.render(comment);
        return convertView;
    }

    // Opens the home page of the user with the given id
    private View.OnClickListener userListener(final String id){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(),HomePage.class);
                it.putExtra("id",id);
                getActivity().startActivity(it);
            }
        };
    }

    /**
     * Caches the avatar, name, text and time views of one comment row.
     */
    private class ViewHolder{
        TextView commentUserNameTextView, commentTextView, timeTextView;
        ImageView commentUserAvatar;

        public void init(View v){
            commentUserAvatar = (ImageView) v.findViewById(R.id.image);
            commentUserNameTextView = (TextView) v.findViewById(R.id.name);
            commentTextView = (TextView) v.findViewById(R.id.post_text);
            timeTextView = (TextView) v.findViewById(R.id.post_time);
        }

        /**
         * Any failure, such as a null user, is only logged. Fields set before the failure show the
         * new comment, and later ones keep what the recycled row last showed.
         */
        public void render(final Comment comment){
            try {
                UserNew commentUser = comment.getUser();
                imageLoader.displayImage(commentUser.getAvatarUrl(),commentUserAvatar, AzkApp.avatarOptions);
                commentUserNameTextView.setText(commentUser.getNickname() + "");
                commentTextView.setText(comment.getText());

                // createdAt must match this pattern down to seconds. Otherwise there is no date,
                // and the time is left empty.
                SimpleDateFormat oSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

                Date postDate = oSdf.parse(comment.getCreatedAt(), new ParsePosition(0));
                timeTextView.setText(DatetimeHelper.formatDateUsingReadable(postDate));

                // Set on every render, so a recycled row's avatar opens this comment's user.
                commentUserAvatar.setOnClickListener(userListener(commentUser.getId()));
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }
}
