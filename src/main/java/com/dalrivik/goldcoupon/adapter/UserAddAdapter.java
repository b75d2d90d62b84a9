/*
 * Binds user rows with avatar, trimmed nickname and remark, and a follow button. The button's
 * background level shows the follow state, and the button carries the row's UserNew as its tag.
 * The signed-in user's own row hides the button and shows the "you" marker instead. Every view is
 * set on each call, because rows are recycled between users.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.graphics.drawable.LevelListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.util.ArrayList;

/**
 * 用户列表（搜索、微博好友、附近的人），每行有头像、昵称、简介和关注按钮。
 * 关注按钮的 tag 是该行的 UserNew，点击由所在页面的 doAddTask(View) 处理。
 */
public class UserAddAdapter extends DalrivikAdapter<UserNew> {
	public UserAddAdapter(ArrayList<UserNew> data, Activity activity) {
		super(data, activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserNew user = getItem(position);

		if (convertView == null)
			convertView = getActivity().getLayoutInflater().inflate(R.layout.item_user_search, null);

		ImageView avatarImageView = (ImageView) ViewHolder.get(convertView, R.id.image);
		TextView nicknameTextView = (TextView) ViewHolder.get(convertView, R.id.nickname);
		TextView descTextView = (TextView) ViewHolder.get(convertView, R.id.desc);
		View actionView = ViewHolder.get(convertView, R.id.action_friend);
		View youView = ViewHolder.get(convertView, R.id.you);

		// imageLoader and avatarOptions come from outside this class, and the avatar uses the
		// medium-size URL.
		imageLoader.displayImage(user.getMediumAvatarUrl(), avatarImageView, AzkApp.avatarOptions);
		nicknameTextView.setText(TextUtils.isEmpty(user.getNickname()) ? "" : user.getNickname().trim());
		descTextView.setText(TextUtils.isEmpty(user.getRemark()) ? "" : user.getRemark().trim());

		// 背景 level 1 表示已关注，0 表示未关注
		LevelListDrawable followBackground = (LevelListDrawable) actionView.getBackground();
		followBackground.setLevel(user.isFollowed() ? 1 : 0);
		// Replaced on every bind, so a click handler always reads the user currently shown in this
		// row.
		actionView.setTag(user);

		// 自己不显示关注按钮
		boolean isYourself = AzkHelper.getApp(getActivity()).isYourself(user);
		// Both visibilities are set each time so that a recycled row cannot keep the previous
		// user's state.
		youView.setVisibility(isYourself ? View.VISIBLE : View.GONE);
		actionView.setVisibility(isYourself ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
