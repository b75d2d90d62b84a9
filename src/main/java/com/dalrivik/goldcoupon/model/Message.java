/*
 * Message model with getters only; the fields use snake_case key names. actor and object are held
 * as plain strings, and created_at stays unparsed text.
 */
package com.dalrivik.goldcoupon.model;

public class Message {
	/**
	 * Callers must interpret these string fields themselves.
	 */
	private String actor;
	private String id;
	private String object;
	private String text;
	private String avatar_url;
	private String title;
	private String created_at;
	private String message_type;
	

	public String getActor() {
		return actor;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getId() {
		return id;
	}

	public String getMessage_type() {
		return message_type;
	}

	public String getObject() {
		return object;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

}
