/*
 * Holds one tag's id, name and count, plus a flag that the tag dialog toggles.
 */
package com.tallanex.chuanba.model;

/**
 * A picture tag with its count and its selection state in the tag dialog.
 */
public class CBTag {
	private int tagId;
	private String tagName;
	private int tagCount;
	/**
	 * New tags start unselected; the getter is named getSelectState.
	 */
	private boolean selectState = false;

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public int getTagCount() {
		return tagCount;
	}

	public void setTagCount(int tagCount) {
		this.tagCount = tagCount;
	}

	public boolean getSelectState() {
		return selectState;
	}

	public void setSelectState(boolean selectState) {
		this.selectState = selectState;
	}
}
