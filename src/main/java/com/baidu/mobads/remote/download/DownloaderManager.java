package com.baidu.mobads.remote.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DownloaderManager {
	static int defaultFlag = 1;
	static Map<String, Downloader> downloaders = new HashMap();
	static Map<String, PendingIntent> pendingIntents = new HashMap();
	static Map<String, Notification> notifications = new HashMap();
	static Map<String, Integer> notificationIds = new HashMap();
	static NotificationManager notificationManager;
	static Map<String, String> pkgNames = new HashMap();
	static Map<String, String> titles = new HashMap();
	static Map<String, String> localFiles = new HashMap();

	static Map<String, Integer> downloadIds = new HashMap();
	static int notificationIdSeed = 109321;
	static Object lock = new Object();

	static Handler handler = new DownloadMessageHandler();

	protected static Context mContext;

	private static void notifyDownloaded(String title, String localFile) {
		Logger.log("notifyDownloadedInfo: title=" + title + ";localfile="
				+ localFile);
		Notification n = new Notification();
		n.icon = android.R.drawable.stat_sys_download_done;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.tickerText = title + "下载完成";
		Intent notificationIntent = buildInstallIntent(localFile);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);
		n.setLatestEventInfo(mContext, title + "下载完成", "点击安装", contentIntent);
		notificationManager.notify(notificationIdSeed++, n);
	}

	/** A new id for a download's notification. */
	static int nextNotificationId() {
		return notificationIdSeed++;
	}

	private static String findUrlByPkg(String pkg) {
		Iterator localIterator = pkgNames.keySet().iterator();
		while (localIterator.hasNext()) {
			String url = (String) localIterator.next();
			if (pkg.equals(pkgNames.get(url)))
				return url;
		}
		return "";
	}

	// A download counts as complete when the downloaded size is within one unit of the file size.
	static void handleCompletion(int downloadSize, Downloader dlr,
			String myUrl) {
		if ((downloadSize <= 0) || (dlr.fileSize <= 0)
				|| (Math.abs(downloadSize - dlr.fileSize) >= 2)) {
			return;
		}
		Logger.log("下载完成:" + dlr.filePath + dlr.fileSize + " "
				+ downloadSize);
		boolean ifPopNotif = DLPrefsHelper.getDownloadPrefs(mContext,
				pkgNames.get(myUrl)).optBoolean(
				"popNotif", false);
		String title = titles.get(myUrl);
		HashMap m = new HashMap();
		m.put("dl", "3");
		DLPrefsHelper.saveAkey(mContext, pkgNames.get(myUrl),
				m);
		Logger.log("DownloaderManager 开启监控");
		CacheUtils.sendCommand(
				mContext,  "com.baidu.mobads.patch.ExtraQuery", "initMonitor", "{activity}|||{}");	
		installApk(dlr.filePath);
		if (downloaders.containsKey(myUrl)) {
			reset(myUrl);
		}
		if (ifPopNotif)
			notifyDownloaded(title, dlr.filePath);
	}

	static void resumeFromJson(Context context, JSONObject json) {
		String url = json.optString("url", "");
		String fileName = json.optString("name", "");
		String title = json.optString("title", "");
		String pkg = json.optString("pkg", "");
		int id = json.optInt("adid", -1);
		boolean autoOpen = json.optBoolean("autoOpen", false);
		boolean popNotify = json.optBoolean("popNotif", false);
		int dlWay = json.optInt("dlWay", 0);
		int dlCnt = json.optInt("dlCnt", 0);
		boolean bdl = json.optBoolean("bdl", false);
		long contentLength = json.optLong("contentLength", -1L);
		int cancelState = json.optInt("cancelState", 0);
		int canDelete = json.optInt("canDelete", 0);

		Logger.log(new Object[] {
				"DownloaderManager.startDownload json=" + json + " dlCnt="
						+ dlCnt, "contentLength=" + contentLength });

		if ((url.equals("")) || (fileName.equals("")) || (title.equals(""))
				|| (pkg.equals("")) || (id == -1)
				|| (contentLength == -1L)) {
			return;
		}
		if ((dlWay == 1)
				&& (!AdManager.getActiveType(context).equals("wifi"))) {
			Logger.log("DownloaderTask.startDownload wifi is not on,dlWay="
							+ dlWay);
			reset(url);
			return;
		}

		StartDownloadInfo sdi = new StartDownloadInfo();
		sdi.contentLength = contentLength;
		sdi.url = url;
		sdi.fileName = fileName;
		sdi.title = title;
		sdi.pkg = pkg;
		sdi.adid = id;
		sdi.autoOpen = autoOpen;
		sdi.ifPopNotif = popNotify;
		sdi.dlWay = dlWay;
		sdi.dlCnt = dlCnt;
		sdi.ifFromUnfinished = true;
		sdi.bdl = bdl;
		sdi.cancelState = cancelState;
		sdi.canDelete = canDelete;
		startDownload(mContext, sdi);
	}

	static void installApk(String path) {
		mContext.startActivity(buildInstallIntent(path));
	}

	private static Intent buildInstallIntent(String path) {
		Uri uri = Uri.fromFile(new File(path));
		Intent localIntent = new Intent("android.intent.action.VIEW");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		localIntent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		return localIntent;
	}

	public static int getDLs() {
		return downloaders.size();
	}

	public static Downloader getDownLoader(String url) {
		return downloaders.get(url);
	}

	public static int getProgress(Context context, DLObject dlObject) {
		DownloadFileInfo dlfi = null;
		String pkg = dlObject.getPkg();
		Downloader dlr = downloaders.get(dlObject
				.getUrl());
		if (dlr == null) {
			dlfi = Downloader.getDownloadProgress(
					context, dlObject.getUrl());

			int length = dlfi.getFileSize();
			long dlFileSize = dlfi.getCompleteSize();
			Logger.log("DownloaderManager.getProgress from db:"
					+ dlObject.getPkg() + "    " + dlFileSize + " / "
					+ length);
			if (length > 0)
				return (int) (100L * dlFileSize / length);

			String myUrl = findUrlByPkg(pkg);
			dlr = downloaders.get(myUrl);
			dlObject.setUrl(myUrl);
			Logger.log("getProgress myUrl ：" + myUrl);
		}
		if (dlr != null) {
			return (int) (100L * dlr.downloadedSize / dlr.fileSize);
		}
		int istatus = DLPrefsHelper.getDownloadPrefs(context, pkg)
				.optInt("dl");
		return istatus == 3 ? 100 : -1;
	}

	public static boolean isDownloading(String url) {
		Iterator localIterator = pkgNames.values().iterator();
		while (localIterator.hasNext()) {
			String pkg = (String) localIterator.next();
			if (pkg.equals(url))
				return true;
		}
		return false;
	}

	public static void pause(String url) {
		Logger.log("DownloaderManager.pause");
		Downloader dlr = downloaders.get(url);
		dlr.pause();
	}

	public static void reset(DLObject dlObject) {
		String url = dlObject.getUrl();
		if (!downloaders.containsKey(dlObject.getUrl())) {
			url = findUrlByPkg(dlObject.getPkg());
		}
		reset(url);
	}

	public static void reset(String url) {
		Logger.log("DownloaderManager.reset");
		try {
			Downloader dlr = downloaders.get(url);
			dlr.reset();
			downloaders.remove(url);
			pendingIntents.remove(url);
			notifications.remove(url);
			notificationManager.cancel(notificationIds.get(url));
			notificationIds.remove(url);
			pkgNames.remove(url);
			downloadIds.remove(url);
			titles.remove(url);
			localFiles.remove(url);
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	public static void startDownload(Context context) {
		mContext = context.getApplicationContext();
		new ResumeDownloadThread(context).start();
	}

	public static void startDownload(Context context, StartDownloadInfo sdi) {
		new Thread(new DownloadTask(sdi, context)).start();
	}

	public static class StartDownloadInfo {
		public String url;
		public String fileName;
		public String title;
		public String pkg;
		public int adid;
		public long contentLength;
		public int dlWay;
		public int dlCnt;
		public boolean autoOpen;
		public boolean ifPopNotif;
		public boolean ifFromUnfinished = false;
		public boolean bdl = false;
		public int cancelState = 0;
		public int canDelete = 0;
	}
}
