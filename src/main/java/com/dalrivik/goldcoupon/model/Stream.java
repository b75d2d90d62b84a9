/*
 * Activity entry with actor, verb, object and creation time, all as strings. It has getters only,
 * and the fields are named after the keys.
 */
package com.dalrivik.goldcoupon.model;

public class Stream {
	private String actor;
	private String verb;
	private String object;
	private String created_at;

	public String getActor() {
		return actor;
	}

	public String getObject() {
		return object;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getVerb() {
		return verb;
	}

}
