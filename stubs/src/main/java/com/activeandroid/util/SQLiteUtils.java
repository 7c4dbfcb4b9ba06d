// Stand-in for the ActiveAndroid ORM (small working replacement): a raw query on its database.
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;

public class SQLiteUtils {
	/**
	 * ActiveAndroid's rawQuery is static, takes the model class and returns models rather than a
	 * Cursor.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return ActiveAndroid.getDatabase().rawQuery(sql, selectionArgs);
	}
}
