package com.baidu.mobads;

/** What an ad's action was, as the click log reports it to the ad page ({@code act}). */
enum ActionType {
	VIDEO(4);

	private final int code;

	ActionType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
