/*
 * Stores rows of an integer ID, four text names and a chapter description in a local SQLite table,
 * following the same open, insert, query and delete pattern as the other database wrappers. open()
 * must run first because every other method uses the handle it assigns, and close() needs the
 * helper that open() created.
 */
package com.BeldaRo.AudioStreaming1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHistory {

	private static final String TAG = "DbHistory";

	private DatabaseHelper mDbHelper;
	/**
	 * Static and shared by all instances; the most recent open() sets it for every one of them.
	 */
	public static SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "history.sqlite";
	private static final String DATABASE_TABLE = "history";
	private static final int DATABASE_VERSION = 3;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates History while the methods use history; SQLite table names ignore case, so both
		 * name the same table.
		 */
		private static final String DATABASE_CREATE =
			"create table History (ID integer, category text, subcategory text, story text, chapter text,chapter_desc text);";

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 3 is fixed in code; a file at an older version loses all its rows here.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS history");
			onCreate(db);
		}
	}


	public DbHistory(Context ctx) {
		this.mCtx = ctx;
	}


	public DbHistory open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}


	public void close() {
		mDbHelper.close();
	}


	public long insertHistory(int ID,String category, String subCategory,String story, String chapter, String chapter_desc) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("ID", ID);
		initialValues.put("category", category);
		initialValues.put("subcategory", subCategory);
		initialValues.put("story", story);
		initialValues.put("chapter", chapter);
		initialValues.put("chapter_desc", chapter_desc);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}


	public Cursor getHistory() {
		return mDb.query(DATABASE_TABLE, new String[] { "ID", "category", "subcategory",
				"story", "chapter", "chapter_desc" }, null, null,
				null, null, null);
	}

	public int deleteHistory() {
		return mDb.delete(DATABASE_TABLE, null, null);
	}

	/**
	 * Deletes all rows with this ID, since the ID column is not unique.
	 */
	public void deleteHistoryEntry(int ID) {
		mDb.execSQL("delete from history where ID="+ID);
	}
}
