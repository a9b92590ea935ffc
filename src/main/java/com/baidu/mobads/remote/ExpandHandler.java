/*
 * Handler that redraws the download manager's expandable list when the adapter posts a change or
 * progress message.
 */
package com.baidu.mobads.remote;

import android.os.Handler;
import android.os.Message;

import com.baidu.mobads.remote.download.MgrExpandableListAdapter;

class ExpandHandler extends Handler {

	final CancelDLActivity activity;

	ExpandHandler(CancelDLActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// On a child change, every group is expanded and then collapsed. Group 1 is then opened
		// and remembered when arg2 is 1; otherwise the remembered group is reopened, where -1
		// means none.
		if (msg.arg1 == MgrExpandableListAdapter.MSG.CHILD_CHG_MSG.value) {
			for (int i = 0; i < CancelDLActivity.groups.length; i++) {
				activity.listView.expandGroup(i);
				activity.listView.collapseGroup(i);
			}
			if (msg.arg2 == 1) {
				activity.expandedGroup = 1;
				activity.listView.expandGroup(msg.arg2);
			} else {
				if(activity.expandedGroup != -1) {
					activity.listView.expandGroup(activity.expandedGroup);
				}
			}
		} else if (msg.arg1 == MgrExpandableListAdapter.MSG.UPDATE_PROGRESS_MSG.value) {
			// Progress ticks from ClickLog: downloads move on, finished ones change group.
			activity.adapter.tryUpdateList();
			activity.adapter.notifyDataSetChanged();
		}
	}
}
