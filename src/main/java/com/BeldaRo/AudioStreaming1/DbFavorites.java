/*
 * Stores rows of an integer ID and four text names in a local SQLite table. A caller builds the
 * object with a Context, calls open() before any insert, query or delete, since those use the
 * database handle open() assigns, and calls close() when done. The ID column has no key or unique
 * constraint, so the table holds every row inserted, duplicates included.
 */
package com.BeldaRo.AudioStreaming1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbFavorites {

	private static final String TAG = "DbFavorites";

	private DatabaseHelper mDbHelper;
	/**
	 * Static, so shared by every instance: each open() replaces it for all of them.
	 */
	public static SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "favorites.sqlite";
	private static final String DATABASE_TABLE = "favorites";
	private static final int DATABASE_VERSION = 3;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		private static final String DATABASE_CREATE ="create table favorites (ID integer, category text, subcategory text, story text, chapter text);";

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS favorites");
			onCreate(db);
		}
	}


	public DbFavorites(Context ctx) {
		this.mCtx = ctx;
	}


	public DbFavorites open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}


	public void close() {
		mDbHelper.close();
	}


	public long insertFavorite(int ID,String category, String subCategory,String story, String chapter) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("ID", ID);
		initialValues.put("category", category);
		initialValues.put("subcategory", subCategory);
		initialValues.put("story", story);
		initialValues.put("chapter", chapter);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}


	public Cursor getFavorites() {
		return mDb.query(DATABASE_TABLE, new String[] { "ID",
				"category", "subcategory", "story","chapter" }, null, null,
				null, null, null);
	}

	public int deleteFavorites() {
		return mDb.delete(DATABASE_TABLE, null, null);
	}
	
	/**
	 * Removes every row with this ID; inserting ID 5 twice and then calling deleteFavorite(5)
	 * removes both rows.
	 */
	public void deleteFavorite(int ID) {
		
		mDb.execSQL("delete from favorites where ID="+ID);
	}
}
