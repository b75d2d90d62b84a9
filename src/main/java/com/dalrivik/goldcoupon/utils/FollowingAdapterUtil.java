/*
 * Supplies click listeners for a followed-stories feed. Most of them start an activity with an id
 * extra. The want listener toggles a story's want mark on screen, posts it in the background and
 * rolls it back on failure. That path treats level 0 of the background LevelListDrawable as not
 * wanted and 1 as wanted, and it changes icon, model and count before the request. It shares one
 * static task and one static callback across all listeners, so a new click cancels the pending
 * request. addCommentView inflates one comment row and appends it to a given container.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.CommentList;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.HomePage;
import com.dalrivik.goldcoupon.activities.PhotoDetail;
import com.dalrivik.goldcoupon.activities.WantUserList;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.StoryNew;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.task.CommonTask;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FollowingAdapterUtil {
	/**
	 * Holds the latest want request; it is cancelled before each new one is started.
	 */
	private static CommonTask<Object> wantTask;

	/**
	 * 评论的处理 方法。
	 * 
	 * @param storyId
	 * @param context
	 * @return
	 */
	public static View.OnClickListener commentHandler(final String storyId,
			final Context context) {
		// A click on a Button adds the post flag, while other views open the same list without it.
		// The story id goes under the id key either way.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CommentList.class);
				if (v instanceof Button) {
					intent.putExtra("post", true);
				}
				intent.putExtra("id", storyId);
				context.startActivity(intent);
			}
		};
	}

	public static View.OnClickListener wantuserListHandler(
			final String foodId, final Context context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WantUserList.class);
				intent.putExtra("food_id", foodId);
				context.startActivity(intent);
			}
		};
	}

	/**
	 * Delegates to foodDetailHandler so the analytics event is sent on every open.
	 */
	public static View.OnClickListener foodDetailListener(final String foodId,
			final Context context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				foodDetailHandler(foodId, context);
			}
		};
	}

	public static View.OnClickListener photoDetailListener(
			final String storyId, final Context context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PhotoDetail.class);
				intent.putExtra("story_id", storyId);
				context.startActivity(intent);
			}
		};
	}

	public static View.OnClickListener userListener(final String id,
			final Context context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, HomePage.class);
				intent.putExtra("id", id);
				context.startActivity(intent);
			}
		};
	}

	/**
	 * level is the value before the click. Example: level 0 with count text "5" gives level 1,
	 * wanted true and "6". Level 1 with "1" or "0" gives level 0 and "0". The text must parse as a
	 * base-10 int, or parseInt throws.
	 */
	private static void setWanted(int level, LevelListDrawable wantDrawable,
			StoryNew story, TextView wantNum) {
		wantDrawable.setLevel(level == 0 ? 1 : 0);
		story.setWanted(level == 0);

		int wantCount = Integer.parseInt(wantNum.getText().toString(), 10);
		wantNum.setText(level == 0 ? wantCount + 1 + ""
				: (wantCount - 1) > 0 ? (wantCount - 1) + "" : "0");
	}

	/**
	 * 想吃列表里的图标处理。
	 * 
	 * @param context
	 * @param story
	 */
	public static View.OnClickListener wantHandler(final Activity context,
			final StoryNew story, final TextView wantNum) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The analytics event is recorded before the login check, so it counts logged-out
				// clicks as well.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name",
						context.getString(R.string.umeng_event_category_following));
				MobclickAgent.onEvent(context,
						context.getString(R.string.umeng_event_love), map);

				if (!LoginUtils.isLogin(context)) {
					AzkHelper.showLoginDialog(context);
					return;
				}

				// The clicked view's own background supplies the level; any other drawable type
				// ends the click after an error log.
				Drawable categoryWant = v.getBackground();
				if (!(categoryWant instanceof LevelListDrawable)) {
					AzkHelper
							.showErrorLog("view's background should be LevelListDrawable");
					return;
				}

				LevelListDrawable wantDrawable = (LevelListDrawable) categoryWant;
				int level = wantDrawable.getLevel();

				setWanted(level, wantDrawable, story, wantNum);
				AzkHelper.showWantEffect(context, level == 0);

				// 异步
				doWantTask(context, wantDrawable, story, wantNum,
						level);
			}
		};
	}

	/**
	 * Records an analytics event labelled as coming from the following feed, then opens the food
	 * detail screen with the id under food_id. It can be called directly as well as through
	 * foodDetailListener.
	 */
	public static void foodDetailHandler(final String foodId,
			final Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", "通过关注");

		MobclickAgent.onEvent(context, "点击菜店页", map);
		Intent intent = new Intent(context, FoodDetailActivity.class);
		intent.putExtra("food_id", foodId);
		context.startActivity(intent);
	}

	/*
	 * 异步执行加想吃操作
	 */
	private static void doWantTask(Context context, LevelListDrawable wantIcon,
			StoryNew story, TextView wantNum, int level) {
		// Cancels the pending request before a new one replaces it; the field is null until the
		// first click.
		BaseAsyncTask.cancelTask(wantTask);

		wantTask = new CommonTask<Object>(context, wantCallback);

		// The order must match the casts in doHttp: drawable, story, count view, then the
		// pre-click level.
		wantTask.execute(wantIcon, story, wantNum, level);
	}
	
	/**
	 * The row is inflated without a parent, so the layout_ attributes on its XML root are not
	 * applied when it is added. Concatenating with an empty string turns a null nickname or
	 * comment into the text null.
	 */
	public static void addCommentView(ViewGroup commentListViewGroup, String comment, String nickname,
            Context context) {
		ViewGroup commentViewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_comment,
				null);
		TextView commentNicknameText = (TextView) commentViewGroup.findViewById(R.id.nickname);
		TextView commentText = (TextView) commentViewGroup.findViewById(R.id.text);
		commentNicknameText.setText(nickname + "");
		commentText.setText(comment + "");
		commentListViewGroup.addView(commentViewGroup);
	}

	/**
	 * One instance serves every task. doHttp fills its fields from the task arguments, and
	 * doFailed relies on those values from the same request.
	 */
	private static CommonTask.AbstractHttpCallback<Object> wantCallback = new CommonTask.AbstractHttpCallback<Object>() {

		// Weakly held so a pending request does not keep the views alive. If either has been
		// collected, the failure rollback is skipped entirely, story flag included.
		private WeakReference<LevelListDrawable> levelWeakReference;
		private WeakReference<TextView> wantNumWeakReference;
		private StoryNew story;
		private int level;

		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("want success");
		}

		@Override
		public void doFailed(String returnString) {
			super.doFailed(returnString);

			LevelListDrawable wantIconWeak = levelWeakReference.get();
			TextView wantTextNumWeak = wantNumWeakReference.get();
			if (null == wantIconWeak || null == wantTextNumWeak) {
				return;
			}

			// Undoes setWanted. A pre-click level of 0 had added one, so one is subtracted; level
			// 1 had removed one, so one is added. No floor at 0 is applied here.
			wantIconWeak.setLevel(level);
			story.setWanted(level == 1);

			int wantCount = Integer.parseInt(wantTextNumWeak.getText()
					.toString(), 10);
			wantTextNumWeak.setText(level == 0 ? wantCount - 1 + ""
					: wantCount + 1 + "");
		}

		@Override
		public Response doHttp(Object... params) throws IOException {
			levelWeakReference = new WeakReference<LevelListDrawable>(
					(LevelListDrawable) params[0]);
			story = (StoryNew) params[1];
			wantNumWeakReference = new WeakReference<TextView>(
					(TextView) params[2]);
			level = (Integer) params[3];

			String storyId = story.getId();
			// A pre-click level of 0 posts to the want endpoint and 1 to the unwant endpoint, with
			// the story id formatted in.
			String postUrl = String
					.format(0 == level ? Api.WANT : Api.UNWANT, storyId);
			return Http.post(postUrl).go();
		}

	};

}
