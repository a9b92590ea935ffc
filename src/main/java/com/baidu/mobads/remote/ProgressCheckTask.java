package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.Logger;

/**
 * Gives up a download whose URL has not finished loading in DownloaderTask's web view a minute
 * after it started.
 */
class ProgressCheckTask implements Runnable {

	final DownloaderTask task;

	ProgressCheckTask(DownloaderTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		try {
			int loadProgress = task.webView.getProgress();
			Logger.debug(DownloaderTask.DTAG, "web view load progress = " + loadProgress);
			// Anything short of 100 when this runs counts as a failed load: the status becomes
			// DOWNLOAD_ERROR, the failure toast shows and loading stops.
			if (loadProgress < 100) {
				task.downloadStatus = DownloaderTask.DOWNLOAD_ERROR;
				task.toastFailMessage(DownloaderTask.DOWNLOAD_ERROR_DESC);
				task.webView.stopLoading();
			}
		} catch (Exception e) {
			Logger.debug(DownloaderTask.DTAG, e);
		}
	}
}
