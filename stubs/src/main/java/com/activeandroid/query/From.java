// Stand-in for the ActiveAndroid ORM (small working replacement): the FROM part of a query or
// delete, with its WHERE (values bound as parameters) and ORDER BY. An ORDER BY text may carry
// its own "limit a,b"; it is appended as given.
package com.activeandroid.query;

import java.util.ArrayList;
import java.util.List;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class From<T extends Model> {
	private final Class<T> mType;
	private final boolean mDelete;
	private String mWhere;
	private Object[] mArgs = new Object[0];
	private String mOrderBy;

	From(Class<T> type, boolean delete) {
		mType = type;
		mDelete = delete;
	}

	public From<T> where(String clause, Object... args) {
		mWhere = clause;
		mArgs = args != null ? args : new Object[0];
		return this;
	}

	public From<T> orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	private String toSql() {
		StringBuilder sql = new StringBuilder(mDelete ? "DELETE FROM " : "SELECT * FROM ")
				.append(TableInfo.get(mType).getTableName());
		if (mWhere != null) {
			sql.append(" WHERE ").append(mWhere);
		}
		if (mOrderBy != null) {
			sql.append(" ORDER BY ").append(mOrderBy);
		}
		return sql.toString();
	}

	// A delete runs and returns an empty list.
	public List<T> execute() {
		List<T> list = new ArrayList<T>();
		if (mDelete) {
			ActiveAndroid.getDatabase().execSQL(toSql(), mArgs);
			// ActiveAndroid's execute returns null for a delete, where this returns an empty list.
			return list;
		}
		Cursor cursor = query();
		try {
			TableInfo info = TableInfo.get(mType);
			while (cursor.moveToNext()) {
				list.add(mType.cast(info.load(cursor)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	// The first row, or null when none matches.
	public T executeSingle() {
		if (mDelete) {
			execute();
			return null;
		}
		Cursor cursor = query();
		try {
			return cursor.moveToFirst() ? mType.cast(TableInfo.get(mType).load(cursor)) : null;
		} finally {
			cursor.close();
		}
	}

	private Cursor query() {
		// Query values are bound as text, booleans as 1/0; SQLite compares them by the
		// column's type.
		String[] args = new String[mArgs.length];
		for (int i = 0; i < mArgs.length; i++) {
			Object arg = mArgs[i];
			if (arg instanceof Boolean) {
				args[i] = ((Boolean) arg).booleanValue() ? "1" : "0";
			} else {
				args[i] = arg != null ? arg.toString() : null;
			}
		}
		return ActiveAndroid.getDatabase().rawQuery(toSql(), args);
	}
}
