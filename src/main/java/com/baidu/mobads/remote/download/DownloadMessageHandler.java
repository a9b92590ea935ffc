/*
 * Handles two message kinds: what 1 carries a download URL and refreshes that download's
 * notification with its percentage from DownloaderManager's shared per-URL maps, then runs the
 * completion check; what 2 carries a file path passed to installApk.
 */
package com.baidu.mobads.remote.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobads.remote.util.Logger;

final class DownloadMessageHandler extends Handler {
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			String url = (String) msg.obj;
			Downloader dlr = DownloaderManager.downloaders
					.get(url);
			// A positive fileSize keeps the percentage division below from dividing by zero.
			if ((dlr != null) && (dlr.fileSize > 0)) {
				dlr.startTime = System.currentTimeMillis();
				long dlFileSize = dlr.downloadedSize;
				Notification notification = DownloaderManager.notifications
						.get(url);
				PendingIntent pi = DownloaderManager.pendingIntents
						.get(url);
				notification.setLatestEventInfo(DownloaderManager.mContext,
						DownloaderManager.titles.get(url),
						"正在下载   " + 100L * dlFileSize / dlr.fileSize
								+ "%", pi);
				Logger.log("DownloaderManager.handler 正在下载   " + dlFileSize * 100L
						/ dlr.fileSize + "%");
				DownloaderManager.notificationManager.notify(
						DownloaderManager.notificationIds.get(url), notification);

				DownloaderManager.handleCompletion(
						dlr.downloadedSize, dlr, url);
			}
		} else if (msg.what == 2) {
			String file = (String) msg.obj;
			DownloaderManager.installApk(file);
		}
	}
}
