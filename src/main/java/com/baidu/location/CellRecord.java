package com.baidu.location;

/**
 * One cell the device was in: time is the entry time in ms while it is the current cell, then the
 * time spent there.
 */
class CellRecord {
	/**
	 * LocationEngine.updateCellInfo fills these fields, and it never stores a cell whose lac and
	 * cid are both 0 or below.
	 */
	int mcc;
	int mnc;
	int lac;
	int cid;
	long time;
}
