/*
 * Serializable user-profile bean holding identity fields, a default avatar URL plus small, medium
 * and large variants, follow and push flags, social and content counters, remark, provider and
 * point totals. fastjson reads and writes it through its getter/setter pairs, and each annotated
 * pair binds its property to a snake_case JSON key. The accessors only store and return values,
 * with no validation and no derived state.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class UserNew implements Serializable {

    /**
     * The serialization id is fixed, so keep it unchanged while the field layout stays compatible,
     * because a different value makes Java deserialization of instances written earlier fail.
     */
    private static final long serialVersionUID = 3292361216326692230L;

    /**
     * id and userId are separate properties: id maps to the JSON key id, while userId maps to
     * user_id through its annotated accessors.
     */
    private String id;
    private String avatarUrl;
    private String smallAvatarUrl; // 小图
    private String mediumAvatarUrl; // 中图
    private String largeAvatarUrl; // 大图
    private String nickname;
    private String userId;
    private String desc;
    /**
     * The booleans and ints default to false and 0, so a JSON key that is missing reads the same
     * as an explicit false or zero.
     */
    private boolean followed;
    private boolean pushEnabled;
    private int foodStoryCount;
    private int wantCount;
    private int followingCount;
    private int followerCount;
    private int newFriendCount;
    private int unreadMessageCount;
    private String weiboUrl;
    private String provider;
    private String remark;
    private int totalPoint;
    private int todoCount;

    /**
     * @return the remark
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @param remark the remark to set
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * provider, remark, id, nickname and desc have no annotation, so their JSON key is the plain
     * property name.
     */
    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    @JSONField(name = "todo_count")
    public int getTodoCount() {
        return todoCount;
    }

    @JSONField(name = "todo_count")
    public void setTodoCount(int todoCount) {
        this.todoCount = todoCount;
    }

    @JSONField(name = "total_point")
    public int getTotalPoint() {
        return totalPoint;
    }

    @JSONField(name = "total_point")
    public void setTotalPoint(int totalPoint) {
        this.totalPoint = totalPoint;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * avatarUrl is its own key, separate from the three sized variants, and nothing here derives
     * one from another, so each must be set on its own.
     */
    @JSONField(name = "avatar_url")
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @JSONField(name = "avatar_url")
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @JSONField(name = "small_avatar_url")
    public String getSmallAvatarUrl() {
        return smallAvatarUrl;
    }

    @JSONField(name = "small_avatar_url")
    public void setSmallAvatarUrl(String smallAvatarUrl) {
        this.smallAvatarUrl = smallAvatarUrl;
    }

    @JSONField(name = "medium_avatar_url")
    public String getMediumAvatarUrl() {
        return mediumAvatarUrl;
    }

    @JSONField(name = "medium_avatar_url")
    public void setMediumAvatarUrl(String mediumAvatarUrl) {
        this.mediumAvatarUrl = mediumAvatarUrl;
    }

    @JSONField(name = "large_avatar_url")
    public String getLargeAvatarUrl() {
        return largeAvatarUrl;
    }

    @JSONField(name = "large_avatar_url")
    public void setLargeAvatarUrl(String largeAvatarUrl) {
        this.largeAvatarUrl = largeAvatarUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @JSONField(name = "user_id")
    public String getUserId() {
        return userId;
    }

    @JSONField(name = "user_id")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The is-prefixed getter still yields the property followed, which setFollowed matches.
     */
    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    /**
     * The is-getter is annotated too, so the boolean is written as push_enabled rather than
     * pushEnabled.
     */
    @JSONField(name = "push_enabled")
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    @JSONField(name = "push_enabled")
    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    @JSONField(name = "food_story_count")
    public int getFoodStoryCount() {
        return foodStoryCount;
    }

    @JSONField(name = "food_story_count")
    public void setFoodStoryCount(int foodStoryCount) {
        this.foodStoryCount = foodStoryCount;
    }

    @JSONField(name = "want_count")
    public int getWantCount() {
        return wantCount;
    }

    @JSONField(name = "want_count")
    public void setWantCount(int wantCount) {
        this.wantCount = wantCount;
    }

    @JSONField(name = "following_count")
    public int getFollowingCount() {
        return followingCount;
    }

    @JSONField(name = "following_count")
    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    @JSONField(name = "follower_count")
    public int getFollowerCount() {
        return followerCount;
    }

    @JSONField(name = "follower_count")
    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    @JSONField(name = "unread_message_count")
    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    @JSONField(name = "unread_message_count")
    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    @JSONField(name = "new_friend_count")
    public int getNewFriendCount() {
        return newFriendCount;
    }

    @JSONField(name = "new_friend_count")
    public void setNewFriendCount(int newFriendCount) {
        this.newFriendCount = newFriendCount;
    }

    /**
     * weiboUrl is stored as a plain string, and no URL format is checked on set.
     */
    @JSONField(name = "weibo_url")
    public String getWeiboUrl() {
        return weiboUrl;
    }

    @JSONField(name = "weibo_url")
    public void setWeiboUrl(String weiboUrl) {
        this.weiboUrl = weiboUrl;
    }

}
