/*
 * Background loop that simulates page-load progress, sending a LoadingHandler message every 100 ms
 * until loaded is set or 81 steps have passed.
 */
package com.baidu.mobads.remote.cache;

import android.os.Message;

import com.baidu.mobads.remote.util.Logger;

class ProgressRunnable implements Runnable{
	
	int step;
	final LoadingView view;
	
	ProgressRunnable(LoadingView view) {
		this.view = view;	
		step = 0;
	}

	@Override
	public void run() {
		while(step <= 80 && !view.loaded){
			Message msg = new Message();
			int current = step;
			step++;
			// Square root of 32 times the step: step 2 gives 8 and step 80 gives 50, which
			// LoadingHandler treats as done; the curve slows as it rises.
			int progress = (int) Math.pow(current*32, 0.5);
			msg.what = 0;
			msg.arg1 = progress;
			msg.arg2 = 0;
			Logger.log("LoadingView.auto progress:"+progress);
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				Logger.logError(e);
			}
			view.handler.sendMessage(msg);
		}
		Logger.log("LoadingView.auto progress Message ends");
	}

}
