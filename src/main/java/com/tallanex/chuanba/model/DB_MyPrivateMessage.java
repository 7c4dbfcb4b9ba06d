/*
 * ActiveAndroid model of table privatemessage, with each public field mapped to the named column.
 */
package com.tallanex.chuanba.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Local copy of the private messages (SixinActivity).
 */
@Table(name = "privatemessage")
public class DB_MyPrivateMessage extends Model {
	@Column(name = "MsgId")
	public int MsgId;

	@Column(name = "MsgType")
	public String MsgType;

	@Column(name = "MsgContent")
	public String MsgContent;

	@Column(name = "MkTime")
	public String MkTime;

	/**
	 * IsRead and IsSendOk are boolean columns, unlike the text flags in contacts.
	 */
	@Column(name = "IsRead")
	public boolean IsRead;

	@Column(name = "MkUserId")
	public String MkUserId;

	@Column(name = "ReceiveUserId")
	public String ReceiveUserId;

	@Column(name = "IsSendOk")
	public boolean IsSendOk;
}
