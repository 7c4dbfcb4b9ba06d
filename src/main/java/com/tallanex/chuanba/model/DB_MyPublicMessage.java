/*
 * ActiveAndroid model of table publicmessage. Besides its columns, it gives getMaxSmsId, which
 * reads the table's largest SmsId with raw SQL, and createMessage, which stores this row.
 */
package com.tallanex.chuanba.model;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.util.SQLiteUtils;

/**
 * Local copy of the public messages between two users (XiaoxiActivity): comments, replies,
 * notices, liuyan and gifts.
 */
@Table(name = "publicmessage")
public class DB_MyPublicMessage extends Model {
	/**
	 * SmsId is its own column, separate from the row id that Model keeps; getMaxSmsId hands out
	 * new values for it.
	 */
	@Column(name = "SmsId")
	public int SmsId;

	@Column(name = "MsgId")
	public int MsgId;

	@Column(name = "MsgType")
	public String MsgType;

	@Column(name = "MsgContent")
	public String MsgContent;

	@Column(name = "MkTime")
	public String MkTime;

	@Column(name = "IsRead")
	public boolean IsRead;

	@Column(name = "MkUserId")
	public String MkUserId;

	@Column(name = "ReceiveUserId")
	public String ReceiveUserId;

	@Column(name = "PicId")
	public int PicId;

	@Column(name = "PicUrl")
	public String PicUrl;

	@Column(name = "IsSendOk")
	public boolean IsSendOk;

	@Column(name = "RootUserId")
	public String RootUserId;

	@Column(name = "ParentId")
	public int ParentId;

	@Column(name = "ParentUserId")
	public String ParentUserId;

	@Column(name = "ParentNickName")
	public String ParentNickName;

	@Column(name = "ParentContent")
	public String ParentContent;

	/**
	 * The next free SmsId: the largest SmsId in the table plus one (1 when the table is empty),
	 * so a message written locally sorts after every stored one.
	 */
	public int getMaxSmsId() {
		int intMaxSmsId = 0;
		Cursor cursor = new SQLiteUtils().rawQuery(
				"select max(SmsId) from publicmessage", null);
		try {
			if (cursor.moveToFirst()) {
				intMaxSmsId = cursor.getInt(0);
			}
		} finally {
			// Closed in finally, so the cursor is released even when reading the column throws.
			cursor.close();
		}
		// E.g. stored SmsIds 3 and 7 give 8.
		return intMaxSmsId + 1;
	}

	// 写入本地Sqlite
	public void createMessage() {
		// Model.save inserts a row that has no id yet and updates a row that has one.
		save();
	}
}
