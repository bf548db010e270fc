/*
 * Tests the four local stores on the Robolectric application context. Each test opens a store,
 * inserts rows, lists them through a Cursor, deletes and closes the store. ids() turns a cursor
 * into "firstColumn lastColumn;" per row and closes it, so a listing compares as one string in row
 * order.
 */
package com.BeldaRo.AudioStreaming1;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local stores, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static String ids(Cursor cursor) {
		StringBuilder ids = new StringBuilder();
		while (cursor.moveToNext())
			ids.append(cursor.getInt(0)).append(' ').append(cursor.getString(cursor.getColumnCount() - 1)).append(';');
		cursor.close();
		return ids.toString();
	}

	@Test
	public void favoritesAddListRemoveOneIdAndClear() {
		DbFavorites db = new DbFavorites(context).open();
		db.insertFavorite(7, "cat", "sub", "story", "one");
		db.insertFavorite(8, "cat", "sub", "story", "two");
		// A second row with id 7 is accepted, so the listing has three rows.
		db.insertFavorite(7, "cat", "sub", "story", "again");
		assertEquals("7 one;8 two;7 again;", ids(db.getFavorites()));
		// Deleting by id removes both rows for 7, so only "8 two;" is left.
		db.deleteFavorite(7);
		assertEquals("8 two;", ids(db.getFavorites()));
		// The count is the number of rows removed: 1, the one left after the single delete.
		assertEquals(1, db.deleteFavorites());
		assertEquals("", ids(db.getFavorites()));
		db.close();
	}

	@Test
	public void historyAddListRemoveOneIdAndClear() {
		DbHistory db = new DbHistory(context).open();
		db.insertHistory(3, "cat", "sub", "story", "chapter", "first");
		db.insertHistory(4, "cat", "sub", "story", "chapter", "second");
		assertEquals("3 first;4 second;", ids(db.getHistory()));
		db.deleteHistoryEntry(3);
		assertEquals("4 second;", ids(db.getHistory()));
		// One row is left after deleting id 3, so clearing reports 1.
		assertEquals(1, db.deleteHistory());
		assertEquals("", ids(db.getHistory()));
		db.close();
	}

	@Test
	public void lastPlayedAndPurchasedAddListAndClear() {
		DbLastPlayed lastPlayed = new DbLastPlayed(context).open();
		lastPlayed.insertLastPlayed(5, "cat", "sub", "story", "five");
		lastPlayed.insertLastPlayed(6, "cat", "sub", "story", "six");
		assertEquals("5 five;6 six;", ids(lastPlayed.getLastPlayed()));
		// Both inserted rows are cleared, so the count is 2.
		assertEquals(2, lastPlayed.deleteLastPlayed());
		assertEquals("", ids(lastPlayed.getLastPlayed()));
		lastPlayed.close();

		DbPurchased purchased = new DbPurchased(context).open();
		purchased.insertPurchased(9, "T-9");
		purchased.insertPurchased(10, "T-10");
		assertEquals("9 T-9;10 T-10;", ids(purchased.getPurchased()));
		assertEquals(2, purchased.deletePurchased());
		assertEquals("", ids(purchased.getPurchased()));
		purchased.close();
	}
}
