/*
 * Plain string holder for one found user, filled through its setters and read by the list that
 * shows the row.
 */
package com.tallanex.chuanba.model;

/**
 * One user row of the search results in FaXianActivity.
 */
public class CBFaXianSearchList {
	private String userId;
	private String nickName;
	private String userIcon;
	private String sex;
	private String sign;
	/**
	 * Both counts are kept as strings; setFXCoun and setZanCoun store the values that getFXCount
	 * and getZanCount return.
	 */
	private String fxCount;
	private String zanCount;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getFXCount() {
		return fxCount;
	}

	public void setFXCoun(String fxCount) {
		this.fxCount = fxCount;
	}

	public String getZanCount() {
		return zanCount;
	}

	public void setZanCoun(String zanCount) {
		this.zanCount = zanCount;
	}
}
