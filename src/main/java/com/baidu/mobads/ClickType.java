package com.baidu.mobads;

public enum ClickType {
	BROWSE("浏览网页"), PHONE("拨打电话"), DOWNLOAD("下载资源");
	
	private String label;

	private ClickType(String label) {
		this.label = label;
	}

	/**
	 * Returns the Chinese display label, not the enum constant name.
	 */
	public String getValue() {
		return label;
	}

}
