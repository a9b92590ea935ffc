package com.baidu.mobads.remote;

import android.os.AsyncTask;

import com.baidu.mobads.remote.util.Logger;

/**
 * Waits in the background for the system DownloadManager to finish the download that
 * DownloaderTask enqueued, then installs the file ("ok") or shows why it failed.
 */
class DownloadAsyncTask extends AsyncTask<Void, Void, String> {

	final DownloaderTask task;
	final String url;
	final int sdkVersion;

	DownloadAsyncTask(DownloaderTask task, String url, int sdkVersion) {
		this.task = task;
		this.url = url;
		this.sdkVersion = sdkVersion;
	}

	@Override
	protected String doInBackground(Void... params) {
		Logger.debug(DownloaderTask.DTAG, "system download polling, sdk", sdkVersion, url);
		// Runs on a background thread and returns once polling ends.
		return task.pollDownloadStatus(url);
	}

	@Override
	protected void onPostExecute(String result) {
		Logger.debug(DownloaderTask.DTAG, "system download result", result);
		// Runs on the UI thread, so installing or showing the toast happens there.
		if ("ok".equals(result)) {
			task.downloadStatus = DownloaderTask.DOWNLOAD_COMPLETE;
			task.saveDownloadStatus(3);
			task.finishDownload();
		} else {
			task.downloadStatus = DownloaderTask.DOWNLOAD_ERROR;
			// A null or empty result shows the default error text. Any other result that is not
			// "ok" is shown as it is.
			task.toastFailMessage(result == null || result.equals("") ? DownloaderTask.DOWNLOAD_ERROR_DESC : result);
		}
	}
}
