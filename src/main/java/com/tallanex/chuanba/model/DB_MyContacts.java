/*
 * ActiveAndroid model in which each public field maps to the named column of table contacts, while
 * saving and queries come from Model.
 */
package com.tallanex.chuanba.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Local copy of the user's recent contacts, one row per contact and message type. MsgActivity
 * lists them and the message screens reset their unread counts.
 */
@Table(name = "contacts")
public class DB_MyContacts extends Model {
	/**
	 * xiaoxiid is an ordinary column, separate from the row id that Model keeps itself.
	 */
	@Column(name = "xiaoxiid")
	public long xiaoxiid;

	@Column(name = "MUserId")
	public String muserid;

	@Column(name = "UserId")
	public String userid;

	@Column(name = "NickName")
	public String nickname;

	@Column(name = "Sex")
	public String sex;

	@Column(name = "Icon")
	public String icon;

	@Column(name = "MsgType")
	public String msgtype;

	@Column(name = "MsgContent")
	public String msgcontent;

	@Column(name = "MkTime")
	public String mktime;

	/**
	 * The unread count and the read flag are text columns, so they are compared or parsed as
	 * strings.
	 */
	@Column(name = "NewMsgCount")
	public String newmsgcount;

	@Column(name = "IsRead")
	public String isread;

	@Column(name = "ReceiveUserId")
	public String receiveuserid;
}
