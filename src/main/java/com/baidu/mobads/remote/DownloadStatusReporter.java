/*
 * Compares each current download item with the earlier snapshot of the same package and sends one
 * request per change. A first pass counts the changes so that each request can carry its position
 * as order=n_total. The second pass reports either a status change, as from and to the two
 * statuses, or, when the status is unchanged, a dlWay switch from 0 to 1, sent as to=WIFI_ONLY.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.download.DLObject;
import com.baidu.mobads.remote.util.Logger;

class DownloadStatusReporter implements Runnable {
	final CancelDLActivity activity;

	DownloadStatusReporter(CancelDLActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		int changeTotal = 0;
		String basic;
		String pkg;
		DLObject nd ;
		DLObject od ;
		String oStatus ;
		String nStatus ;
		String params;
		for (int i = 0; i < this.activity.dlItems.length(); i++) {
			try {
				nd = (DLObject) this.activity.dlItems.get(i);
				pkg = nd.getPkg();
				// A package missing from dlObjects throws, which skips that item in both passes
				// and leaves changeTotal and cnt consistent.
				od = ((DLObject) this.activity.dlObjects.get(pkg));
				oStatus = od.getStatus();
				nStatus = nd.getStatus();
				// These are the same two conditions the second pass reports, so three changed
				// items send order=1_3, 2_3 and 3_3.
				if (!oStatus.equals(nStatus)
						|| (od.getDlWay() == 0 && nd.getDlWay() == 1)) {
					changeTotal++;
				}
			} catch (Exception ex) {
				Logger.log(ex);
			}
		}
		int cnt = 0;
		for (int i = 0; i < this.activity.dlItems.length(); i++) {
			try {
				nd = (DLObject) this.activity.dlItems.get(i);
				pkg = nd.getPkg();
				od = (DLObject)this.activity.dlObjects.get(pkg);
				oStatus = od.getStatus();
				nStatus = nd.getStatus();
				// A status change takes precedence over a dlWay switch, so one item produces at
				// most one request.
				if (!oStatus.equals(nStatus)) {
					basic = "&contentLength=" + nd.getContentLength() + "&adid="
							+ nd.getAdid() + "&pkg=" + nd.getPkg()
							+ "&progress=" + nd.getProgress() + "&dlCnt="
							+ nd.getDlCnt() + "&dlWay=" + nd.getDlWay()
							+ "&from=" + oStatus + "&to=" + nStatus + "&order="
							+ (++cnt) + "_" + changeTotal + "&rcmdCnt="
							+ this.activity.rcmdCount;
					// baseParams comes first, so each basic string starts with '&'.
					params = this.activity.baseParams + basic;
					this.activity.sendRequest(params);
				} else if (oStatus.equals(nStatus)
						&& od.getDlWay() == 0
						&& nd.getDlWay() == 1) {
					basic = "&contentLength=" + nd.getContentLength() + "&adid="
							+ nd.getAdid() + "&pkg=" + nd.getPkg()
							+ "&progress=" + nd.getProgress() + "&dlCnt="
							+ nd.getDlCnt() + "&dlWay=" + nd.getDlWay()
							+ "&from=" + oStatus
							+ "&to=WIFI_ONLY" + "&order=" + (++cnt) + "_"
							+ changeTotal + "&rcmdCnt="
							+ this.activity.rcmdCount;
					params = this.activity.baseParams + basic;
					this.activity.sendRequest(params);
				}
			} catch (Exception ex) {
				Logger.log(ex);
			}
		}
	}
}
