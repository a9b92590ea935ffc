package com.baidu.location;

/** How the location engine runs: locating on a timer, or once per request. */
public enum LocServiceMode {
	/**
	 * LocationEngine starts in Background. Immediat runs no timers and only answers
	 * requestImmediateLocation.
	 */
	Background, Immediat
}
