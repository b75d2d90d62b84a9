/*
 * Copies JSONObject values into an object's fields whose names match the keys, walking the
 * object's class and each superclass up to, but not including, Object.
 */
package com.dalrivik.goldcoupon.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按字段名从 JSON 填充对象（包括父类的字段）。字段名就是 JSON 的 key。
 */
public class ReflectUtils {

	/**
	 * 支持 String、int、long、double、float、boolean 及其包装类。
	 * String 字段遇到嵌套的对象或数组时存它的 JSON 字符串。
	 * JSON 里没有的 key 不动；值为 null 时对象字段设为 null，基本类型不动。
	 */
	public static void setFieldsValue(Object object, JSONObject jsonObject)
			throws JSONException, IllegalAccessException, IllegalArgumentException {
		for (Class<?> clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz
				.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Static and final fields are skipped.
				if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
					continue;
				}
				String key = field.getName();
				if (!jsonObject.has(key)) {
					continue;
				}
				Class<?> type = field.getType();
				// Lets private fields be written as well.
				field.setAccessible(true);

				// A JSON null can only be stored in a reference field, so primitive fields keep
				// their current value.
				if (jsonObject.isNull(key)) {
					if (!type.isPrimitive()) {
						field.set(object, null);
					}
				} else if (type == String.class) {
					// toString stores numbers and booleans in their text form and nested objects
					// or arrays as JSON text.
					field.set(object, jsonObject.get(key).toString());
				} else if (type == int.class || type == Integer.class) {
					// The org.json getters coerce numeric strings and other numeric types. A value
					// that cannot be converted throws JSONException, leaving the fields already
					// visited assigned.
					field.set(object, jsonObject.getInt(key));
				} else if (type == long.class || type == Long.class) {
					field.set(object, jsonObject.getLong(key));
				} else if (type == double.class || type == Double.class) {
					field.set(object, jsonObject.getDouble(key));
				} else if (type == float.class || type == Float.class) {
					field.set(object, (float) jsonObject.getDouble(key));
				} else if (type == boolean.class || type == Boolean.class) {
					// Fields of any other type are left untouched.
					field.set(object, jsonObject.getBoolean(key));
				}
			}
		}
	}
}
