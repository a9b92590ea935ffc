/*
 * Ad formats with numeric codes; toAdType folds APP into AdType.TEXT, only IMAGE maps to
 * AdType.IMAGE, and toString gives the lowercase constant name.
 */
package com.baidu.mobads;

enum AdFormat {
	TEXT(1), IMAGE(2), APP(3);

	private int code;

	public static AdFormat[] copyValues() {
		return AdFormat.values().clone();
	}

	private AdFormat(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public AdType toAdType() {
		AdType type = AdType.TEXT;
		switch (this) {
		case TEXT:
		case APP:
			type = AdType.TEXT;
			break;
		case IMAGE:
			type = AdType.IMAGE;
			break;
		}
		return type;
	}

	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}
}
