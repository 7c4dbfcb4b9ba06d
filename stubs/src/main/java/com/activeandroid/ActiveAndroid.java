// Stand-in for the ActiveAndroid ORM (small working replacement over android.database.sqlite):
// opens the database named by the AA_DB_NAME meta-data and creates a table for each class listed
// in AA_MODELS.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public final class ActiveAndroid {
	private static SQLiteDatabase sDatabase;

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		Bundle meta;
		try {
			meta = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (meta == null) {
			meta = new Bundle();
		}
		String dbName = meta.getString("AA_DB_NAME");
		String models = meta.getString("AA_MODELS");

		// A second call closes and reopens the database here, whereas ActiveAndroid ignores a
		// repeated initialize.
		if (sDatabase != null) {
			sDatabase.close();
		}
		// AA_DB_VERSION is not read and no migration runs, so an existing table keeps its old
		// columns.
		SQLiteDatabase db = context.openOrCreateDatabase(
				dbName != null ? dbName : "Application.db", Context.MODE_PRIVATE, null);
		if (models != null) {
			for (String name : models.split(",")) {
				if (name.trim().length() == 0) {
					continue;
				}
				try {
					Class<? extends Model> type = Class.forName(name.trim(), true,
							context.getClassLoader()).asSubclass(Model.class);
					db.execSQL(TableInfo.get(type).getCreateSql());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("AA_MODELS names a missing class: " + name, e);
				}
			}
		}
		sDatabase = db;
	}

	public static synchronized SQLiteDatabase getDatabase() {
		if (sDatabase == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
		}
		return sDatabase;
	}

	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		getDatabase().endTransaction();
	}
}
