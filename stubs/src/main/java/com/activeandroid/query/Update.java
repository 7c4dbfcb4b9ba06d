// Stand-in for the ActiveAndroid ORM (small working replacement): starts an UPDATE statement.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Update {
	private final Class<? extends Model> mType;

	public Update(Class<? extends Model> type) {
		mType = type;
	}

	public Set set(String set, Object... args) {
		return new Set(TableInfo.get(mType).getTableName(), set, args);
	}
}
