/*
 * ActiveAndroid model of table followers, in which each public field is the named column.
 */
package com.tallanex.chuanba.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Local copy of the users the current user follows.
 */
@Table(name = "followers")
public class DB_MyFollowers extends Model {
	/**
	 * muserid and userid are both stored, so rows for several muserid values can share the table.
	 */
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
}
