/*
 * Stores queued photo uploads in one SQLite table. Callers get a writable database from
 * getDatabase, pass it to the static add, delete, query and count methods, and release it with
 * closeDatabase. IMAGE_PATH is unique, so a path acts as the key of a queue entry, both for
 * replacing an entry and for deleting it.
 */
package com.dalrivik.goldcoupon.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.util.HashMap;

/**
 * 上传队列（草稿箱）：一张表，一行一张待发布的照片，以 IMAGE_PATH 区分。
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "goldcoupon.db";
	/**
	 * Raising this makes onUpgrade drop and recreate the table, which discards every queued draft.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String[] UPLOAD_COLUMNS = { DbMetaData.SHOP_ID, DbMetaData.SHOP_NAME,
			DbMetaData.FOOD_NAME, DbMetaData.FOOD_PRICE, DbMetaData.TEXT, DbMetaData.TO_WEIBO,
			DbMetaData.IMAGE_PATH, DbMetaData.CREATED_TIME };

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE ON CONFLICT REPLACE turns an insert with an existing image_path into a
		// replacement. The created_time default fills in the local time whenever no value is
		// given.
		db.execSQL("CREATE TABLE " + DbMetaData.UPLOAD_TABLE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DbMetaData.SHOP_ID + " TEXT, "
				+ DbMetaData.SHOP_NAME + " TEXT, "
				+ DbMetaData.FOOD_NAME + " TEXT, "
				+ DbMetaData.FOOD_PRICE + " TEXT, "
				+ DbMetaData.TEXT + " TEXT, "
				+ DbMetaData.TO_WEIBO + " TEXT, "
				+ DbMetaData.IMAGE_PATH + " TEXT UNIQUE ON CONFLICT REPLACE, "
				+ DbMetaData.CREATED_TIME + " TEXT DEFAULT (datetime('now', 'localtime')))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DbMetaData.UPLOAD_TABLE);
		onCreate(db);
	}

	public static SQLiteDatabase getDatabase(Context context) {
		// Creates a new helper on each call, so every database returned must be closed by the
		// caller.
		return new DatabaseHelper(context).getWritableDatabase();
	}

	public static void closeDatabase(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * 同一张图片（IMAGE_PATH）再次加入时替换旧的那一行。
	 */
	public static void addUpload(SQLiteDatabase db, HashMap<String, String> upload) {
		ContentValues values = new ContentValues();
		for (String column : UPLOAD_COLUMNS) {
			// Keys outside UPLOAD_COLUMNS are ignored. Null values are left out, so omitting
			// CREATED_TIME lets the column default set it.
			if (upload.get(column) != null) {
				values.put(column, upload.get(column));
			}
		}
		db.insert(DbMetaData.UPLOAD_TABLE, null, values);
	}

	/**
	 * @return 删除的行数
	 */
	public static int deleteUpload(SQLiteDatabase db, String imagePath) {
		return db.delete(DbMetaData.UPLOAD_TABLE, DbMetaData.IMAGE_PATH + " = ?",
				new String[] { imagePath });
	}

	/**
	 * 调用者负责关闭 Cursor。
	 */
	public static Cursor queryAllUpload(SQLiteDatabase db) {
		// No ORDER BY is given, so rows come back in whatever order SQLite returns them.
		return db.query(DbMetaData.UPLOAD_TABLE, UPLOAD_COLUMNS, null, null, null, null, null);
	}

	/**
	 * @return 队列里的数量，出错时 -1
	 */
	public static int queryUploadTotalNum(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT COUNT(*) FROM " + DbMetaData.UPLOAD_TABLE, null);
			// COUNT(*) always returns one row, so an empty queue gives 0, and -1 appears only
			// after an exception.
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}
}
