package com.baidu.mobads.remote;

/**
 * What an ad does when it is clicked, by the "act" code of the ad JSON: LP opens the landing page
 * (also for any unknown code, such as the -1 of the tool bar), DL downloads an app, and SMS, MAIL
 * and PHONE hand the URL to the system.
 */
public enum Act {
	/**
	 * Codes are distinct powers of two, but parse only matches a single code, so 3 gives LP.
	 */
	LP(1), DL(2), VIDEO(4), SMS(8), MAIL(16), PHONE(32);

	private final int value;

	Act(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** Never null: an unknown code gives LP. */
	public static Act parse(int value) {
		for (Act act : values()) {
			if (act.value == value) {
				return act;
			}
		}
		return LP;
	}
}
