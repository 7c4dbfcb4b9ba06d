/*
 * Holds one reply as set through its setters: its id, text and time, and two users.
 */
package com.tallanex.chuanba.model;

/**
 * A reply under a picture comment.
 */
public class CBPicCommentReply {
	private int replyId;
	private String content;
	private String mktime;
	private String userId;
	private String userNickname;
	/**
	 * replyUserId and replyUserNickname hold a second user, kept apart from userId and
	 * userNickname.
	 */
	private String replyUserId;
	private String replyUserNickname;

	public int getReplyId() {
		return replyId;
	}

	public void setReplyId(int replyId) {
		this.replyId = replyId;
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

	public String getReplyUserId() {
		return replyUserId;
	}

	public void setReplyUserId(String replyUserId) {
		this.replyUserId = replyUserId;
	}

	public String getReplyUserNickname() {
		return replyUserNickname;
	}

	public void setReplyUserNickname(String replyUserNickname) {
		this.replyUserNickname = replyUserNickname;
	}
}
