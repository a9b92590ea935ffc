/*
 * Applies progress values from ProgressRunnable to a LoadingView on the thread whose looper it was
 * created on, and hides the view's parent once a value reaches 50.
 */
package com.baidu.mobads.remote.cache;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.mobads.remote.util.Logger;

class LoadingHandler extends Handler{
	
	final LoadingView view;
	
	LoadingHandler(LoadingView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			int cacheId = msg.arg2;
			int progress = msg.arg1;
			// view.progress holds the doubled value, so halving it compares like with like; a
			// value lower than the one shown is dropped.
			if(view.progress / 2 <= progress) {
				// A raw value of 50 displays as 100, so the parent is hidden and loaded is set,
				// which ends ProgressRunnable's loop.
				if (progress >=50) {
					((View) view.getParent()).setVisibility(View.GONE);
					view.loaded = true;
				}
				Logger.log("LoadingHolder progress="+view.progress);
				view.setProgress(progress*2);
				view.invalidate();
			}
			break;
		}
	}

}
