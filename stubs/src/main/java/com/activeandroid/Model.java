// Stand-in for the ActiveAndroid ORM (small working replacement): the base of the stored models.
// save() inserts a new row or updates the row with this Id.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
	Long mId;

	public Model() {
	}

	public final Long getId() {
		return mId;
	}

	public final Long save() {
		TableInfo info = TableInfo.get(getClass());
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		ContentValues values = info.toValues(this);
		if (mId == null) {
			mId = Long.valueOf(db.insertOrThrow(info.getTableName(), "Id", values));
		} else if (db.update(info.getTableName(), values, "Id = ?",
				new String[] { mId.toString() }) == 0) {
			// The row was deleted meanwhile: it is stored again under the same Id.
			values.put("Id", mId);
			db.insertOrThrow(info.getTableName(), null, values);
		}
		return mId;
	}

	public final void delete() {
		if (mId != null) {
			ActiveAndroid.getDatabase().delete(TableInfo.get(getClass()).getTableName(),
					"Id = ?", new String[] { mId.toString() });
		}
	}
}
