// Stand-in for the ActiveAndroid ORM (small working replacement): how a model class maps to its
// table. The table comes from @Table, the columns from the fields marked @Column, and every table
// has the key column Id.
package com.activeandroid;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

public final class TableInfo {
	private static final Map<Class<?>, TableInfo> sInfos = new HashMap<Class<?>, TableInfo>();

	private final Class<? extends Model> mType;
	private final String mTableName;
	private final List<Field> mFields = new ArrayList<Field>();
	private final List<String> mColumns = new ArrayList<String>();

	public static synchronized TableInfo get(Class<? extends Model> type) {
		TableInfo info = sInfos.get(type);
		if (info == null) {
			info = new TableInfo(type);
			sInfos.put(type, info);
		}
		return info;
	}

	private TableInfo(Class<? extends Model> type) {
		mType = type;
		Table table = type.getAnnotation(Table.class);
		mTableName = table != null ? table.name() : type.getSimpleName();
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					sqlType(field.getType());
					field.setAccessible(true);
					mFields.add(field);
					mColumns.add(column.name());
				}
			}
		}
	}

	public String getTableName() {
		return mTableName;
	}

	String getCreateSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
				.append(mTableName).append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (int i = 0; i < mFields.size(); i++) {
			sql.append(", ").append(mColumns.get(i)).append(' ')
					.append(sqlType(mFields.get(i).getType()));
		}
		return sql.append(')').toString();
	}

	/**
	 * Only String, int, long and boolean fields get a column here; ActiveAndroid also stores types
	 * such as double, float and dates.
	 */
	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		} else if (type == int.class || type == Integer.class || type == long.class
				|| type == Long.class || type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		throw new IllegalArgumentException("No column type for " + type.getName());
	}

	ContentValues toValues(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (int i = 0; i < mFields.size(); i++) {
				String column = mColumns.get(i);
				Object value = mFields.get(i).get(model);
				if (value == null) {
					values.putNull(column);
				} else if (value instanceof Boolean) {
					values.put(column, ((Boolean) value).booleanValue() ? 1 : 0);
				} else if (value instanceof Integer) {
					values.put(column, (Integer) value);
				} else if (value instanceof Long) {
					values.put(column, (Long) value);
				} else {
					values.put(column, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	// Builds a model from the cursor's current row; columns the row lacks keep their defaults.
	public Model load(Cursor cursor) {
		try {
			Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
			constructor.setAccessible(true);
			Model model = constructor.newInstance();
			int idIndex = cursor.getColumnIndex("Id");
			if (idIndex >= 0 && !cursor.isNull(idIndex)) {
				model.mId = Long.valueOf(cursor.getLong(idIndex));
			}
			for (int i = 0; i < mFields.size(); i++) {
				int index = cursor.getColumnIndex(mColumns.get(i));
				if (index < 0) {
					continue;
				}
				Field field = mFields.get(i);
				Class<?> type = field.getType();
				if (cursor.isNull(index)) {
					if (!type.isPrimitive()) {
						field.set(model, null);
					}
				} else if (type == String.class) {
					field.set(model, cursor.getString(index));
				} else if (type == int.class || type == Integer.class) {
					field.set(model, Integer.valueOf(cursor.getInt(index)));
				} else if (type == long.class || type == Long.class) {
					field.set(model, Long.valueOf(cursor.getLong(index)));
				} else { // boolean, the one type sqlType allows besides these
					field.set(model, Boolean.valueOf(cursor.getInt(index) != 0));
				}
			}
			return model;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load " + mType.getName(), e);
		}
	}
}
