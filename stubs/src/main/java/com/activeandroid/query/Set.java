// Stand-in for the ActiveAndroid ORM (small working replacement): the SET and WHERE parts of an
// UPDATE. The SET values are bound before the WHERE values.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;

public final class Set {
	private final String mTable;
	private final String mSet;
	private final Object[] mSetArgs;
	private String mWhere;
	private Object[] mWhereArgs = new Object[0];

	Set(String table, String set, Object[] args) {
		mTable = table;
		mSet = set;
		mSetArgs = args != null ? args : new Object[0];
	}

	public Set where(String where, Object... args) {
		mWhere = where;
		mWhereArgs = args != null ? args : new Object[0];
		return this;
	}

	public void execute() {
		Object[] args = new Object[mSetArgs.length + mWhereArgs.length];
		System.arraycopy(mSetArgs, 0, args, 0, mSetArgs.length);
		System.arraycopy(mWhereArgs, 0, args, mSetArgs.length, mWhereArgs.length);
		String sql = "UPDATE " + mTable + " SET " + mSet
				+ (mWhere != null ? " WHERE " + mWhere : "");
		ActiveAndroid.getDatabase().execSQL(sql, args);
	}
}
