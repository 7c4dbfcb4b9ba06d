/*
 * Plain string holder for one contact row of the message list. Every field is null until its
 * setter is called.
 */
package com.tallanex.chuanba.model;

/**
 * One contact row of the message list in MsgActivity.
 */
public class CBMsgList {
	private String strUserId;
	private String strNickName;
	private String strSex;
	private String strIcon;
	/**
	 * Message type, content and time are plain strings, and no format is checked here.
	 */
	private String strMsgType;
	private String strMsgContent;
	private String strMsgTime;
	/**
	 * The unread count is a string, so callers must parse it before doing any arithmetic.
	 */
	private String strNewMsgCount;
	private String receiveUserId;

	public String getStrUserId() {
		return strUserId;
	}

	public void setStrUserId(String strUserId) {
		this.strUserId = strUserId;
	}

	public String getStrNickName() {
		return strNickName;
	}

	public void setStrNickName(String strNickName) {
		this.strNickName = strNickName;
	}

	public void setStrSex(String strSex) {
		this.strSex = strSex;
	}

	public String getStrIcon() {
		return strIcon;
	}

	public void setStrIcon(String strIcon) {
		this.strIcon = strIcon;
	}

	public String getStrMsgType() {
		return strMsgType;
	}

	public void setStrMsgType(String strMsgType) {
		this.strMsgType = strMsgType;
	}

	public String getStrMsgContent() {
		return strMsgContent;
	}

	public void setStrMsgContent(String strMsgContent) {
		this.strMsgContent = strMsgContent;
	}

	public String getStrMsgTime() {
		return strMsgTime;
	}

	public void setStrMsgTime(String strMsgTime) {
		this.strMsgTime = strMsgTime;
	}

	public String getStrNewMsgCount() {
		return strNewMsgCount;
	}

	public void setStrNewMsgCount(String strNewMsgCount) {
		this.strNewMsgCount = strNewMsgCount;
	}

	public String getReceiveUserId() {
		return receiveUserId;
	}

	public void setReceiveUserId(String receiveUserId) {
		this.receiveUserId = receiveUserId;
	}
}
