/*
 * Stand-in for the app's server (which cannot be had): the in-memory store of the replacement
 * server, seeded from one data file (stubs/data/seed.json), with the logic behind each endpoint
 * and the JSON shapes the app's parsers read. The update check reports the version in the
 * system property server.version, else the data file's.
 */
package com.dalrivik.goldcoupon.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Every public method is synchronized: the server answers on several threads. */
public class Store {

	/** A refusal that the server answers with this status and {"message": text}. */
	public static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int status;

		public Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static class User {
		String id, nickname, provider, providerUid, desc, weiboUrl, authToken;
		boolean pushEnabled, weiboSyncPost, weiboSyncMark;
		double[] loc;
		List<String> weiboFriends = new ArrayList<String>();
		long createdAt;
		int point, newFriendCount;
		Set<String> awarded = new HashSet<String>();
		Set<String> readBroadcasts = new HashSet<String>();
	}

	static class Shop {
		String id, name, city, district, neighborhood, address, tel, avgPrice, reservation;
		double[] loc;
		List<String> categories = new ArrayList<String>();
		int dpAvgRating;
		JSONArray dpComments = new JSONArray();
		JSONObject coupon, deal;
	}

	static class Food {
		String id, shopId, name, price;
		List<String> tags = new ArrayList<String>();
	}

	static class Story {
		String id, userId, foodId, image, text;
		long createdAt;
	}

	static class Comment {
		String storyId, userId, text;
		long createdAt;
	}

	/** A user-to-thing link with its time: want (story), food want, todo (food), follow (user). */
	static class Link {
		String userId, targetId;
		long createdAt;

		Link(String userId, String targetId, long createdAt) {
			this.userId = userId;
			this.targetId = targetId;
			this.createdAt = createdAt;
		}
	}

	static class Message {
		String id, userId, actorId, type, object, text;
		long createdAt;
		boolean read;
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Shop> shops = new LinkedHashMap<String, Shop>();
	private final Map<String, Food> foods = new LinkedHashMap<String, Food>();
	private final Map<String, Story> stories = new LinkedHashMap<String, Story>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Link> wants = new ArrayList<Link>();
	private final List<Link> foodWants = new ArrayList<Link>();
	private final List<Link> todos = new ArrayList<Link>();
	private final List<Link> follows = new ArrayList<Link>();
	private final List<Message> messages = new ArrayList<Message>();
	private final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	private final List<JSONObject> weiboPosts = new ArrayList<JSONObject>();
	private final JSONArray regions;
	private final JSONObject shareTexts, welcomeImage, update, points;
	private final List<String> pointSalts = new ArrayList<String>();
	private final String officialUserId, eventTopicId, weiboInviteText;
	private final Map<String, Integer> nextIds = new HashMap<String, Integer>();
	private final SecureRandom random = new SecureRandom();

	/** Image bytes of uploads, by path ("/uploads/<id>.jpg"). */
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

	/** The server's own base ("http://127.0.0.1:port"), prefixed to every path it hands out. */
	String base = "";

	public Store(String seedPath) throws Exception {
		JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		officialUserId = seed.getString("official_user_id");
		eventTopicId = seed.getString("event_topic_id");
		weiboInviteText = str(seed.getString("weibo_invite_text"));
		shareTexts = seed.getJSONObject("share_texts");
		welcomeImage = seed.getJSONObject("welcome_image");
		update = seed.getJSONObject("update");
		points = seed.getJSONObject("points");
		regions = seed.getJSONArray("regions");
		pointSalts.addAll(seed.getJSONArray("point_salts").toJavaList(String.class));
		for (JSONObject o : objects(seed, "users")) {
			User u = new User();
			u.id = o.getString("id");
			u.nickname = o.getString("nickname");
			u.provider = o.getString("provider");
			u.providerUid = o.getString("provider_uid");
			u.desc = str(o.getString("desc"));
			u.weiboUrl = str(o.getString("weibo_url"));
			u.pushEnabled = o.getBooleanValue("push_enabled");
			u.weiboSyncPost = o.getBooleanValue("weibo_sync_post");
			u.weiboSyncMark = o.getBooleanValue("weibo_sync_mark");
			u.loc = loc(o.getJSONArray("loc"));
			u.point = o.getIntValue("point");
			u.createdAt = time(o.getString("created_at"));
			if (o.getJSONArray("weibo_friends") != null) {
				u.weiboFriends.addAll(o.getJSONArray("weibo_friends").toJavaList(String.class));
			}
			users.put(u.id, u);
			seen("user", u.id);
		}
		for (Object f : seed.getJSONArray("follows")) {
			JSONArray pair = (JSONArray) f;
			follows.add(new Link(pair.getString(0), pair.getString(1), 0));
		}
		for (JSONObject o : objects(seed, "shops")) {
			Shop s = new Shop();
			s.id = o.getString("id");
			s.name = o.getString("name");
			s.city = o.getString("city");
			s.district = str(o.getString("district"));
			s.neighborhood = str(o.getString("neighborhood"));
			s.address = str(o.getString("address"));
			s.tel = str(o.getString("tel"));
			s.avgPrice = str(o.getString("avg_price"));
			s.loc = loc(o.getJSONArray("loc"));
			s.categories.addAll(o.getJSONArray("categories").toJavaList(String.class));
			s.dpAvgRating = (int) o.getDoubleValue("dp_avg_rating");
			s.dpComments = o.getJSONArray("dp_comments");
			s.coupon = o.getJSONObject("coupon");
			s.deal = o.getJSONObject("deal");
			s.reservation = str(o.getString("reservation"));
			shops.put(s.id, s);
			seen("shop", s.id);
		}
		for (JSONObject o : objects(seed, "foods")) {
			Food f = new Food();
			f.id = o.getString("id");
			f.shopId = o.getString("shop");
			f.name = o.getString("name");
			f.price = str(o.getString("price"));
			f.tags.addAll(o.getJSONArray("tags").toJavaList(String.class));
			foods.put(f.id, f);
			seen("food", f.id);
		}
		for (JSONObject o : objects(seed, "stories")) {
			Story s = new Story();
			s.id = o.getString("id");
			s.userId = o.getString("user");
			s.foodId = o.getString("food");
			s.image = "/images/" + o.getString("image") + ".jpg";
			s.text = str(o.getString("text"));
			s.createdAt = time(o.getString("created_at"));
			stories.put(s.id, s);
			seen("story", s.id);
		}
		for (JSONObject o : objects(seed, "comments")) {
			Comment c = new Comment();
			c.storyId = o.getString("story");
			c.userId = o.getString("user");
			c.text = o.getString("text");
			c.createdAt = time(o.getString("created_at"));
			comments.add(c);
		}
		for (JSONObject o : objects(seed, "wants")) {
			wants.add(new Link(o.getString("user"), o.getString("story"), time(o.getString("created_at"))));
		}
		for (JSONObject o : objects(seed, "todos")) {
			todos.add(new Link(o.getString("user"), o.getString("food"), time(o.getString("created_at"))));
		}
		for (JSONObject o : objects(seed, "messages")) {
			Message m = new Message();
			m.id = o.getString("id");
			m.userId = o.getString("user");
			m.actorId = o.getString("actor");
			m.type = o.getString("type");
			m.object = o.getString("object");
			m.text = o.getString("text");
			m.createdAt = time(o.getString("created_at"));
			messages.add(m);
			seen("message", m.id);
		}
	}

	// ------------------------------------------------------------------ sign-in and accounts

	/**
	 * Finds or creates the account of this provider uid and hands out its auth token. The token must be the one
	 * the sign-in service issued for that uid: the stand-ins in stubs/com/weibo and stubs/com/tencent issue
	 * "<provider>-token-<uid>".
	 */
	public synchronized JSONObject signIn(String provider, String token, String uid) {
		if (isEmpty(token) || isEmpty(uid) || !token.equals(provider + "-token-" + uid)) {
			throw new Fail(401, "授权失败，请重新登录");
		}
		User user = null;
		for (User u : users.values()) {
			if (provider.equals(u.provider) && uid.equals(u.providerUid)) {
				user = u;
			}
		}
		boolean newUser = user == null;
		if (newUser) {
			user = new User();
			user.id = nextId("user");
			user.provider = provider;
			user.providerUid = uid;
			user.nickname = ("qq".equals(provider) ? "QQ用户" : "微博用户") + user.id;
			user.desc = "";
			user.weiboUrl = "weibo".equals(provider) ? "http://weibo.example/u/" + uid : "";
			user.pushEnabled = true;
			user.createdAt = System.currentTimeMillis();
			users.put(user.id, user);
		}
		if (user.authToken == null) {
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			user.authToken = sb.toString();
		}
		JSONObject o = new JSONObject(true);
		o.put("id", user.id);
		o.put("nickname", user.nickname);
		o.put("auth_token", user.authToken);
		o.put("new_user", newUser);
		o.put("avatar_url", avatarUrl(user, "m"));
		return o;
	}

