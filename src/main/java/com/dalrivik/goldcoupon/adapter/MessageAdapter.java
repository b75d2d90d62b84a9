/*
 * Fills list rows with Message items. Each row shows an avatar, the message text, an optional
 * attached image, and a title made of the nickname and a readable date. Tapping the avatar or the
 * title hands the actor's id to CommonListenerUtil.userListener. getView inflates a row once, and
 * its ViewHolder stores itself as the row's tag, so recycled rows reuse the same holder and only
 * render runs again.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.Message;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.CommonListenerUtil;
import com.dalrivik.goldcoupon.utils.DatetimeHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MessageAdapter extends DalrivikAdapter<Message> {
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public MessageAdapter(ArrayList<Message> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so a new row and holder are built;
        // otherwise the holder comes back from the tag that init set.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_message_new, null);
            viewHolder = new ViewHolder();
            viewHolder.init(convertView);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // A recycled view without a holder tag yields null here and is returned unrendered.
        if (viewHolder != null){
            viewHolder.render(getItem(position));
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView avatarImageView;
        ImageView imageView;
        TextView titleTextView;
        TextView textTextView;

        /**
         * Besides caching the four child views, init attaches the holder as the view's tag, which
         * is what getView reads back when a row is recycled.
         */
        private void init(View v) {
            avatarImageView = (ImageView) v.findViewById(R.id.avatar);
            imageView = (ImageView) v.findViewById(R.id.image);
            titleTextView = (TextView) v.findViewById(R.id.nickname);
            textTextView = (TextView) v.findViewById(R.id.text);

            v.setTag(this);
        }

        public void render(Message message){
            // Any exception in render, such as a null field, malformed JSON or a missing "id", is
            // logged and ends rendering at that step, so the later views keep whatever the
            // recycled row last showed.
            try {
                String avatar_url = message.getAvatar_url();
                AzkHelper.showLog("avatar_url: " + avatar_url);
                imageLoader.displayImage(avatar_url, avatarImageView, AzkApp.avatarOptions);

                textTextView.setText(message.getText() + "");

                // Only "want" and "comment" messages with a non-null object show the image view;
                // every other type hides it.
                if ((message.getMessage_type().equals("want") || message.getMessage_type().equals("comment")) && message.getObject() != null) {
                    JSONObject js = new JSONObject(message.getObject());
                    // optString gives "" when "image_url" is absent, which clears the image.
                    String image = js.optString("image_url");
                    if (js != null && image != null){
                        AzkHelper.showLog("image: " + image);
                        imageLoader.displayImage(image, imageView, AzkApp.noStubOptions);
                    }
                    imageView.setVisibility(View.VISIBLE);
                }else {
                    imageView.setVisibility(View.GONE);
                }

                String nickname = message.getTitle();
                // created_at must match "yyyy-MM-dd HH:mm:ss". Any other form gives no date, and
                // the title shows the nickname alone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = sdf.parse(message.getCreated_at(), new ParsePosition(0));

                String dateText = DatetimeHelper.formatDateUsingReadable(date);

                // Two spaces separate nickname and date, and the span below starts at
                // nickname.length() + 2 so only the date is colored; for example, nickname "Ann"
                // is colored from index 5 to the end.
                String title = nickname + "  " + dateText;
                SpannableStringBuilder builder = new SpannableStringBuilder(title);
                builder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.brown_light)), nickname.length() + 2, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                titleTextView.setText(builder);

                // The actor is a JSON string whose "id" drives both click listeners, so the avatar
                // and the title open the same user.
                JSONObject user_json = new JSONObject(message.getActor());

                avatarImageView.setOnClickListener(CommonListenerUtil.userListener(user_json.getString("id"), getActivity()));
                titleTextView.setOnClickListener(CommonListenerUtil.userListener(user_json.getString("id"), getActivity()));
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }
}
