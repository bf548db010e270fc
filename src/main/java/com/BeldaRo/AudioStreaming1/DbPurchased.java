/*
 * Stores pairs of a chapter ID and a transaction text in a local SQLite table, with no constraint
 * against duplicate pairs. open() must come before the insert, query and delete methods, which use
 * the handle it assigns. There is no per-row delete; deletePurchased only empties the whole table.
 */
package com.BeldaRo.AudioStreaming1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbPurchased {

	private static final String TAG = "DbPurchased";

	private DatabaseHelper mDbHelper;
	/**
	 * Static and shared across instances; each open() overwrites it.
	 */
	public static SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "purchased.sqlite";
	private static final String DATABASE_TABLE = "purchased";
	private static final int DATABASE_VERSION = 3;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * chapterID is declared int, which SQLite gives integer affinity; the table name Purchased
		 * matches purchased because SQLite ignores case in names.
		 */
		private static final String DATABASE_CREATE =
			"create table Purchased (chapterID int, transactionID text);";

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// A file at an older version is dropped and rebuilt, losing its stored pairs.
			db.execSQL("DROP TABLE IF EXISTS purchased");
			onCreate(db);
		}
	}


	public DbPurchased(Context ctx) {
		this.mCtx = ctx;
	}


	public DbPurchased open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}


	public void close() {
		mDbHelper.close();
	}


	public long insertPurchased(int chapterID,String transactionID) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("chapterID", chapterID);
		initialValues.put("transactionID", transactionID);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}


	public Cursor getPurchased() {
		return mDb.query(DATABASE_TABLE, new String[] { "chapterID",
				"transactionID"}, null, null,
				null, null, null);
	}

	public int deletePurchased() {
		return mDb.delete(DATABASE_TABLE, null, null);
	}
}