	/** The user whose id and token these are, or null. */
	public synchronized User authenticate(String id, String token) {
		User u = users.get(id);
		return u != null && u.authToken != null && u.authToken.equals(token) ? u : null;
	}

	public synchronized JSONObject onStart(User me) {
		JSONObject o = new JSONObject(true);
		for (String key : shareTexts.keySet()) {
			o.put(key, shareTexts.getString(key));
		}
		o.put("event_topic_id", eventTopicId);
		if (welcomeImage != null) {
			String id = welcomeImage.getString("id");
			JSONObject w = new JSONObject(true);
			w.put("id", id);
			w.put("android_large_url", base + "/images/welcome-" + id + "-large.jpg");
			w.put("android_medium_url", base + "/images/welcome-" + id + "-medium.jpg");
			o.put("welcome_image", w);
		} else {
			o.put("welcome_image", null);
		}
		if (me != null) {
			JSONObject u = new JSONObject(true);
			u.put("weibo_sync_post", me.weiboSyncPost);
			u.put("weibo_sync_mark", me.weiboSyncMark);
			u.put("push_enabled", me.pushEnabled);
			u.put("unread_message_count", unreadCount(me));
			u.put("new_friend_count", me.newFriendCount);
			o.put("user", u);
			o.put("point", award(me, "daily_login", "daily_login:" + day(System.currentTimeMillis())));
		} else {
			o.put("user", null);
			o.put("point", null);
		}
		return o;
	}

	public synchronized JSONObject user(String id, User viewer) {
		return userJson(findUser(id), viewer);
	}

	public synchronized JSONObject account(User me) {
		return userJson(me, me);
	}

	/** Changes each of the three settings that the request carries as "true"/"false". */
	public synchronized JSONObject updateSetting(User me, Map<String, String> p) {
		if (p.containsKey("push_enabled")) {
			me.pushEnabled = bool(p.get("push_enabled"));
		}
		if (p.containsKey("weibo_sync_mark")) {
			me.weiboSyncMark = bool(p.get("weibo_sync_mark"));
		}
		if (p.containsKey("weibo_sync_post")) {
			me.weiboSyncPost = bool(p.get("weibo_sync_post"));
		}
		return userJson(me, me);
	}

	public synchronized JSONObject followOfficial(User me) {
		return follow(me, officialUserId);
	}

	// ------------------------------------------------------------------ follow

	public synchronized JSONObject follow(User me, String targetId) {
		User target = findUser(targetId);
		if (target == me) {
			throw new Fail(400, "不能关注自己");
		}
		if (!linked(follows, me.id, target.id)) {
			follows.add(new Link(me.id, target.id, System.currentTimeMillis()));
			target.newFriendCount++;
			message(target.id, me.id, "follow", jsonText("id", me.id), "关注了你");
		}
		return followState(me, target);
	}

	public synchronized JSONObject unfollow(User me, String targetId) {
		User target = findUser(targetId);
		unlink(follows, me.id, target.id);
		return followState(me, target);
	}

	private JSONObject followState(User me, User target) {
		JSONObject o = new JSONObject(true);
		o.put("id", target.id);
		o.put("followed", linked(follows, me.id, target.id));
		o.put("follower_count", followerIds(target.id).size());
		o.put("following_count", followingIds(me.id).size());
		return o;
	}

	/** Users that userId follows (or that follow userId), newest link first, as User rows. */
	public synchronized JSONArray followList(String userId, boolean followers, User viewer, int page, int perPage) {
		User u = findUser(userId);
		List<String> ids = followers ? followerIds(u.id) : followingIds(u.id);
		if (followers && viewer == u && page == 1) {
			u.newFriendCount = 0;
		}
		JSONArray a = new JSONArray();
		for (String id : page(ids, page, perPage)) {
			a.add(userJson(users.get(id), viewer));
		}
		return a;
	}

	// ------------------------------------------------------------------ user lists

	/** Users the viewer does not follow yet, most active first; remark says why. */
	public synchronized JSONArray recommendUsers(User viewer, int page, int perPage) {
		List<User> list = where(users.values(), u -> u != viewer && (viewer == null || !linked(follows, viewer.id, u.id)));
		list.sort((a, b) -> storiesOf(b.id).size() - storiesOf(a.id).size());
		JSONArray a = new JSONArray();
		for (User u : page(list, page, perPage)) {
			JSONObject o = userJson(u, viewer);
			o.put("remark", "分享了" + storiesOf(u.id).size() + "道美食");
			a.add(o);
		}
		return a;
	}

	/** order_by week: most stories in the last 7 days; near: by distance; otherwise newest users. */
	public synchronized JSONArray users(User viewer, String orderBy, double[] from, int page, int perPage) {
		if ("near".equals(orderBy)) {
			return nearUsers(viewer, from, page, perPage);
		}
		final Map<String, Integer> score = new HashMap<String, Integer>();
		long weekAgo = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (u == viewer) {
				continue;
			}
			int n = 0;
			for (Story s : storiesOf(u.id)) {
				if (s.createdAt >= weekAgo) {
					n++;
				}
			}
			score.put(u.id, "week".equals(orderBy) ? n : 0);
			list.add(u);
		}
		list.sort((a, b) -> {
			int c = score.get(b.id) - score.get(a.id);
			return c != 0 ? c : Long.compare(b.createdAt, a.createdAt);
		});
		JSONArray a = new JSONArray();
		for (User u : page(list, page, perPage)) {
			JSONObject o = userJson(u, viewer);
			o.put("remark", "week".equals(orderBy) ? "本周分享了" + score.get(u.id) + "道美食" : u.desc);
			a.add(o);
		}
		return a;
	}

	/** Users with a known position, nearest to lat/lng first; the viewer's position is updated. */
	public synchronized JSONArray nearUsers(User viewer, final double[] from, int page, int perPage) {
		if (from == null) {
			throw new Fail(400, "无法获取你的位置");
		}
		if (viewer != null) {
			viewer.loc = from;
		}
		List<User> list = where(users.values(), u -> u != viewer && u.loc != null);
		list.sort((a, b) -> Double.compare(distance(from, a.loc), distance(from, b.loc)));
		JSONArray a = new JSONArray();
		for (User u : page(list, page, perPage)) {
			JSONObject o = userJson(u, viewer);
			o.put("remark", showDistance(distance(from, u.loc)));
			a.add(o);
		}
		return a;
	}

	/** My Weibo friends (by provider uid) who have an account here. */
	public synchronized JSONArray weiboUsers(User me, int page, int perPage) {
		JSONArray a = new JSONArray();
		for (User u : page(weiboFriendsHere(me), page, perPage)) {
			JSONObject o = userJson(u, me);
			o.put("remark", "你的微博好友");
			a.add(o);
		}
		return a;
	}

	private List<User> weiboFriendsHere(User me) {
		return where(users.values(), u -> "weibo".equals(u.provider) && me.weiboFriends.contains(u.providerUid));
	}

