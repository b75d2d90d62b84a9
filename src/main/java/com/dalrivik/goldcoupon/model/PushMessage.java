/*
 * Push notification payload with id, content, type and an int badge. The badge defaults to 0 when
 * absent, and the fields use snake_case key names.
 */
package com.dalrivik.goldcoupon.model;

public class PushMessage {
	private String id;
	private String content;
	private String notification_type;
	private int badge;

	public String getContent() {
		return content;
	}

	public String getId() {
		return id;
	}

	public String getNotification_type() {
		return notification_type;
	}

	public int getBadge() {
		return badge;
	}

}
