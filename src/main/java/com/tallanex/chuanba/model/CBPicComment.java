/*
 * Holds one picture comment and the replies under it, built through setters.
 */
package com.tallanex.chuanba.model;

import java.util.List;

/**
 * A comment on a picture, with its replies.
 */
public class CBPicComment {
	/**
	 * id and cmtType are ints, while the writer's id is a string.
	 */
	private int id;
	private int cmtType;
	private String content;
	private String mktime;
	private String userId;
	private String userNickname;
	private String userIcon;
	/**
	 * replyList stays null until setReplyList is called, so readers must allow for null as well as
	 * for an empty list.
	 */
	private List<CBPicCommentReply> replyList;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCmtType() {
		return cmtType;
	}

	public void setCmtType(int cmtType) {
		this.cmtType = cmtType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMktime() {
		return mktime;
	}

	public void setMktime(String mktime) {
		this.mktime = mktime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserNickname() {
		return userNickname;
	}

	public void setUserNickname(String userNickname) {
		this.userNickname = userNickname;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public List<CBPicCommentReply> getReplyList() {
		return replyList;
	}

	public void setReplyList(List<CBPicCommentReply> replyList) {
		this.replyList = replyList;
	}
}
