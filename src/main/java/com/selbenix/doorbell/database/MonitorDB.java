/*
 * SQLite helper for the "monitor.db" file, shared through a lazily created instance. It holds four
 * tables: one saved account, a JSON cache keyed by user and type, the last alarm id, and the alarm
 * push switches. Cache reads and writes find the user from AppUser.name, or else from the saved
 * account, so they depend on account_select. Most writers catch and print exceptions instead of
 * throwing them.
 */
package com.selbenix.doorbell.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selbenix.pocketdisk.util.AppUser;

public class MonitorDB extends SQLiteOpenHelper {
	/**
	 * Created on the first sharedAccountCache call with that call's Context and reused after that.
	 */
	private static MonitorDB instance = null;

	public static MonitorDB sharedAccountCache(Context contextParam) {
		if (instance == null) {
			// Schema version 1; onUpgrade is empty, so raising this number would not change any
			// table.
			instance = new MonitorDB(contextParam, "monitor.db", null, 1);
		}
		return instance;
	}

	public MonitorDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// user_name is the primary key with ON CONFLICT REPLACE, so inserting an existing name
		// replaces that row.
		db.execSQL("CREATE TABLE IF NOT EXISTS account (" +
				"user_id VARCHAR," +
				"user_name VARCHAR," +
				"user_pwd VARCHAR," +
				"auth_code VARCHAR," +
				"PRIMARY KEY (user_name) ON CONFLICT REPLACE" + 
				")");
		// Nothing makes (userName, typeStr) unique here; cache_update keeps one row per pair by
		// deleting before it inserts.
		db.execSQL("CREATE TABLE IF NOT EXISTS cache_info (" +
				"id Integer primary key autoincrement," +
				"userName VARCHAR," +
				"typeStr VARCHAR," +
				"jsonStr VARCHAR" + 
				")");
		db.execSQL("CREATE TABLE IF NOT EXISTS alarmId (" +
				"id Integer primary key autoincrement," +
				"max_id VARCHAR" + 
				")");
		// Meant to hold a single row of 0/1 switches, which push_select seeds with 1,1,1 when the
		// table is empty.
		db.execSQL("CREATE TABLE IF NOT EXISTS alarmPush (" +
				"id Integer primary key autoincrement," +
				"open_alarm Integer," +
				"open_sound Integer," +
				"open_vibrate Integer" + 
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void account_clear() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete("account", null, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first account row, or null when the table is empty; exceptions from the query
	 * are not caught.
	 */
	public Account account_select() {
		Account account = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = null;
		try {
			cur = db.query("account", null, null, null, null, null, null);
			int c = cur.getCount();
			if (c > 0) {
				cur.moveToFirst();
				account = new Account(
						cur.getString(cur.getColumnIndex("user_id")),
						cur.getString(cur.getColumnIndex("user_name")),
						cur.getString(cur.getColumnIndex("user_pwd")),
						cur.getString(cur.getColumnIndex("auth_code")));
			}
			// Closing and nulling here keeps the finally block from closing twice; finally still
			// closes the cursor if reading throws.
			cur.close();
			cur = null;
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return account;
	}

	public void account_update(Account account) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Clearing the table first keeps at most one saved account, the one written last.
			db.delete("account", null, null);
			ContentValues cv = new ContentValues();
			cv.put("user_id", account.userId);
			cv.put("user_name", account.userName);
			cv.put("user_pwd", account.userPwd);
			cv.put("auth_code", account.authCode);
			db.insert("account", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The row is keyed by AppUser.name, or by the saved account's userName when that is null;
	 * delete-then-insert replaces any earlier entry for the same user and type.
	 */
	public void cache_update(final String typeStr, final String jsonStr) {
		Account account = this.account_select();
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete("cache_info", " userName = ? and typeStr = ? ",
					new String[] { AppUser.name == null ? account.userName : AppUser.name, typeStr });
			ContentValues cv = new ContentValues();
			cv.put("userName", AppUser.name == null ? account.userName : AppUser.name);
			cv.put("typeStr", typeStr);
			cv.put("jsonStr", jsonStr);
			// insert returns the new row id, or -1 on failure, and that value is what gets
			// printed.
			long count = db.insert("cache_info", null, cv);
			System.out.println("插入行数：" + count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the jsonStr of the first row matching the current user and type, or "" when none
	 * matches or an exception is caught.
	 */
	public String cache_select(String typeStr) {
		String jsonStr = "";
		Account account = this.account_select();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = null;
		try {
			cur = db.query("cache_info", null, " userName = ? and typeStr = ? ",
					new String[] {AppUser.name == null ? account.userName : AppUser.name, typeStr}, null, null, null);
			if (cur.moveToFirst()) {
				jsonStr = cur.getString(cur.getColumnIndex("jsonStr"));
			}
			cur.close();
			cur = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return jsonStr;
	}

	/**
	 * Returns "" when no id is stored; query exceptions propagate, and the cursor is still closed.
	 */
	public String alarm_select() {
		String maxId = "";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("alarmId", null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				maxId = cursor.getString(cursor.getColumnIndex("max_id"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return maxId;
	}

	public void alarm_update(String max_id) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Deleting first keeps a single stored max_id.
			db.delete("alarmId", null, null);
			ContentValues cv = new ContentValues();
			cv.put("max_id", max_id);
			db.insert("alarmId", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * type 1 selects open_alarm, 2 selects open_sound, and 3 or any other value selects
	 * open_vibrate.
	 */
	public void push_updateAlarm(int type, int value) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			String column = "open_alarm";
			switch(type) {
			case 1:
				column = "open_alarm";
				break;
			case 2:
				column = "open_sound";
				break;
			case 3:
				column = "open_vibrate";
				break;
			default:
				column = "open_vibrate";
				break;
			}
			cv.put(column, value);
			// A null where clause updates every row; on an empty table nothing changes, so
			// push_select must run first to create the row.
			db.update("alarmPush", cv, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AlarmPush push_select() {
		AlarmPush bean = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("alarmPush", null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				int open_alarm = cursor.getInt(cursor.getColumnIndex("open_alarm"));
				int open_sound = cursor.getInt(cursor.getColumnIndex("open_sound"));
				int open_vibrate = cursor.getInt(cursor.getColumnIndex("open_vibrate"));
				bean = new AlarmPush(open_alarm, open_sound, open_vibrate);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// When no row exists, defaults of 1,1,1 are stored, so later reads and updates find a row.
		if (bean == null) {
			bean = new AlarmPush(1, 1, 1);
			push_insert(bean);
		}
		return bean;
	}

	public void push_insert(AlarmPush bean) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("open_alarm", bean.openAlarm);
			cv.put("open_sound", bean.openSound);
			cv.put("open_vibrate", bean.openVibrate);
			db.insert("alarmPush", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static value holder matching one row of the account table.
	 */
	public static class Account {
		public String userId;
		public String userName;
		public String userPwd;
		public String authCode;

		public Account(String userId, String userName, String userPwd, String authCode) {
			this.userId = userId;
			this.userName = userName;
			this.userPwd = userPwd;
			this.authCode = authCode;
		}
	}

	/**
	 * Non-static inner class, so new instances need an enclosing MonitorDB, as push_select
	 * provides.
	 */
	public class AlarmPush {
		public int openAlarm;
		public int openSound;
		public int openVibrate;

		public AlarmPush(int openAlarm, int openSound, int openVibrate) {
			this.openAlarm = openAlarm;
			this.openSound = openSound;
			this.openVibrate = openVibrate;
		}
	}
}
