/*
 * A plain holder filled through setters; only the id and the file name have getters, so the width
 * and height cannot be read back through this type.
 */
package com.tallanex.chuanba.waterfall;

/**
 * What a FlowView shows: the picture id, its small image path and the tile size.
 */
public class FlowTag {
	private int flowId;
	private String fileName;
	private int itemWidth;
	private int itemHeight;

	public int getFlowId() {
		return flowId;
	}

	public void setFlowId(int flowId) {
		this.flowId = flowId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}
}
