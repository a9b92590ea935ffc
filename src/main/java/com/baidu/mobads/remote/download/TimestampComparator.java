package com.baidu.mobads.remote.download;

import java.util.Comparator;

/**
 * Orders first-save timestamps newest first, so the latest downloads fill an ad list first.
 */
class TimestampComparator implements Comparator<Long> {

	@Override
	public int compare(Long a, Long b) {
		return b.compareTo(a);
	}
}
