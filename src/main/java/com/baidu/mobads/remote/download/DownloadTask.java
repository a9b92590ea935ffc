/*
 * Handles one download request, holding DownloaderManager's shared lock for the whole run. The
 * request ends in one of four ways: its status is saved for later when a wifi-only request arrives
 * off wifi, an already finished file is handed to the handler, a download that is still fresh is
 * skipped, or a Downloader is created or reused and started. A new Downloader is registered, with
 * its notification, ids and names, in DownloaderManager's maps, all keyed by info.url. File paths
 * are confined to /mnt/sdcard/bddownload/ through canonical-path checks.
 */
package com.baidu.mobads.remote.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.CancelDLActivity;
import com.baidu.mobads.remote.InstallReceiver;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

final class DownloadTask implements Runnable {

	final DownloaderManager.StartDownloadInfo info;
	final Context appContext;

	DownloadTask(DownloaderManager.StartDownloadInfo info, Context context) {
		this.info = info;
		this.appContext = context;
	}

	@Override
	public void run() {
		// Holding the shared lock means two tasks for the same url cannot both see no Downloader
		// and register duplicate map entries.
		synchronized (DownloaderManager.lock) {
			try {
				Downloader downloader = null;
				PendingIntent pendingIntent = null;
				Notification notification = null;
				Logger.log("DownloaderManager.startDownload threadid:" + Thread.currentThread() + info.title + " 次数：" + info.dlCnt
						+ " canDelete：" + info.canDelete);
				Logger.log("DownloaderManager.dlWay:" + info.dlWay + " netType:" + AdManager.getActiveType(appContext));

				// dlWay 1 downloads only on wifi. Here the status is saved with dlCnt unchanged,
				// whereas a real start below saves dlCnt + 1.
				if (info.dlWay == 1 && !AdManager.getActiveType(appContext).equals("wifi")) {
					// 当前不是wifi,不下载,只记录下载状态
					DLPrefsHelper.saveDownloadStatus(this.appContext, info.pkg, 1, info.adid,
							info.url, info.fileName, info.title, info.contentLength, info.autoOpen, info.ifPopNotif,
							info.dlWay, info.dlCnt, info.bdl, info.cancelState, info.canDelete);
					return;
				}
				
				File dir = new File("/mnt/sdcard/bddownload/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				DownloaderManager.mContext = this.appContext.getApplicationContext();
				if (DownloaderManager.notificationManager == null)
					DownloaderManager.notificationManager = (NotificationManager) DownloaderManager.mContext
							.getSystemService(Context.NOTIFICATION_SERVICE);

				JSONObject jo = DLPrefsHelper.getDownloadPrefs(DownloaderManager.mContext, this.info.pkg);
				Logger.log("DownloaderManager jo:" + jo.toString());
				// A saved dl value of 3 makes the task check for a finished file under the saved
				// name, not info.fileName. So a finished file from a different url still
				// short-circuits the download, as the two log lines tell apart.
				if (jo.optInt("dl", 0) == 3) {
					String url = jo.optString("url", "");
					String name = jo.optString("name", "");
					String path = "/mnt/sdcard/bddownload/" + name;
					File file = new File(path);
					// isInsideDir rejects a saved name such as "../x" whose canonical path leaves
					// the download directory.
					if (file.exists() && isInsideDir(dir, file)) {
						// apk已存在,直接提示安装
						if (url.equals(info.url)) {
							Logger.log(new Object[] { "DownloaderManager", "检测到同创意已经下载完成,提示安装" });
						} else {
							Logger.log(new Object[] { "DownloaderManager", "检测到不同创意已经下载完成,提示安装" });
						}
						Message msg = Message.obtain();
						// Message 2 carries the absolute APK path to DownloaderManager.handler.
						msg.what = 2;
						msg.obj = path;
						DownloaderManager.handler.sendMessage(msg);
						return;
					}
					Logger.log("DownloaderManager dl = 3 ，文件存在="+file.exists());
				}

				downloader = DownloaderManager.downloaders.get(info.url);
				// Only a saved dl of 1 with a known downloader can stop the task here. For
				// example, a downloader started 70,000 ms ago exceeds 60000 and is reset, so the
				// task falls through. One started 30,000 ms ago returns.
				if ((downloader != null && downloader.isDownloading()) || jo.optString("pkg", "").equals(info.pkg)) {
					if (jo.optInt("dl", 0) == 1 && downloader != null) {
						long mis = System.currentTimeMillis() - downloader.startTime;
						if (mis > 60000) { // 运行超时
							Logger.log(new Object[] { "DownloaderManager", info.fileName + " reset & reload" });
							DownloaderManager.reset(info.url);
						} else {
							Logger.log(new Object[] { "DownloaderManager", info.fileName + " truly downloading..." });
							return;
						}
					}

				}

				// The downloader is looked up again after the possible reset above, so the choice
				// below uses the map's current entry.
				downloader = DownloaderManager.downloaders.get(info.url);
				if (downloader == null) {
					// The name check runs before any map entry is made, so a rejected fileName
					// leaves DownloaderManager untouched.
					if (!isInsideDir(dir, new File("/mnt/sdcard/bddownload/" + info.fileName))) {
						Logger.log("DownloaderManager.startDownload() invalid fileName:" + info.fileName);
						return;
					}
					downloader = new Downloader(info.url, info.contentLength, "/mnt/sdcard/bddownload/" + info.fileName,
							DownloaderManager.defaultFlag, DownloaderManager.mContext, DownloaderManager.handler);
					DownloaderManager.downloaders.put(info.url, downloader);
					notification = new Notification();
					notification.icon = android.R.drawable.stat_sys_download;
					notification.tickerText = info.title;
					Intent it = new Intent();
					/*
					 * cancelState为奇数时,点击状态栏才能取消下载
					 */
					int isClear = info.cancelState % 2;
					// An odd cancelState, such as 3, gives 1 and fills the cancel-activity Intent.
					// An even one, such as 2, leaves the PendingIntent wrapping an Intent with no
					// target.
					if (isClear == 1) {
						it.setClassName(appContext, CacheUtils.getActivityClassName());
						it.putExtra("remote_activity", CancelDLActivity.class.getName());
						it.putExtra("canDelete", info.canDelete);
						it.putExtra("appsec", AdManager.getAppSec(appContext));
						it.putExtra("appsid", AdManager.getAppId(appContext));
						it.putExtra("dlPkg", info.pkg);
						it.putExtra("adList", CacheUtils.adList);
						it.putExtra("from", "notif");
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					Logger.log("DownloaderManager.startDownload pkg:" + info.pkg + " 注册点击activity extra(pkg):" + info.pkg
							+ " canDelete=" + info.canDelete);
					// The request code is notificationIdSeed with FLAG_UPDATE_CURRENT. Any later
					// PendingIntent with the same request code and an equal Intent replaces these
					// extras.
					pendingIntent = PendingIntent.getActivity(DownloaderManager.mContext,
							DownloaderManager.notificationIdSeed, it, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.contentIntent = pendingIntent;
					DownloaderManager.pendingIntents.put(info.url, pendingIntent);
					DownloaderManager.notifications.put(info.url, notification);
					DownloaderManager.notificationIds.put(info.url, DownloaderManager
							.nextNotificationId());
					DownloaderManager.pkgNames.put(info.url, info.pkg);
					DownloaderManager.downloadIds.put(info.url, info.adid);
					DownloaderManager.titles.put(info.url, info.title);
					DownloaderManager.localFiles.put(info.url, info.fileName);
				}

				// prepare supplies the completed and total sizes. If total is 0 or less the task
				// aborts with a toast, but the new downloader stays registered in the maps.
				DownloadFileInfo localInfo = downloader.prepare();
				downloader.downloadedSize = localInfo.getCompleteSize();
				long dled = downloader.downloadedSize;
				int total = localInfo.getFileSize();
				if (total <= 0) {
					Logger.log("DownloaderManager.startDownload() fileSize<=0");
					DownloaderManager.handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(appContext, "创意不存在", Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				downloader.startThreads();

				DLPrefsHelper.saveDownloadStatus(appContext, info.pkg, 1, info.adid, info.url,
						info.fileName, info.title, info.contentLength, info.autoOpen, info.ifPopNotif, info.dlWay,
						info.dlCnt + 1, info.bdl, info.cancelState, info.canDelete);
				// The percentage uses long math, so large sizes cannot overflow. For example, dled
				// 2,500,000 and total 10,000,000 give 100 * 2500000 / 10000000 = 25.
				DownloaderManager.notifications.get(info.url).setLatestEventInfo(DownloaderManager.mContext, info.title,
						"正在下载   " + 100L * dled / total + "%", DownloaderManager.pendingIntents.get(info.url));
				DownloaderManager.handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(appContext, "已加入下载列表", Toast.LENGTH_LONG).show();
					}
				});
				Logger.log("DownloaderManager testIsDownloaded:" + info.url + " : " + dled + " / "
						+ downloader.fileSize);
				//可能下载完成 
				DownloaderManager.handleCompletion(downloader.downloadedSize, downloader, info.url);
				// 如果字段为true，将包放入包名map中
				if (info.autoOpen && info.pkg != null)
					InstallReceiver.getInstance(appContext).addPackMap(info.pkg);
			} catch (Exception e) {
				Logger.logError(e);
			}
		}
	}

	/**
	 * The separator is appended so that a sibling such as "/mnt/sdcard/bddownload2/a" does not
	 * match by prefix. The directory itself does not count as inside it. Any IOException while
	 * resolving a path returns false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
