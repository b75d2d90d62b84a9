/*
 * Table and column names for the upload queue. They are shared by the schema, the insert, the
 * query and the delete, so renaming a column here changes all of them together.
 */
package com.dalrivik.goldcoupon.db;

/**
 * 上传队列（草稿箱）的表名和列名。列名同时是上传接口的表单字段名，
 * 也是 SearchShop / SearchFoodName 返回给 PostFood 的 extra 名。
 */
public final class DbMetaData {
	public static final String UPLOAD_TABLE = "upload_queue";

	public static final String SHOP_ID = "shop_id";
	public static final String SHOP_NAME = "shop_name";
	public static final String FOOD_NAME = "food_name";
	public static final String FOOD_PRICE = "food_price";
	public static final String TEXT = "text";
	public static final String TO_WEIBO = "to_weibo";
	public static final String IMAGE_PATH = "image_path";
	/** "yyyy-MM-dd HH:mm:ss"，本地时间 */
	public static final String CREATED_TIME = "created_time";

	private DbMetaData() {
	}
}