	public synchronized JSONArray searchUsers(User viewer, String name, int perPage) {
		if (isEmpty(name)) {
			throw new Fail(400, "请输入昵称");
		}
		List<User> list = where(users.values(), u -> u.nickname.toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT)));
		JSONArray a = new JSONArray();
		for (User u : page(list, 1, perPage)) {
			a.add(userJson(u, viewer));
		}
		return a;
	}

	/** {weibo_users, editor_users}: my Weibo friends here and the official account. */
	public synchronized JSONObject addFriends(User me) {
		JSONObject o = new JSONObject(true);
		JSONArray w = new JSONArray();
		for (User u : weiboFriendsHere(me)) {
			w.add(userJson(u, me));
		}
		JSONArray e = new JSONArray();
		User official = users.get(officialUserId);
		if (official != null && official != me) {
			e.add(userJson(official, me));
		}
		o.put("weibo_users", w);
		o.put("editor_users", e);
		return o;
	}

	/** My Weibo friends who have no account here yet, from the cursor on. */
	public synchronized JSONObject weiboFriendsToInvite(User me, String cursor, int perPage) {
		List<String> uids = new ArrayList<String>();
		for (String uid : me.weiboFriends) {
			boolean here = false;
			for (User u : users.values()) {
				here |= "weibo".equals(u.provider) && uid.equals(u.providerUid);
			}
			if (!here) {
				uids.add(uid);
			}
		}
		int start = isEmpty(cursor) ? 0 : Math.max(0, toInt(cursor, 0));
		int end = Math.min(uids.size(), start + perPage);
		JSONArray a = new JSONArray();
		for (int i = start; i < end; i++) {
			JSONObject o = new JSONObject(true);
			o.put("id", uids.get(i));
			o.put("screen_name", "微博用户" + uids.get(i));
			o.put("avatar", base + "/images/avatar-w" + uids.get(i) + "-m.jpg");
			a.add(o);
		}
		JSONObject o = new JSONObject(true);
		o.put("users", a);
		o.put("next_cursor", end < uids.size() ? String.valueOf(end) : "0");
		o.put("weibo_invite_text", weiboInviteText);
		return o;
	}

	// ------------------------------------------------------------------ stories, wants, comments

	/** Posts of the people I follow (and my own), with their wants, newest first. */
	public synchronized JSONArray followingFeed(User me, double[] from, int page, int perPage) {
		Set<String> ids = new HashSet<String>(followingIds(me.id));
		ids.add(me.id);
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Story s : stories.values()) {
			if (ids.contains(s.userId)) {
				rows.add(new Object[]{"post", s.userId, s, s.createdAt});
			}
		}
		for (Link w : wants) {
			Story s = stories.get(w.targetId);
			if (ids.contains(w.userId) && !w.userId.equals(me.id) && !w.userId.equals(s.userId)) {
				rows.add(new Object[]{"want", w.userId, s, w.createdAt});
			}
		}
		return streamRows(rows, me, from, page, perPage);
	}

	/** Stories userId wanted, as "want" stream rows, newest first. */
	public synchronized JSONArray wantList(String userId, User viewer, int page, int perPage) {
		User u = findUser(userId);
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Link w : wants) {
			if (w.userId.equals(u.id)) {
				rows.add(new Object[]{"want", u.id, stories.get(w.targetId), w.createdAt});
			}
		}
		return streamRows(rows, viewer, null, page, perPage);
	}

	/** Stories of one food as "post" stream rows, newest first. */
	public synchronized JSONArray photoStream(String foodId, User viewer, double[] from, int page, int perPage) {
		Food f = findFood(foodId);
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Story s : storiesOfFood(f.id)) {
			rows.add(new Object[]{"post", s.userId, s, s.createdAt});
		}
		return streamRows(rows, viewer, from, page, perPage);
	}

	private JSONArray streamRows(List<Object[]> rows, User viewer, double[] from, int page, int perPage) {
		rows.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
		JSONArray a = new JSONArray();
		for (Object[] r : page(rows, page, perPage)) {
			JSONObject o = new JSONObject(true);
			o.put("verb", r[0]);
			o.put("actor", userBrief(users.get((String) r[1])));
			o.put("object", storyJson((Story) r[2], viewer, from, 3));
			o.put("created_at", format((Long) r[3]));
			a.add(o);
		}
		return a;
	}

	public synchronized JSONObject story(String id, User viewer, double[] from) {
		return storyJson(findStory(id), viewer, from, Integer.MAX_VALUE);
	}

	/** {food_stories: [StoryNew]} of one food, newest first. */
	public synchronized JSONObject photoComments(String foodId, User viewer, double[] from, int page, int perPage) {
		Food f = findFood(foodId);
		JSONArray a = new JSONArray();
		for (Story s : page(storiesOfFood(f.id), page, perPage)) {
			a.add(storyJson(s, viewer, from, 0));
		}
		JSONObject o = new JSONObject(true);
		o.put("food_stories", a);
		return o;
	}

	public synchronized JSONObject want(User me, String storyId, boolean want) {
		Story s = findStory(storyId);
		if (!want) {
			unlink(wants, me.id, s.id);
		} else if (!linked(wants, me.id, s.id)) {
			wants.add(new Link(me.id, s.id, System.currentTimeMillis()));
			message(s.userId, me.id, "want", storyRef(s), "想吃你的" + foods.get(s.foodId).name);
		}
		JSONObject o = new JSONObject(true);
		o.put("id", s.id);
		o.put("wanted", want);
		o.put("want_count", wantCount(s.id));
		return o;
	}

	public synchronized JSONObject wantFood(User me, String foodId, boolean want) {
		Food f = findFood(foodId);
		unlink(foodWants, me.id, f.id);
		if (want) {
			foodWants.add(new Link(me.id, f.id, System.currentTimeMillis()));
		}
		JSONObject o = new JSONObject(true);
		o.put("id", f.id);
		o.put("wanted", want);
		o.put("want_count", foodWantUsers(f.id).size());
		return o;
	}

	/** Users who wanted this food (any of its stories, or the food itself), newest first. */
	public synchronized JSONArray wantUsers(String foodId, User viewer, int page, int perPage) {
		Food f = findFood(foodId);
		JSONArray a = new JSONArray();
		for (String id : page(foodWantUsers(f.id), page, perPage)) {
			a.add(userJson(users.get(id), viewer));
		}
		return a;
	}

	public synchronized JSONArray comments(String storyId, int page, int perPage) {
		Story s = findStory(storyId);
		JSONArray a = new JSONArray();
		for (Comment c : page(commentsOf(s.id), page, perPage)) {
			a.add(commentJson(c));
		}
		return a;
	}

	public synchronized JSONObject comment(User me, String storyId, String text) {
		Story s = findStory(storyId);
		if (isEmpty(text) || text.trim().isEmpty()) {
			throw new Fail(400, "评论内容不能为空");
		}
		Comment c = new Comment();
		c.storyId = s.id;
		c.userId = me.id;
		c.text = text.trim();
		c.createdAt = System.currentTimeMillis();
		comments.add(c);
		if (!s.userId.equals(me.id)) {
			message(s.userId, me.id, "comment", storyRef(s), "评论了你的" + foods.get(s.foodId).name + "：" + c.text);
		}
		return commentJson(c);
	}

	/** Only the author may delete; the story's comments, wants and messages go with it. */
	public synchronized JSONObject deleteStory(User me, String storyId) {
		Story s = findStory(storyId);
		if (!s.userId.equals(me.id)) {
			throw new Fail(403, "只能删除自己的照片");
		}
		stories.remove(s.id);
		comments.removeIf(c -> c.storyId.equals(s.id));
		wants.removeIf(w -> w.targetId.equals(s.id));
		for (Message m : messages) {
			if (("want".equals(m.type) || "comment".equals(m.type)) && storyRef(s).equals(m.object)) {
				m.object = null;
			}
		}
		uploads.remove(s.image);
		JSONObject o = new JSONObject(true);
		o.put("id", s.id);
		o.put("deleted", true);
		return o;
	}

	/** The old list of newest stories ([Story], keys = the Story fields). */
	public synchronized JSONArray newestStories(User viewer, int page, int perPage) {
		List<Story> list = new ArrayList<Story>(stories.values());
		sortNewest(list);
		JSONArray a = new JSONArray();
		for (Story s : page(list, page, perPage)) {
			JSONObject n = storyJson(s, viewer, null, 3);
			JSONObject o = new JSONObject(true);
			o.put("id", s.id);
			o.put("text", s.text);
			o.put("food", n.getJSONObject("food").toJSONString());
			o.put("user", n.getJSONObject("user").toJSONString());
			o.put("shop", n.getJSONObject("shop").toJSONString());
			o.put("image_url", n.getString("image_url"));
			o.put("want_count", n.getIntValue("want_count"));
			o.put("like_count", n.getIntValue("want_count"));
			o.put("comment_count", n.getIntValue("comment_count"));
			o.put("distance", "");
			o.put("comments", n.getJSONArray("comments").toJSONString());
			o.put("created_at", n.getString("created_at"));
			o.put("loc", n.getString("loc"));
			o.put("wanted", n.getBooleanValue("wanted"));
			JSONArray wu = new JSONArray();
			for (Link w : wants) {
				if (w.targetId.equals(s.id)) {
					wu.add(userBrief(users.get(w.userId)));
				}
			}
			o.put("wanted_users", wu.toJSONString());
			a.add(o);
		}
		return a;
	}

	// ------------------------------------------------------------------ profile diary

	/** {diary: [{fdate, shops: [{id, name, food_stories}]}], user}: the user's posts by day. */
	public synchronized JSONObject diary(String userId, User viewer, int page, int perPage) {
		User u = findUser(userId);
		List<Story> list = storiesOf(u.id);
		LinkedHashMap<String, List<Story>> days = new LinkedHashMap<String, List<Story>>();
		for (Story s : list) {
			String d = day(s.createdAt);
			if (!days.containsKey(d)) {
				days.put(d, new ArrayList<Story>());
			}
			days.get(d).add(s);
		}
		JSONArray diary = new JSONArray();
		for (String d : page(new ArrayList<String>(days.keySet()), page, perPage)) {
			LinkedHashMap<String, JSONObject> byShop = new LinkedHashMap<String, JSONObject>();
			for (Story s : days.get(d)) {
				Shop shop = shopOfStory(s);
				String key = shop.id;
				if (!byShop.containsKey(key)) {
					JSONObject o = new JSONObject(true);
					o.put("id", key);
					o.put("name", shop.name);
					o.put("food_stories", new JSONArray());
					byShop.put(key, o);
				}
				JSONObject st = new JSONObject(true);
				st.put("id", s.id);
				st.put("image_url", base + s.image);
				byShop.get(key).getJSONArray("food_stories").add(st);
			}
			String[] ymd = d.split("-");
			JSONObject fdate = new JSONObject(true);
			fdate.put("month", Integer.parseInt(ymd[1]));
			fdate.put("day", Integer.parseInt(ymd[2]));
			JSONObject item = new JSONObject(true);
			item.put("fdate", fdate.toJSONString());
			item.put("shops", new JSONArray(new ArrayList<Object>(byShop.values())));
			diary.add(item);
		}
		JSONObject o = new JSONObject(true);
		o.put("diary", diary);
		o.put("user", userJson(u, viewer));
		return o;
	}

	// ------------------------------------------------------------------ foods and shops

	/** The shop of this food, its foods with the asked one first. */
	public synchronized JSONObject foodDetail(String foodId, User viewer) {
		Food f = findFood(foodId);
		return foodShopJson(shops.get(f.shopId), f, viewer);
	}

	public synchronized JSONObject shopDetail(String shopId, User viewer) {
		return foodShopJson(findShop(shopId), null, viewer);
	}

	private JSONObject foodShopJson(Shop shop, Food first, User viewer) {
		JSONObject o = new JSONObject(true);
		o.put("id", shop.id);
		o.put("name", shop.name);
		o.put("address", shop.address);
		o.put("loc", shop.loc);
		o.put("tel", shop.tel);
		o.put("avg_price", shop.avgPrice);
		o.put("dp_avg_rating", shop.dpAvgRating);
		o.put("dp_comments", shop.dpComments);
		o.put("coupon", shop.coupon);
		o.put("reservation", shop.reservation);
		o.put("deal", shop.deal);
		List<Food> list = foodsOfShop(shop.id);
		if (first != null) {
			list.remove(first);
			list.add(0, first);
		}
		JSONArray a = new JSONArray();
		for (Food f : list) {
			JSONObject p = new JSONObject(true);
			p.put("id", f.id);
			p.put("name", f.name);
			p.put("price", f.price);
			p.put("comment_count", commentCountOfFood(f.id));
			p.put("want_count", foodWantUsers(f.id).size());
			p.put("tags", f.tags);
			p.put("is_in_todo", viewer != null && linked(todos, viewer.id, f.id));
			List<Story> fs = storiesOfFood(f.id);
			Comment latest = null;
			for (Story s : fs) {
				for (Comment c : commentsOf(s.id)) {
					if (latest == null || c.createdAt > latest.createdAt) {
						latest = c;
					}
				}
			}
			p.put("comment", latest != null ? commentJson(latest) : null);
			if (!fs.isEmpty()) {
				JSONObject st = new JSONObject(true);
				st.put("id", fs.get(0).id);
				st.put("image_url", base + fs.get(0).image);
				p.put("food_story", st);
			} else {
				p.put("food_story", null);
			}
			a.add(p);
		}
		o.put("foods", a);
		return o;
	}

	/** Foods carrying this tag, nearest first when a position is given, else most wanted. */
	public synchronized JSONArray tagFoods(String tag, User viewer, double[] from, int page, int perPage) {
		List<Food> list = where(foods.values(), f -> f.tags.contains(tag));
		sortFoods(list, from != null ? "distance" : "want", from);
		return foodArray(page(list, page, perPage), viewer, from);
	}

	/** The old explore lists: foods of a city filtered by tag/district/category. */
	public synchronized JSONArray explore(Map<String, String> p, User viewer, double[] from, boolean wantOrder, int page, int perPage) {
		String city = cityName(p.get("city"));
		String tag = p.get("tag"), district = p.get("district"), category = p.get("category");
		double[] center = point(p.get("district_lat"), p.get("district_lng"));
		List<Food> list = new ArrayList<Food>();
		for (Food f : foods.values()) {
			Shop s = shops.get(f.shopId);
			if ((isEmpty(city) || city.equals(s.city)) && (isEmpty(tag) || f.tags.contains(tag))
					&& (isEmpty(district) || district.equals(s.district) || district.equals(s.neighborhood))
					&& (isEmpty(category) || s.categories.contains(category))) {
				list.add(f);
			}
		}
		sortFoods(list, wantOrder ? "want" : "distance", center != null ? center : from);
		return foodArray(page(list, page, perPage), viewer, from);
	}

	/** The old popular lists: most wanted foods, or foods with the newest stories. */
	public synchronized JSONArray popularFoods(User viewer, double[] from, boolean latest, int page, int perPage) {
		List<Food> list = new ArrayList<Food>(foods.values());
		sortFoods(list, latest ? "latest" : "want", from);
		return foodArray(page(list, page, perPage), viewer, from);
	}

	/** Search foods, shops or addresses with filters, sort and paging (SearchResult). */
	public synchronized JSONObject search(Map<String, String> p, User viewer, double[] from, int page, int perPage) {
		String name = str(p.get("name")).trim().toLowerCase(Locale.ROOT);
		String type = isEmpty(p.get("type")) ? "food" : p.get("type");
		String orderBy = isEmpty(p.get("order_by")) ? "distance" : p.get("order_by");
		String city = cityName(p.get("city"));
		String region = p.get("region"), category = p.get("category");
		double[] center = point(p.get("district_lat"), p.get("district_lng"));
		double[] sortFrom = !isEmpty(region) && center != null ? center : from;

		List<Shop> inCity = where(shops.values(), s -> isEmpty(city) || city.equals(s.city));
		List<Food> foundFoods = new ArrayList<Food>();
		List<Shop> foundShops = new ArrayList<Shop>();
		LinkedHashSet<String> categories = new LinkedHashSet<String>();
		LinkedHashSet<String> cities = new LinkedHashSet<String>();
		for (Shop s : inCity) {
			if ("food".equals(type)) {
				for (Food f : foodsOfShop(s.id)) {
					boolean hit = f.name.toLowerCase(Locale.ROOT).contains(name);
					for (String t : f.tags) {
						hit |= t.toLowerCase(Locale.ROOT).contains(name);
					}
					if (hit) {
						categories.addAll(s.categories);
						cities.add(s.city);
						if (inRegion(s, region) && (isEmpty(category) || s.categories.contains(category))) {
							foundFoods.add(f);
						}
					}
				}
			} else {
				String hay = "shop".equals(type) ? s.name
						: s.address + " " + s.city + s.district + " " + s.neighborhood;
				if (hay.toLowerCase(Locale.ROOT).contains(name)) {
					categories.addAll(s.categories);
					cities.add(s.city);
					if (inRegion(s, region) && (isEmpty(category) || s.categories.contains(category))) {
						foundShops.add(s);
					}
				}
			}
		}
		sortFoods(foundFoods, orderBy, sortFrom);
		sortShops(foundShops, orderBy, sortFrom);

		JSONArray regionArray = new JSONArray();
		for (Object r : regions) {
			JSONObject region0 = (JSONObject) r;
			if (isEmpty(city) ? cities.contains(region0.getString("city")) : city.equals(region0.getString("city"))) {
				JSONObject o = new JSONObject(true);
				o.put("district_name", region0.getString("district"));
				o.put("loc", region0.getJSONArray("loc"));
				o.put("neighborhoods", region0.getJSONArray("neighborhoods"));
				regionArray.add(o);
			}
		}
		JSONArray shopArray = new JSONArray();
		for (Shop s : page(foundShops, page, perPage)) {
			JSONObject o = new JSONObject(true);
			o.put("id", s.id);
			o.put("name", s.name);
			o.put("avg_price", "0".equals(s.avgPrice) ? "" : s.avgPrice);
			o.put("categories", s.categories);
			o.put("regions", regionsOf(s));
			o.put("distance", from != null ? showDistance(distance(from, s.loc)) : "");
			o.put("coupon", s.coupon);
			shopArray.add(o);
		}
		JSONObject o = new JSONObject(true);
		o.put("regions", regionArray);
		o.put("categories", new ArrayList<String>(categories));
		o.put("foods", "food".equals(type) ? foodArray(page(foundFoods, page, perPage), viewer, from) : new JSONArray());
		o.put("shops", shopArray);
		return o;
	}

	/** {districts: [{name, loc, streets}], categories} of a city. */
	public synchronized JSONObject districtsAndCategories(String cityParam, double[] from) {
		String city = cityName(cityParam);
		if (isEmpty(city) && from != null) {
			city = nearestRegion(from).getString("city");
		}
		JSONArray districts = new JSONArray();
		for (Object r : regions) {
			JSONObject region = (JSONObject) r;
			if (region.getString("city").equals(city)) {
				JSONObject o = new JSONObject(true);
				o.put("name", region.getString("district"));
				o.put("loc", region.getJSONArray("loc"));
				o.put("streets", region.getJSONArray("neighborhoods"));
				districts.add(o);
			}
		}
		LinkedHashSet<String> categories = new LinkedHashSet<String>();
		for (Shop s : shops.values()) {
			if (s.city.equals(city)) {
				categories.addAll(s.categories);
			}
		}
		JSONObject o = new JSONObject(true);
		o.put("districts", districts);
		o.put("categories", new ArrayList<String>(categories));
		return o;
	}

	/** Cities that have shops, each at the middle of its districts ([Place]). */
	public synchronized JSONArray supportCities() {
		LinkedHashMap<String, double[]> sums = new LinkedHashMap<String, double[]>();
		for (Object r : regions) {
			JSONObject region = (JSONObject) r;
			double[] l = loc(region.getJSONArray("loc"));
			double[] sum = sums.get(region.getString("city"));
			if (sum == null) {
				sum = new double[3];
				sums.put(region.getString("city"), sum);
			}
			sum[0] += l[0];
			sum[1] += l[1];
			sum[2]++;
		}
		JSONArray a = new JSONArray();
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			JSONObject o = new JSONObject(true);
			o.put("name", e.getKey());
			o.put("loc", new double[]{round(e.getValue()[0] / e.getValue()[2]), round(e.getValue()[1] / e.getValue()[2])});
			a.add(o);
		}
		return a;
	}

	/** Shops whose name holds name ([Shop]), nearest first when a position is given. */
	public synchronized JSONArray shopSearch(String name, double[] from) {
		if (isEmpty(name)) {
			throw new Fail(400, "请输入店名");
		}
		List<Shop> list = where(shops.values(), s -> s.name.toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT)));
		sortShops(list, "distance", from);
		JSONArray a = new JSONArray();
		for (Shop s : list) {
			a.add(shopRow(s, from));
		}
		return a;
	}

	public synchronized JSONArray shopNearby(double[] from, int page, int perPage) {
		List<Shop> list = new ArrayList<Shop>(shops.values());
		sortShops(list, "distance", from);
		JSONArray a = new JSONArray();
		for (Shop s : page(list, page, perPage)) {
			a.add(shopRow(s, from));
		}
		return a;
	}

	/** A new shop at lat/lng (in the city and district nearest to it); a same-named shop close by is reused. */
	public synchronized JSONObject addShop(String name, double[] at) {
		if (isEmpty(name) || name.trim().isEmpty()) {
			throw new Fail(400, "请输入店名");
		}
		name = name.trim();
		for (Shop s : shops.values()) {
			if (s.name.equals(name) && (at == null || distance(at, s.loc) < 500)) {
				return shopRow(s, at);
			}
		}
		Shop s = new Shop();
		s.id = nextId("shop");
		s.name = name;
		s.loc = at;
		s.address = "";
		s.tel = "";
		s.avgPrice = "";
		s.reservation = "";
		JSONObject region = at != null ? nearestRegion(at) : null;
		if (region != null) {
			s.city = region.getString("city");
			s.district = region.getString("district");
			JSONObject best = null;
			for (Object n : region.getJSONArray("neighborhoods")) {
				JSONObject nb = (JSONObject) n;
				if (best == null || distance(at, loc(nb.getJSONArray("loc"))) < distance(at, loc(best.getJSONArray("loc")))) {
					best = nb;
				}
			}
			s.neighborhood = best != null ? best.getString("name") : "";
		} else {
			s.city = "";
			s.district = "";
			s.neighborhood = "";
		}
		shops.put(s.id, s);
		return shopRow(s, at);
	}

	/** Foods of a shop (or of every shop, one per name) whose name holds name; [Food]. */
	public synchronized JSONArray shopFoods(String shopId, String name, int page, int perPage) {
		List<Food> list = new ArrayList<Food>();
		Set<String> names = new HashSet<String>();
		for (Food f : shopId == null ? new ArrayList<Food>(foods.values()) : foodsOfShop(findShop(shopId).id)) {
			if (name != null && !f.name.toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT))) {
				continue;
			}
			if (names.add(f.name)) {
				list.add(f);
			}
		}
		JSONArray a = new JSONArray();
		for (Food f : page(list, page, perPage)) {
			JSONObject o = new JSONObject(true);
			o.put("id", f.id);
			o.put("name", f.name);
			a.add(o);
		}
		return a;
	}

	/** Adds a food name to a shop (or, without a shop, only checks it); {id, name}. */
	public synchronized JSONObject addShopFood(String shopId, String name) {
		if (isEmpty(name) || name.trim().isEmpty()) {
			throw new Fail(400, "请输入菜名");
		}
		JSONObject o = new JSONObject(true);
		if (shopId == null) {
			o.put("name", name.trim());
			return o;
		}
		Food f = foodNamed(findShop(shopId), name.trim(), null);
		o.put("id", f.id);
		o.put("name", f.name);
		return o;
	}

	private Food foodNamed(Shop shop, String name, String price) {
		for (Food f : foodsOfShop(shop.id)) {
			if (f.name.equals(name)) {
				if (!isEmpty(price)) {
					f.price = price;
				}
				return f;
			}
		}
		Food f = new Food();
		f.id = nextId("food");
		f.shopId = shop.id;
		f.name = name;
		f.price = str(price);
		foods.put(f.id, f);
		return f;
	}

	/** A new story from an upload: the shop (by id, else by name), the food (found or made), the image. */
	public synchronized JSONObject upload(User me, Map<String, String> p, byte[] image) {
		if (image == null || image.length == 0) {
			throw new Fail(400, "没有收到图片");
		}
		String shopId = p.get("shop_id"), shopName = p.get("shop_name"), foodName = p.get("food_name");
		if (isEmpty(foodName)) {
			throw new Fail(400, "请填写菜名");
		}
		Shop shop = isEmpty(shopId) ? null : shops.get(shopId);
		if (shop == null && !isEmpty(shopName)) {
			for (Shop s : shops.values()) {
				if (s.name.equals(shopName.trim())) {
					shop = s;
				}
			}
			if (shop == null) {
				shop = shops.get(addShop(shopName, me.loc).getString("id"));
			}
		}
		if (shop == null) {
			throw new Fail(400, "请选择餐厅");
		}
		Food f = foodNamed(shop, foodName.trim(), p.get("food_price"));
		Story s = new Story();
		s.id = nextId("story");
		s.userId = me.id;
		s.foodId = f.id;
		s.text = str(p.get("text"));
		s.image = "/uploads/" + s.id + ".jpg";
		s.createdAt = System.currentTimeMillis();
		uploads.put(s.image, image);
		stories.put(s.id, s);
		if (bool(p.get("to_weibo"))) {
			weiboPost(me, "story", s.id, s.text);
		}
		JSONObject o = new JSONObject(true);
		o.put("id", s.id);
		o.put("image_url", base + s.image);
		o.put("point", award(me, "upload", "upload:" + s.id));
		return o;
	}

	public synchronized byte[] uploadedImage(String path) {
		return uploads.get(path);
	}

	// ------------------------------------------------------------------ schedule

	public synchronized JSONObject addTodo(User me, String foodId) {
		Food f = findFood(foodId);
		JSONObject o = new JSONObject(true);
		o.put("food_id", f.id);
		o.put("is_in_todo", true);
		if (linked(todos, me.id, f.id)) {
			o.put("point", "");
			return o;
		}
		todos.add(new Link(me.id, f.id, System.currentTimeMillis()));
		JSONObject point = award(me, "schedule", "schedule:" + f.id);
		o.put("point", point != null ? point.toJSONString() : "");
		return o;
	}

	public synchronized JSONObject removeTodo(User me, String foodId) {
		Food f = findFood(foodId);
		unlink(todos, me.id, f.id);
		JSONObject o = new JSONObject(true);
		o.put("food_id", f.id);
		o.put("is_in_todo", false);
		return o;
	}

	/** My schedule ([Schedule]): newest first, or nearest first with order=distance. */
	public synchronized JSONArray todoList(User me, String order, final double[] from, int page, int perPage) {
		List<Link> list = todosOf(me.id);
		if ("distance".equals(order) && from != null) {
			list.sort((a, b) -> Double.compare(distance(from, shops.get(foods.get(a.targetId).shopId).loc),
					distance(from, shops.get(foods.get(b.targetId).shopId).loc)));
		}
		JSONArray a = new JSONArray();
		for (Link l : page(list, page, perPage)) {
			a.add(todoJson(l, me, from));
		}
		return a;
	}

	/** My schedule grouped by shop ([ScheduleForMap]), nearest shop first. */
	public synchronized JSONArray todoMap(User me, final double[] from) {
		LinkedHashMap<String, List<Link>> byShop = new LinkedHashMap<String, List<Link>>();
		for (Link l : todosOf(me.id)) {
			String shopId = foods.get(l.targetId).shopId;
			if (!byShop.containsKey(shopId)) {
				byShop.put(shopId, new ArrayList<Link>());
			}
			byShop.get(shopId).add(l);
		}
		List<Shop> list = new ArrayList<Shop>();
		for (String id : byShop.keySet()) {
			list.add(shops.get(id));
		}
		sortShops(list, "distance", from);
		JSONArray a = new JSONArray();
		for (Shop s : list) {
			JSONObject o = shopNewJson(s, from);
			JSONArray t = new JSONArray();
			for (Link l : byShop.get(s.id)) {
				t.add(todoJson(l, me, from));
			}
			o.put("todos", t);
			a.add(o);
		}
		return a;
	}

	private JSONObject todoJson(Link l, User me, double[] from) {
		JSONObject o = new JSONObject(true);
		o.put("food", foodJson(foods.get(l.targetId), me, from));
		return o;
	}

	// ------------------------------------------------------------------ sharing and points

	/** Records the Weibo post the server makes for me; {point} the first time for this target. */
	public synchronized JSONObject shareToWeibo(User me, String kind, String targetId, String text) {
		if ("story".equals(kind)) {
			findStory(targetId);
		} else if ("food".equals(kind)) {
			findFood(targetId);
		}
		if (!"weibo".equals(me.provider)) {
			throw new Fail(400, "请先用微博登录");
		}
		if (isEmpty(text) || text.trim().isEmpty()) {
			throw new Fail(400, "分享内容不能为空");
		}
		weiboPost(me, kind, targetId, text.trim());
		JSONObject o = new JSONObject(true);
		o.put("point", award(me, "share", "share:" + kind + ":" + targetId));
		return o;
	}

	public synchronized JSONObject sendInvite(User me, String text) {
		if (isEmpty(text) || text.trim().isEmpty()) {
			throw new Fail(400, "邀请内容不能为空");
		}
		weiboPost(me, "invite", null, text.trim());
		JSONObject o = new JSONObject(true);
		o.put("sent", true);
		return o;
	}

	private void weiboPost(User me, String kind, String targetId, String text) {
		JSONObject post = new JSONObject(true);
		post.put("user", me.id);
		post.put("kind", kind);
		post.put("target", targetId);
		post.put("text", text);
		post.put("created_at", format(System.currentTimeMillis()));
		weiboPosts.add(post);
	}

	/** A WeChat share: hex must be md5(datetime + salt + user id); once a day; {point: "{...}"}. */
	public synchronized JSONObject weixinPoint(User me, String datetime, String hex) {
		boolean ok = false;
		for (String salt : pointSalts) {
			ok |= md5(datetime + salt + me.id).equalsIgnoreCase(str(hex));
		}
		if (!ok || isEmpty(datetime)) {
			throw new Fail(400, "校验失败");
		}
		JSONObject point = award(me, "weixin", "weixin:" + day(System.currentTimeMillis()));
		JSONObject o = new JSONObject(true);
		o.put("point", point != null ? point.toJSONString() : "");
		return o;
	}

	/** Adds the points of this kind once per onceKey; the {amount, word} given, or null. */
	private JSONObject award(User me, String kind, String onceKey) {
		JSONObject rule = points.getJSONObject(kind);
		if (!me.awarded.add(onceKey)) {
			return null;
		}
		me.point += rule.getIntValue("amount");
		JSONObject o = new JSONObject(true);
		o.put("amount", rule.getIntValue("amount"));
		o.put("word", rule.getString("word"));
		return o;
	}

	// ------------------------------------------------------------------ messages and feedback

	private void message(String userId, String actorId, String type, String object, String text) {
		Message m = new Message();
		m.id = nextId("message");
		m.userId = userId;
		m.actorId = actorId;
		m.type = type;
		m.object = object;
		m.text = text;
		m.createdAt = System.currentTimeMillis();
		messages.add(m);
	}

	private List<Message> messagesOf(User me) {
		List<Message> list = where(messages, m -> m.userId == null || (me != null && m.userId.equals(me.id)));
		list.sort((a, b) -> {
			int byTime = Long.compare(b.createdAt, a.createdAt);
			return byTime != 0 ? byTime : Integer.compare(toInt(b.id, 0), toInt(a.id, 0));
		});
		return list;
	}

	private int unreadCount(User me) {
		int n = 0;
		for (Message m : messagesOf(me)) {
			if (m.userId == null ? !me.readBroadcasts.contains(m.id) : !m.read) {
				n++;
			}
		}
		return n;
	}

	/** My messages ([Message]) newest first; reading them marks them read. */
	public synchronized JSONArray messages(User me, int page, int perPage) {
		JSONArray a = new JSONArray();
		for (Message m : page(messagesOf(me), page, perPage)) {
			if (m.userId == null) {
				me.readBroadcasts.add(m.id);
			} else {
				m.read = true;
			}
			User actor = users.get(m.actorId);
			JSONObject o = new JSONObject(true);
			o.put("actor", actor != null ? jsonText("id", actor.id, "nickname", actor.nickname) : null);
			o.put("id", m.id);
			o.put("object", m.object == null ? null : m.object.startsWith("/") ? base + m.object : m.object);
			o.put("text", m.text);
			o.put("avatar_url", actor != null ? avatarUrl(actor, "m") : "");
			o.put("title", actor != null ? actor.nickname : "");
			o.put("created_at", format(m.createdAt));
			o.put("message_type", m.type);
			a.add(o);
		}
		return a;
	}

	/** The newest message for this device's user (or for everyone), as a PushMessage; null when none. */
	public synchronized JSONObject pullMessage(User me) {
		List<Message> list = messagesOf(me);
		if (list.isEmpty()) {
			return null;
		}
		Message m = list.get(0);
		User actor = users.get(m.actorId);
		JSONObject o = new JSONObject(true);
		o.put("id", m.id);
		o.put("content", (m.userId != null && actor != null ? actor.nickname : "") + m.text);
		o.put("notification_type", m.type);
		o.put("badge", me != null ? unreadCount(me) : 1);
		return o;
	}

	public synchronized JSONObject feedback(User me, Map<String, String> p) {
		if (isEmpty(p.get("content")) || p.get("content").trim().isEmpty()) {
			throw new Fail(400, "请填写反馈内容");
		}
		if (!isEmpty(p.get("shop_id"))) {
			findShop(p.get("shop_id"));
		}
		JSONObject f = new JSONObject(true);
		f.putAll(p);
		f.put("user_id", me != null ? me.id : null);
		f.put("created_at", format(System.currentTimeMillis()));
		feedbacks.add(f);
		JSONObject o = new JSONObject(true);
		o.put("id", String.valueOf(feedbacks.size()));
		o.put("message", "感谢你的反馈");
		return o;
	}

	/**
	 * The address of a point, as the geocoder's {results: [{formatted_address}]}: a shop's own
	 * address within 100 m, else the nearest known neighbourhood within 5 km, else no result.
	 */
	public synchronized JSONObject reverseGeocode(double[] at) {
		String address = null;
		double best = 100;
		for (Shop s : shops.values()) {
			if (!isEmpty(s.address) && distance(at, s.loc) <= best) {
				best = distance(at, s.loc);
				address = "中国" + s.address;
			}
		}
		if (address == null) {
			best = 5000;
			for (Object r : regions) {
				JSONObject region = (JSONObject) r;
				for (Object n : region.getJSONArray("neighborhoods")) {
					JSONObject nb = (JSONObject) n;
					if (distance(at, loc(nb.getJSONArray("loc"))) <= best) {
						best = distance(at, loc(nb.getJSONArray("loc")));
						address = "中国" + region.getString("city") + "市" + region.getString("district") + nb.getString("name");
					}
				}
			}
		}
		JSONArray results = new JSONArray();
		if (address != null) {
			JSONObject o = new JSONObject(true);
			o.put("formatted_address", address);
			results.add(o);
		}
		JSONObject o = new JSONObject(true);
		o.put("results", results);
		return o;
	}

	public synchronized JSONObject updateInfo() {
		JSONObject o = new JSONObject(true);
		o.put("current_version", System.getProperty("server.version", update.getString("current_version")));
		o.put("update_message", update.getString("update_message"));
		return o;
	}

	/** Stories of a city (all when unknown), newest first, for the plain home web page. */
	public synchronized List<JSONObject> homeStories(String cityParam, double[] from, User viewer, int limit) {
		String city = cityName(cityParam);
		List<Story> list = sortNewest(where(stories.values(), s -> isEmpty(city) || city.equals(shopOfStory(s).city)));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Story s : page(list, 1, limit)) {
			out.add(storyJson(s, viewer, from, 0));
		}
		return out;
	}

	// ------------------------------------------------------------------ shaping

	/** A user with every key of User/UserNew; the private ones only for the user themself. */
	private JSONObject userJson(User u, User viewer) {
		JSONObject o = new JSONObject(true);
		o.put("id", u.id);
		o.put("user_id", u.id);
		o.put("nickname", u.nickname);
		o.put("avatar_url", avatarUrl(u, "m"));
		o.put("small_avatar_url", avatarUrl(u, "s"));
		o.put("medium_avatar_url", avatarUrl(u, "m"));
		o.put("large_avatar_url", avatarUrl(u, "l"));
		o.put("desc", u.desc);
		o.put("weibo_url", u.weiboUrl);
		o.put("provider", u.provider);
		o.put("followed", viewer != null && linked(follows, viewer.id, u.id));
		o.put("food_story_count", storiesOf(u.id).size());
		int wantCount = 0, likeCount = 0;
		for (Link w : wants) {
			wantCount += w.userId.equals(u.id) ? 1 : 0;
			likeCount += stories.get(w.targetId).userId.equals(u.id) ? 1 : 0;
		}
		o.put("want_count", wantCount);
		o.put("like_count", likeCount);
		o.put("following_count", followingIds(u.id).size());
		o.put("follower_count", followerIds(u.id).size());
		o.put("todo_count", todosOf(u.id).size());
		o.put("total_point", u.point);
		if (viewer == u) {
			o.put("push_enabled", u.pushEnabled);
			o.put("weibo_sync_post", u.weiboSyncPost);
			o.put("weibo_sync_mark", u.weiboSyncMark);
			o.put("unread_message_count", unreadCount(u));
			o.put("new_friend_count", u.newFriendCount);
		}
		return o;
	}

	private JSONObject userBrief(User u) {
		JSONObject o = new JSONObject(true);
		o.put("id", u.id);
		o.put("nickname", u.nickname);
		o.put("avatar_url", avatarUrl(u, "m"));
		o.put("small_avatar_url", avatarUrl(u, "s"));
		o.put("medium_avatar_url", avatarUrl(u, "m"));
		return o;
	}

	private String avatarUrl(User u, String size) {
		return base + "/images/avatar-" + u.id + "-" + size + ".jpg";
	}

	private JSONObject storyJson(Story s, User viewer, double[] from, int maxComments) {
		Food f = foods.get(s.foodId);
		Shop shop = shops.get(f.shopId);
		List<Comment> cs = commentsOf(s.id);
		JSONObject o = new JSONObject(true);
		o.put("id", s.id);
		o.put("text", s.text);
		o.put("image_url", base + s.image);
		o.put("created_at", format(s.createdAt));
		o.put("want_count", wantCount(s.id));
		o.put("comment_count", cs.size());
		o.put("wanted", viewer != null && linked(wants, viewer.id, s.id));
		JSONArray ca = new JSONArray();
		for (Comment c : cs.subList(0, Math.min(cs.size(), maxComments))) {
			ca.add(commentJson(c));
		}
		o.put("comments", ca);
		o.put("loc", shop.loc != null ? shop.loc : new double[0]);
		o.put("user", userBrief(users.get(s.userId)));
		o.put("food", foodJson(f, viewer, from));
		o.put("shop", shopNewJson(shop, from));
		return o;
	}

	private JSONObject commentJson(Comment c) {
		JSONObject o = new JSONObject(true);
		o.put("text", c.text);
		o.put("created_at", format(c.createdAt));
		o.put("user", userBrief(users.get(c.userId)));
		return o;
	}

	/** FoodNew: counts over the food's stories, the newest story's image, its shop. */
	private JSONObject foodJson(Food f, User viewer, double[] from) {
		Shop s = shops.get(f.shopId);
		List<Story> fs = storiesOfFood(f.id);
		JSONObject o = new JSONObject(true);
		o.put("id", f.id);
		o.put("name", f.name);
		o.put("price", f.price);
		o.put("image_url", fs.isEmpty() ? "" : base + fs.get(0).image);
		o.put("large_image_url", fs.isEmpty() ? "" : base + fs.get(0).image);
		o.put("want_count", foodWantUsers(f.id).size());
		o.put("like_count", String.valueOf(foodWantUsers(f.id).size()));
		o.put("comment_count", commentCountOfFood(f.id));
		o.put("food_story_count", String.valueOf(fs.size()));
		o.put("tag_count", f.tags.size());
		o.put("shop", shopNewJson(s, from));
		o.put("shop_name", s.name);
		o.put("distance", from != null && s.loc != null ? showDistance(distance(from, s.loc)) : "");
		o.put("regions", regionsOf(s));
		o.put("is_in_todo", viewer != null && linked(todos, viewer.id, f.id));
		o.put("wanted", viewer != null && foodWantUsers(f.id).contains(viewer.id));
		if (!fs.isEmpty()) {
			JSONObject st = new JSONObject(true);
			st.put("id", fs.get(0).id);
			st.put("image_url", base + fs.get(0).image);
			o.put("food_story", st);
		}
		return o;
	}

	private JSONArray foodArray(List<Food> list, User viewer, double[] from) {
		JSONArray a = new JSONArray();
		for (Food f : list) {
			a.add(foodJson(f, viewer, from));
		}
		return a;
	}

	private JSONObject shopNewJson(Shop s, double[] from) {
		JSONObject o = new JSONObject(true);
		o.put("name", s.name);
		o.put("city", s.city);
		o.put("district", s.district);
		o.put("distance", from != null && s.loc != null ? showDistance(distance(from, s.loc)) : "");
		o.put("loc", s.loc);
		o.put("deal_count", (s.deal != null ? 1 : 0) + (s.coupon != null ? 1 : 0));
		return o;
	}

	/** Shop as the reflection parser reads it: plain values, loc as "[lng,lat]" text. */
	private JSONObject shopRow(Shop s, double[] from) {
		JSONObject o = new JSONObject(true);
		o.put("id", s.id);
		o.put("name", s.name);
		o.put("address", s.address);
		o.put("loc", s.loc != null ? JSON.toJSONString(s.loc) : "");
		o.put("distance", from != null && s.loc != null ? showDistance(distance(from, s.loc)) : "");
		return o;
	}

	private List<String> regionsOf(Shop s) {
		List<String> r = new ArrayList<String>();
		if (!isEmpty(s.district)) {
			r.add(s.district);
		}
		if (!isEmpty(s.neighborhood)) {
			r.add(s.neighborhood);
		}
		return r;
	}

	private String storyRef(Story s) {
		return jsonText("id", s.id, "image_url", base + s.image);
	}

	// ------------------------------------------------------------------ queries

	private User findUser(String id) {
		return find(users, id, "用户不存在");
	}

	private Story findStory(String id) {
		return find(stories, id, "照片不存在或已被删除");
	}

	private Food findFood(String id) {
		return find(foods, id, "找不到这道菜");
	}

	private Shop findShop(String id) {
		return find(shops, id, "找不到这家餐厅");
	}

	/** The one with this id, or 404 with this message. */
	private static <T> T find(Map<String, T> all, String id, String missing) {
		T t = id == null ? null : all.get(id);
		if (t == null) {
			throw new Fail(404, missing);
		}
		return t;
	}

	/** Whether userId has a link to targetId. */
	private static boolean linked(List<Link> links, String userId, String targetId) {
		return links.stream().anyMatch(l -> l.userId.equals(userId) && l.targetId.equals(targetId));
	}

	/** Removes userId's links to targetId. */
	private static void unlink(List<Link> links, String userId, String targetId) {
		links.removeIf(l -> l.userId.equals(userId) && l.targetId.equals(targetId));
	}

	private List<String> followingIds(String userId) {
		List<String> ids = new ArrayList<String>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			if (follows.get(i).userId.equals(userId)) {
				ids.add(follows.get(i).targetId);
			}
		}
		return ids;
	}

	private List<String> followerIds(String userId) {
		List<String> ids = new ArrayList<String>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			if (follows.get(i).targetId.equals(userId)) {
				ids.add(follows.get(i).userId);
			}
		}
		return ids;
	}

	private List<Story> storiesOf(String userId) {
		return sortNewest(where(stories.values(), s -> s.userId.equals(userId)));
	}

	private List<Story> storiesOfFood(String foodId) {
		return sortNewest(where(stories.values(), s -> s.foodId.equals(foodId)));
	}

	private List<Food> foodsOfShop(String shopId) {
		return where(foods.values(), f -> f.shopId.equals(shopId));
	}

	private Shop shopOfStory(Story s) {
		return shops.get(foods.get(s.foodId).shopId);
	}

	/** Newest first. */
	private List<Comment> commentsOf(String storyId) {
		List<Comment> list = where(comments, c -> c.storyId.equals(storyId));
		list.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
		return list;
	}

	private int commentCountOfFood(String foodId) {
		int n = 0;
		for (Story s : storiesOfFood(foodId)) {
			n += commentsOf(s.id).size();
		}
		return n;
	}

	private int wantCount(String storyId) {
		int n = 0;
		for (Link w : wants) {
			n += w.targetId.equals(storyId) ? 1 : 0;
		}
		return n;
	}

	/** Distinct users who wanted a story of this food or the food itself, newest first. */
	private List<String> foodWantUsers(String foodId) {
		List<Link> links = where(wants, w -> stories.get(w.targetId).foodId.equals(foodId));
		for (Link w : foodWants) {
			if (w.targetId.equals(foodId)) {
				links.add(w);
			}
		}
		links.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
		LinkedHashSet<String> ids = new LinkedHashSet<String>();
		for (Link l : links) {
			ids.add(l.userId);
		}
		return new ArrayList<String>(ids);
	}

	/** Newest first. */
	private List<Link> todosOf(String userId) {
		List<Link> list = where(todos, l -> l.userId.equals(userId));
		list.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
		return list;
	}

	/** The ones that pass the test, in their order. */
	private static <T> List<T> where(Collection<T> all, Predicate<T> test) {
		List<T> list = new ArrayList<T>();
		for (T t : all) {
			if (test.test(t)) {
				list.add(t);
			}
		}
		return list;
	}

	private boolean inRegion(Shop s, String region) {
		return isEmpty(region) || region.equals(s.district) || region.equals(s.neighborhood);
	}

	private JSONObject nearestRegion(double[] at) {
		JSONObject best = null;
		for (Object r : regions) {
			JSONObject region = (JSONObject) r;
			if (best == null || distance(at, loc(region.getJSONArray("loc"))) < distance(at, loc(best.getJSONArray("loc")))) {
				best = region;
			}
		}
		return best;
	}

	private List<Story> sortNewest(List<Story> list) {
		list.sort((a, b) -> {
			int c = Long.compare(b.createdAt, a.createdAt);
			return c != 0 ? c : Integer.parseInt(b.id) - Integer.parseInt(a.id);
		});
		return list;
	}

	/** order distance (needs a position), want (most wanted), latest (newest story). */
	private void sortFoods(List<Food> list, final String order, final double[] from) {
		list.sort((a, b) -> {
			if ("distance".equals(order) && from != null) {
				return Double.compare(distance(from, shops.get(a.shopId).loc), distance(from, shops.get(b.shopId).loc));
			}
			if ("latest".equals(order)) {
				List<Story> sa = storiesOfFood(a.id), sb = storiesOfFood(b.id);
				return Long.compare(sb.isEmpty() ? 0 : sb.get(0).createdAt, sa.isEmpty() ? 0 : sa.get(0).createdAt);
			}
			if ("want".equals(order)) {
				return foodWantUsers(b.id).size() - foodWantUsers(a.id).size();
			}
			return 0;
		});
	}

	private void sortShops(List<Shop> list, final String order, final double[] from) {
		list.sort((a, b) -> {
			if ("want".equals(order)) {
				return shopWants(b) - shopWants(a);
			}
			if (from != null) {
				return Double.compare(distance(from, a.loc), distance(from, b.loc));
			}
			return 0;
		});
	}

	private int shopWants(Shop s) {
		int n = 0;
		for (Food f : foodsOfShop(s.id)) {
			n += foodWantUsers(f.id).size();
		}
		return n;
	}

	// ------------------------------------------------------------------ small helpers

	static <T> List<T> page(List<T> list, int page, int perPage) {
		int from = Math.max(0, (page - 1) * perPage);
		if (from >= list.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + perPage)));
	}

	/** Metres between two [lng, lat] points (haversine); a missing point is far away. */
	static double distance(double[] a, double[] b) {
		if (a == null || b == null || a.length < 2 || b.length < 2) {
			return Double.MAX_VALUE;
		}
		double lat1 = Math.toRadians(a[1]), lat2 = Math.toRadians(b[1]);
		double dLat = lat2 - lat1, dLng = Math.toRadians(b[0] - a[0]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static String showDistance(double metres) {
		if (metres == Double.MAX_VALUE) {
			return "";
		}
		return metres < 1000 ? Math.round(metres) + "m" : String.format(Locale.ROOT, "%.1fkm", metres / 1000);
	}

	/** [lng, lat] from lat and lng texts, or null. */
	static double[] point(String lat, String lng) {
		try {
			return isEmpty(lat) || isEmpty(lng) ? null : new double[]{Double.parseDouble(lng), Double.parseDouble(lat)};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double round(double d) {
		return Math.round(d * 1000) / 1000.0;
	}

	private static String cityName(String city) {
		return isEmpty(city) ? "" : city.trim().replaceFirst("市$", "");
	}

	private static List<JSONObject> objects(JSONObject seed, String key) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (seed.getJSONArray(key) != null) {
			for (Object o : seed.getJSONArray(key)) {
				list.add((JSONObject) o);
			}
		}
		return list;
	}

	private static double[] loc(JSONArray a) {
		return a == null || a.size() < 2 ? null : new double[]{a.getDoubleValue(0), a.getDoubleValue(1)};
	}

	private static String jsonText(Object... keyValues) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			o.put((String) keyValues[i], keyValues[i + 1]);
		}
		return o.toJSONString();
	}

	private void seen(String kind, String id) {
		int n = toInt(id, 0);
		Integer cur = nextIds.get(kind);
		if (cur == null || cur <= n) {
			nextIds.put(kind, n + 1);
		}
	}

	private String nextId(String kind) {
		Integer n = nextIds.get(kind);
		if (n == null) {
			n = 1;
		}
		nextIds.put(kind, n + 1);
		return String.valueOf(n);
	}

	static int toInt(String s, int dflt) {
		try {
			return isEmpty(s) ? dflt : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static boolean bool(String s) {
		return "true".equals(s);
	}

	static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new java.util.Date(time));
	}

	private static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new java.util.Date(time));
	}

	private static long time(String text) throws ParseException {
		return isEmpty(text) ? 0 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(text).getTime();
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
