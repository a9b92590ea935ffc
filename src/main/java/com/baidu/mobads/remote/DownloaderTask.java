/*
 * Starts an ad's app download. The constructor reads the JSON params and checks the shared static
 * downloadList, keyed by md5FileName, to block duplicate downloads. It then loads the URL in a
 * hidden WebView, whose DownloadListener receives the actual download. The listener chooses a path
 * from dlTunnel and the SDK level: DownloaderManager for tunnel 3, the platform DownloadManager
 * reached through reflection, or the in-process DownloadTask, which writes to external storage and
 * updates a progress notification. Success paths mark the entry true, drop the ".tmfile" suffix
 * and open the file with ACTION_VIEW; failures go through toastFailMessage, which clears the entry
 * and records status 4 in SharedPreferences.
 */
package com.baidu.mobads.remote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.download.DownloaderManager;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DownloaderTask {
	protected Context mContext = null;
	public static final String DOWNLOAD_SERVICE = "download";
	/**
	 * Key into downloadList and base name of the saved file, without extension. It is first
	 * derived from url and replaced by the originUrl-derived name when originUrl is non-empty.
	 */
	protected String md5FileName = "";
	private Notification notification = null;
	private NotificationManager notificationManager = null;
	private PendingIntent pendingIntent = null;
	/**
	 * Stays -1 until a slot is taken from notifIdCounter. The system path overwrites it with the
	 * enqueue id cut to int, and checkDownloadStatus filters by that id. cancel() only cleans up
	 * when it is >= 0.
	 */
	int notifId = -1;
	private String title = "";
	/**
	 * Shared by every task. An absent key means no task; false means registered or running; true
	 * means finished. All access goes through the synchronized helpers below.
	 */
	public static Map<String, Boolean> downloadList = new HashMap<String, Boolean>();
	/**
	 * Next notification id to hand out, starting at 0; incremented under a lock each time a
	 * download registers.
	 */
	private static Integer notifIdCounter = new Integer(0);
	/**
	 * Defaults to the APK type and is replaced by the type the WebView reports. It picks the
	 * extension when none comes from the URL, and it is the type in getFileIntent.
	 */
	private String mimeType = "application/vnd.android.package-archive";
	protected String fileExt = "";
	/**
	 * Full path of the target. On the self-download path it ends in ".tmfile" until the completion
	 * handler renames it.
	 */
	String filePath = "";
	public static final String DTAG = "DownloaderTask";

	public static final String PKGS_PREF_DOWNLOAD = "__sdk_remote_dl";
	public static final String PKGS_PREF_ACTIVATION = "__sdk_pasys_pkgs";
	public static final String PKGS_PREF_DOWNLOAD_KEY = "pkgs";
	public static final String DOWNLOAD_START_DESC = "开始下载 ";
	public static final String DUPLICATE_DOWNLOAD_OVER_DESC = "此应用已经下载";
	public static final String DUPLICATE_DOWNLOAD_ING_DESC = "此应用正在下载";
	public static final String SDCARD_PROBLEM_DESC = "外存储卡不可读写";
	public static final String FILE_SAVE_PROBLEM_DESC = "外存储卡读写出错";
	public static final String DOWNLOAD_ING_DESC = "正在下载  ";
	public static final String DOWNLOAD_CANCEL_DESC = "下载取消";
	public static final String DOWNLOAD_ERROR_DESC = "下载失败";
	String originUrl = "";

	String pkgName = "";
	private boolean autoOpen = false;
	private boolean popNotif = false;

	private boolean canCancel = false;
	/**
	 * Taken from params minus one when positive (2 becomes 1, 0 stays 0), then handed to
	 * DownloaderManager.
	 */
	private int canDelete = 0;
	int counter = 0;

	/**
	 * Starts at -1 and becomes 0 on registration. During a self download it climbs as a progress
	 * percent, then ends as one of the result codes below. getDownloadCount exposes it.
	 */
	int downloadStatus = -1;
	/**
	 * The failure codes are negative, so they stay apart from the 0..100 progress values held in
	 * downloadStatus. DUPLICATE_DOWNLOAD equals the field's initial -1.
	 */
	public static final int SDCARD_PROBLEM = -2;
	public static final int DOWNLOAD_ERROR = -3;

	public static final int FILE_SAVE_PROBLEM = -4;
	public static final int DOWNLOAD_CANCEL = -5;
	public static final int DOWNLOAD_COMPLETE = 100;
	public static final int DUPLICATE_DOWNLOAD = -1;
	/**
	 * These mirror the values of the android.app.DownloadManager fields with the same names.
	 * checkDownloadStatus compares cursor columns against them, because that class is reached only
	 * through reflection here.
	 */
	public static final String DownloadManager_ACTION_NOTIFICATION_CLICKED = "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";
	public static final String DownloadManager_ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
	public static final String DownloadManager_EXTRA_DOWNLOAD_ID = "extra_download_id";
	public static final String DownloadManager_COLUMN_STATUS = "status";
	public static final String DownloadManager_COLUMN_REASON = "reason";
	public static final String DownloadManager_COLUMN_LOCAL_URI = "local_uri";
	public static final int DownloadManager_STATUS_SUCCESSFUL = 8;
	public static final int DownloadManager_STATUS_FAILED = 16;
	public static final int DownloadManager_ERROR_FILE_ERROR = 1001;
	public static final int DownloadManager_ERROR_UNKNOWN = 1000;
	public static final int DownloadManager_ERROR_FILE_ALREADY_EXISTS = 1009;
	public static final int DownloadManager_ERROR_UNHANDLED_HTTP_CODE = 1002;
	public static final int DownloadManager_ERROR_DEVICE_NOT_FOUND = 1007;
	public static final int DownloadManager_ERROR_CANNOT_RESUME = 1008;
	public static final int DownloadManager_ERROR_HTTP_DATA_ERROR = 1004;
	public static final int DownloadManager_ERROR_TOO_MANY_REDIRECTS = 1005;
	public static final int DownloadManager_ERROR_INSUFFICIENT_SPACE = 1006;

	private int adId = -1;
	/**
	 * 3 selects DownloaderManager, 1 forces the self downloader, and other values use the system
	 * DownloadManager on SDK 9 or later. The listener resets 3 to 0 when the reported length is
	 * unknown.
	 */
	int dlTunnel = 0;
	private boolean tooLarge = false;
	/**
	 * 1 when params say isTooLarge, else 0. With tunnel 3 off wifi, this changes the start toast.
	 */
	private int dlWay = 0;
	private boolean bdl = false;

	/**
	 * Set from the WebView callback before any check, so saveDownloadStatus records the reported
	 * length, -1 if never set.
	 */
	long contentLength = -1;

	private DownloadTask downloadTask = null;
	public String directory;
	// 系统DownloadManager的class，通过反射构造出
	Class<?> downloadManagerClass = null;
	// 系统Query的class，通过反射构造出
	Class<?> queryClass = null;

	/**
	 * Kept as Object because it is reached only through reflection; fetched lazily and reused by
	 * startSystemDownload and checkDownloadStatus.
	 */
	Object downloadManager = null;
	/**
	 * Hidden view that only turns the URL into a download callback. It is kept so cancel() can
	 * stop loading.
	 */
	WebView webView = null;

	/**
	 * The WebView calls this when the loaded page resolves to a download. It receives the real
	 * URL, MIME type and length and sends the download down one of the three paths.
	 */
	private class WebViewDownloadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Logger.debug("MyWebViewDownloadListener.threadid:" + Thread.currentThread());
			Logger.debug(DTAG, "Come into onDownloadStart", url, userAgent, mimetype, contentLength);
			DownloaderTask.this.contentLength = contentLength;
			try {
				// Without mounted storage nothing can be saved. toastFailMessage also removes the
				// downloadList entry, so a later try can start again.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					downloadStatus = SDCARD_PROBLEM;
					toastFailMessage(SDCARD_PROBLEM_DESC);
					return;
				}

				// With tunnel 3 the constructor does not register in downloadList. When the length
				// is unknown (<= 0), the task registers here and falls back to tunnel 0. For
				// example, length -1 gives entry false, a new notifId, then the system or self
				// path below. With bdl set it stops after registering.
				if (3 == dlTunnel && contentLength <= 0) {// 返回长度为0，使用myself
															// Downloader
					Logger.debug(DTAG, " add to download list");
					downloadStatus = 0;
					putDownloadList(md5FileName, false);
					synchronized (DownloaderTask.notifIdCounter) {
						notifId = DownloaderTask.notifIdCounter;
						DownloaderTask.notifIdCounter++;
					}
					Logger.debug(DTAG, " add to download list,and notifId is:", notifId);
					Toast.makeText(mContext, DownloaderTask.DOWNLOAD_START_DESC, Toast.LENGTH_SHORT).show();
					Logger.debug("change Downloader dlTunnel to 0");
					dlTunnel = 0;
                    if (bdl) {
                        return;
                    }
				}
				mimeType = mimetype;
				String pureUrl = url;
				int pos = url.indexOf("?");
				if (pos > 0) {
					pureUrl = url.substring(0, pos);
					Logger.debug(DTAG, "trunk url to:", pureUrl);
				}
				pos = pureUrl.lastIndexOf(".");
				// The dot must not be first or last. The suffix, dot included, is kept only if it
				// has no slash and is under 5 characters: ".apk" is accepted, ".html" is too long
				// and ".com/x" has a slash. A rejected suffix leaves fileExt empty, and it is
				// later taken from mimeType.
				if (pos > 0 && pos < pureUrl.length() - 1) {
					String tmp = pureUrl.substring(pos, pureUrl.length());
					Logger.debug(DTAG, "trunk url to:", tmp);
					if (!tmp.contains("/") && !tmp.contains("\\") && tmp.length() < 5) {
						fileExt = tmp;
					}
				}
				if (3 == dlTunnel) {
					Logger.debug("use ResumeBroken Downloader");
					// A loader already registered for this URL means the same download is in
					// progress, so only a toast is shown.
					if (DownloaderManager.getDownLoader(url) != null) {
						Toast.makeText(mContext, "应用正在下载~~", Toast.LENGTH_SHORT).show();
						return;
					}
					Logger.debug(DTAG + " dlTunnel为3时，" + AdManager.getActiveType(mContext) + " 下载url=" + url);
					// Off wifi the originUrl, when given, replaces the resolved URL for the
					// resumable download.
					if (!AdManager.getActiveType(mContext).equals("wifi")) {
						Logger.debug(DTAG + " dlTunnel=3时， downloadUrl=" + originUrl);
						if (!originUrl.equals("")) {
							url = originUrl;
						}
					}
					DownloaderManager.StartDownloadInfo info = new DownloaderManager.StartDownloadInfo();
					info.contentLength = contentLength;
					info.url = url;
					// md5FileName，就是使用md5加密后生成的文件名，没有后缀名。
					info.fileName = md5FileName + ".apk";
					// 广告标题，即app标题
					info.title = DownloaderTask.this.title;
					info.pkg = pkgName;
					// adid
					info.adid = adId;
					info.autoOpen = autoOpen;
					info.ifPopNotif = popNotif;
					info.dlWay = dlWay;
					info.dlCnt = 0;
					info.ifFromUnfinished = false;
					info.bdl = bdl;
					info.cancelState = canCancel ? 1 : 0;
					info.canDelete = canDelete;
					// With bdl the info is built but the download is not started.
					if (!bdl) {
						DownloaderManager.startDownload(mContext, info);
					}
				} else {
					// Records status 1 (started) in preferences; this does nothing without a
					// package name or adId.
					saveDownloadStatus(1);
					int sdkVersion = 0;
					try {
						// Build.VERSION.SDK is a string. A parse failure leaves 0, which sends the
						// download to the self downloader.
						sdkVersion = Integer.parseInt(Build.VERSION.SDK);
					} catch (Exception e) {
						Logger.debug(DTAG, e);
					}
					// 系统DownloadManager在SDK 9以下不可用
					if (sdkVersion < 9 || 1 == dlTunnel) {
						Logger.debug("use myself Downloader");
						startSelfDownload(url);
					} else {
						Logger.debug("use system Downloader");
						startSystemDownload(url, sdkVersion);
					}
				}
			} catch (Exception e) {
				Logger.debug(DTAG, e);
			}
		}
	}

	/**
	 * Parses the task settings and either starts resolving the URL or reacts to an existing
	 * download of the same file. If the first block fails, the constructor returns before anything
	 * is registered.
	 */
	public DownloaderTask(Context context, String url, String title, String packageName,
	        String params) {
		try {
			mContext = context;
			this.title = title;
			Logger.debug(DTAG, "the Url is:", url);
			md5FileName = Utils.urlToFileName(url);
			this.pkgName = packageName;
		} catch (Exception exception) {
			Logger.debug(DTAG, exception);
			return;
		}
		// adid, originUrl and dlTunnel use getters that throw when missing. A missing key ends
		// parsing there, leaving later fields at their defaults, but the constructor still goes
		// on.
		try {
			JSONObject obj = new JSONObject(params);
			adId = obj.getInt("adid");
			originUrl = obj.getString("originUrl");
			Logger.debug(DTAG + " originUrl:" + originUrl);
			// A non-empty originUrl becomes the key, so tasks with different url values but the
			// same originUrl share one entry and one file name.
			if (originUrl != null && !originUrl.equals("")) {
				md5FileName = Utils.urlToFileName(originUrl);
			}
			dlTunnel = obj.getInt("dlTunnel");
			autoOpen = obj.optBoolean("autoOpen", false);

			if (autoOpen && pkgName != null) {
				InstallReceiver.getInstance(context).addPackMap(pkgName);
			}
			popNotif = obj.optBoolean("popNotif", false);

			tooLarge = obj.optBoolean("isTooLarge", false);
			Logger.debug(DTAG + ".DownloaderTask isTooLarge:" + tooLarge);
			if (tooLarge) {
				dlWay = 1;
			} else {
				dlWay = 0;
			}
			bdl = obj.optBoolean("bdl", false);
			canCancel = obj.optBoolean("canCancel", false);

			// For example, 2 becomes 1 and 0 stays 0.
			canDelete = obj.optInt("canDelete", 0);
			if (canDelete > 0) {
				canDelete--;
			}
		} catch (Exception exception) {
			Logger.debug(DTAG, exception);
		}

		try {
			// Outside tunnel 3 the downloadList entry decides: absent means a new download;
			// otherwise it is a duplicate.
			if (3 != dlTunnel) {
				Boolean status = getDownloadStatus(md5FileName);
				if (status == null) {
					Logger.debug(DTAG + " getDownloadStatus\t=null");
					Logger.debug(DTAG, " add to download list");
					downloadStatus = 0;
					putDownloadList(md5FileName, false);
					// The counter read and increment happen under one lock, so two tasks never
					// take the same id here.
					synchronized (DownloaderTask.notifIdCounter) {
						notifId = DownloaderTask.notifIdCounter;
						DownloaderTask.notifIdCounter++;
					}
					Logger.debug(DTAG, " add to download list,and notifId is:", notifId);
					Toast.makeText(mContext, DownloaderTask.DOWNLOAD_START_DESC, Toast.LENGTH_SHORT).show();
					webView = new WebView(mContext);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebViewClient(new DownloadWebViewClient(this));
					webView.setDownloadListener(new WebViewDownloadListener());

					loadUrl(webView, url);
					// ProgressCheckTask is posted to run once, 60 seconds after loading starts.
					new Handler().postDelayed(new ProgressCheckTask(this), 60 * 1000);

				} else {
					/*
					 * 说明此时已经运行了,有两种情况
					 * 1、所在apk已经下载完成，且已安装,此时提示用户已下载完成且已安装,如果未安装，则启动安装启动安装
					 * 2、还在下载过程中,应提示用户正在下载
					 */
					Logger.debug(DTAG + " getDownloadStatus\t=" + status);
					downloadStatus = DUPLICATE_DOWNLOAD;
					Logger.debug(DTAG, " duplicate download");
					// true means finished. If the APK is gone or the package is installed, only
					// the "already downloaded" toast is shown; otherwise the saved file is
					// reopened with the installer intent.
					if (status) {
						String fileNamePath = Environment.getExternalStorageDirectory().getAbsolutePath()
						        + "/bddownload/" + md5FileName + ".apk";
						File tmpFile = new File(fileNamePath);
						if (!tmpFile.exists() || isPackageInstalled(pkgName)) {
							Toast.makeText(mContext, DownloaderTask.DUPLICATE_DOWNLOAD_OVER_DESC, Toast.LENGTH_SHORT)
							        .show();
							return;
						}
						Intent intent = getFileIntent(tmpFile);
						mContext.startActivity(intent);
					} else {
						Toast.makeText(mContext, DownloaderTask.DUPLICATE_DOWNLOAD_ING_DESC, Toast.LENGTH_SHORT)
						        .show();
					}
				}
			} else {
				// Tunnel 3 only reads the entry here and does not register; registration happens
				// in the listener when the length is unknown.
				final Boolean status = getDownloadStatus(md5FileName);

				if (status == null) {
					// DownloaderManager is asked by package name, unlike the URL check in the
					// listener.
					if (DownloaderManager.isDownloading(pkgName)) {
						Toast.makeText(mContext, "应用正在下载~~", Toast.LENGTH_SHORT).show();
						return;
					}
					if (!bdl) {
						if (1 == dlWay && !AdManager.getActiveType(context).equals("wifi")) {
							Toast.makeText(mContext, "为了节省您的流量，应用将会在wifi环境下开始下载！", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(mContext, DOWNLOAD_START_DESC + "~~", Toast.LENGTH_SHORT).show();
						}
					}
					webView = new WebView(mContext);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebViewClient(new DownloadWebViewClient(this));
					webView.setDownloadListener(new WebViewDownloadListener());
					loadUrl(webView, url);
					Logger.debug(DTAG + " loadUrl", url);
					new Handler().postDelayed(new ProgressCheckTask(this), 60 * 1000);
				} else {
					// Any existing entry, even a finished one, gets the "downloading" toast on
					// this path.
					Toast.makeText(mContext, "应用正在下载", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			Logger.debug(DTAG, e);
		}
	}

	/**
	 * Does nothing for a null view; load errors are only logged.
	 */
	private void loadUrl(final WebView webview, final String url) {
		if (webview != null) {
			try {
				webview.loadUrl(url);
			} catch (Exception e) {
				Logger.debug(DTAG, "DownloaderTask:error in loadUrl");
			}
		}
	}

	/**
	 * Enqueues the download with the platform DownloadManager through reflection. The target is
	 * directory/md5FileName + fileExt, and an existing file there is deleted first. Any reflection
	 * or enqueue failure falls back to startSelfDownload.
	 */
	private void startSystemDownload(String url, int sdkVersion) {
		if (fileExt == null || fileExt.equals("")) {
			fileExt = changeMimeToExt(mimeType);
		}
		directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bddownload";
		File file = new File(directory);
		if (!file.exists()) {
			file.mkdir();
		}

		try {
			if (downloadManagerClass == null) {
				downloadManagerClass = Class.forName("android.app.DownloadManager");
			}
			Class<?> requestClass = Class.forName("android.app.DownloadManager$Request");
			if (downloadManager == null) {
				// 获取系统下载的service
				downloadManager = mContext.getSystemService(DOWNLOAD_SERVICE);
			}
			String fileName = this.title;
			filePath = directory + "/" + md5FileName + fileExt;

			Logger.debug(DTAG, "fileName=" + filePath);
			File filePathTemp = new File(filePath);
			if (filePathTemp.exists()) {
				filePathTemp.delete();
			}

			Uri uri1 = Uri.parse(url);
			Uri uri2 = Uri.parse("file://" + filePath);
			// 通过反射创建request
			Object downloadRequest = requestClass.getConstructor(Uri.class).newInstance(uri1);

			Method setTitle = requestClass.getDeclaredMethod("setTitle", CharSequence.class);
			// 调用反射构造出的request的setTitle方法
			setTitle.invoke(downloadRequest, fileName);
			// setNotificationVisibility exists only from API 11. Value 1 is the platform's
			// visible-and-notify-on-completion setting.
			if (sdkVersion >= 11) {
				Method visible = requestClass.getDeclaredMethod("setNotificationVisibility", int.class);
				visible.invoke(downloadRequest, 1);
			}
			// 将request的destinationuri，设置为先前生成的uri2
			Method setDestinationUri = requestClass.getDeclaredMethod("setDestinationUri", Uri.class);
			setDestinationUri.invoke(downloadRequest, uri2);
			Logger.debug(DTAG, "invoke setDestinationUri ok");
			// 将request的mimeType设置为apk类型
			Method setMimeType = requestClass.getDeclaredMethod("setMimeType", String.class);
			// The request type is always the APK type, whatever mimeType holds.
			setMimeType.invoke(downloadRequest, "application/vnd.android.package-archive");

			Method enqueue = downloadManagerClass.getMethod("enqueue", requestClass);
			// enqueue returns a long id. It is kept as notifId so checkDownloadStatus can filter
			// the query by it.
			notifId = ((Long) enqueue.invoke(downloadManager, downloadRequest)).intValue();
			Logger.debug(DTAG, "invoke enqueue ok");

			DownloadAsyncTask task = new DownloadAsyncTask(this, url, sdkVersion);
			task.execute();
		} catch (Exception e) {
			Logger.debug(DTAG, "God! no class? e=", e);
			startSelfDownload(url);
		}
	}

	/**
	 * All three helpers lock on the class object, so readers and writers of the shared map never
	 * interleave.
	 */
	static void putDownloadList(String key, Boolean val) {
		synchronized (DownloaderTask.class) {
			downloadList.put(key, val);
		}
	}

	private static Boolean getDownloadStatus(String key) {
		Boolean status = null;
		synchronized (DownloaderTask.class) {
			status = downloadList.get(key);
		}
		return status;
	}

	private static void removeDownloadList(String key) {
		synchronized (DownloaderTask.class) {
			downloadList.remove(key);
		}

	}

	/**
	 * Queries the system download row for notifId. It returns "ok" on success, a user message on
	 * failure or on any exception, and "" while the download is pending, running or paused, or
	 * when no row exists. pollDownloadStatus depends on "" meaning "not finished yet".
	 */
	private String checkDownloadStatus() {
		String backValue = "";
		Logger.debug(DTAG, "come into check status");
		Cursor c = null;
		try {
			if (downloadManagerClass == null) {
				downloadManagerClass = Class.forName("android.app.DownloadManager");
			}
			if (queryClass == null) {
				queryClass = Class.forName("android.app.DownloadManager$Query");
			}
			// 获取query
			Object query = queryClass.getConstructor().newInstance();
			// 获取query的setFilterById 方法
			Method setFilterById = queryClass.getDeclaredMethod("setFilterById", long[].class);
			// 查询id为notifid的query，调用reflect获得的setfilterbyid方法
			setFilterById.invoke(query, new long[] { notifId });
			// 获得系统downloadmanager

			if (downloadManager == null) {
				downloadManager = mContext.getSystemService(DOWNLOAD_SERVICE);
			}
			// 调用reflect获取的downloadmanager的query
			Method query2 = downloadManagerClass.getDeclaredMethod("query", queryClass);
			// 执行查询，返回cursor
			c = (Cursor) query2.invoke(downloadManager, query);

			// status unknown failed success waitingforconnection running
			// pending paused
			if (c.moveToNext()) {
				int status = c.getInt(c.getColumnIndex(DownloadManager_COLUMN_STATUS));

				if (DownloadManager_STATUS_SUCCESSFUL == status) {// 下载成功
					Logger.debug(DTAG, "success!");
					backValue = "ok";
				} else if (DownloadManager_STATUS_FAILED == status) { // 下载失败
					Logger.debug(DTAG, "failed");
					int reason = c.getInt(c.getColumnIndex(DownloadManager_COLUMN_REASON));
					// A name clash gets the generic failure message; other reasons are mapped to
					// more specific text in the switch.
					if (DownloadManager_ERROR_FILE_ALREADY_EXISTS == reason) {// filename冲突
						Logger.debug(DTAG, "filename duplicate");
						backValue = "下载失败";
					} else {
						Logger.debug(DTAG, "下载失败，原因代号：" + reason);
						switch (reason) {
						case DownloadManager_ERROR_UNKNOWN:
							backValue = "下载失败";
							break;
						case DownloadManager_ERROR_TOO_MANY_REDIRECTS:
							backValue = "下载失败";
							break;
						case DownloadManager_ERROR_HTTP_DATA_ERROR:
							backValue = "下载失败，网络异常";
							break;
						case DownloadManager_ERROR_UNHANDLED_HTTP_CODE:
							backValue = "下载失败";
							break;
						case DownloadManager_ERROR_CANNOT_RESUME:
							backValue = "下载失败,1008";
							break;
						case DownloadManager_ERROR_FILE_ERROR:
							backValue = "下载文件有误";
							break;
						case DownloadManager_ERROR_DEVICE_NOT_FOUND:
							backValue = "下载失败，存储卡状态异常";
							break;
						case DownloadManager_ERROR_INSUFFICIENT_SPACE:
							backValue = "下载失败，存储卡空间不足";
							break;
						default:
							backValue = "下载失败";
							break;
						}
					}
				} else { // paused or something else
					backValue = "";
					Logger.debug(DTAG, "checkStatus:paused or something");
				}

			} else {
				backValue = "";
			}
			c.close();
		} catch (Exception e) {
			Logger.debug(DTAG, e);
			if (c != null) {
				c.close();
			}
			backValue = "下载失败";
		}
		Logger.debug(DTAG, "check status over");
		return backValue;
	}

	/**
	 * 轮询系统下载状态，直到得到结果
	 */
	final String pollDownloadStatus(String url) {
		try {
			while (true) {
				String backValue = checkDownloadStatus();
				Logger.debug(DTAG, "checkStatus backValue:[", backValue, "]");
				if (backValue != null && !backValue.equals("")) {
					return backValue;
				}
				Logger.debug(DTAG, "download is still running");
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Logger.debug(DTAG, e);
				}
			}
		} catch (Exception e) {
			Logger.debug(DTAG, e);
			return "";
		}
	}

	/**
	 * Marks the entry finished, strips a trailing ".tmfile" (for example "…/abc.apk.tmfile"
	 * becomes "…/abc.apk", then the file is renamed), and opens the file. A failed rename is only
	 * logged and the stripped path is still used.
	 */
	final void finishDownload() {
		putDownloadList(md5FileName, true);
		if (filePath.endsWith(".tmfile")) {
			File tmFile = new File(filePath);
			filePath = filePath.substring(0, filePath.length() - ".tmfile".length());
			File target = new File(filePath);
			if (tmFile != null && tmFile.exists()) {
				if (tmFile.renameTo(target)) {
					Logger.debug(DTAG, "rename success");
				} else {
					Logger.debug(DTAG, "rename failed");
				}
			} else {
				Logger.debug(DTAG, "tmFile not exists");
			}
		}
		Logger.debug(DTAG, "startToInstall fileFullname is:", filePath, ";mimeType is:", mimeType);
		// Only APKs, videos and images are opened with an intent; any other file just gets a toast
		// with its saved path.
		if (!fileExt.equals(".apk") && !mimeType.equals("application/vnd.android.package-archive")
		        && !mimeType.contains("video") && !mimeType.contains("image")) {
			Toast.makeText(mContext, "文件已存储到：" + filePath, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = getFileIntent(new File(filePath));
		mContext.startActivity(intent);
	}

	/**
	 * Sets up the progress notification at 0% with an empty intent, then runs DownloadTask.
	 * writeToFile later reuses notification, pendingIntent and notificationManager, so they must
	 * be assigned before execute.
	 */
	private void startSelfDownload(String url) {
		try {
			notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification();
			Intent intent = new Intent();
			pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = title;
			notification.setLatestEventInfo(mContext, title, DOWNLOAD_ING_DESC + "0%", pendingIntent);
			notificationManager.notify(notifId, notification);
			downloadTask = new DownloadTask();
			downloadTask.execute(url);
		} catch (Exception e) {
			Logger.debug(DTAG, e);
		}

	}

	/**
	 * Common failure path: toast, remove the notification, record status 4 and drop the
	 * downloadList entry so the same file can be downloaded again.
	 */
	protected void toastFailMessage(String desc) {
		Toast.makeText(mContext, desc, Toast.LENGTH_SHORT).show();
		if (notificationManager != null) {
			notificationManager.cancel(notifId);
		}
		saveDownloadStatus(4);
		removeDownloadList(md5FileName);
	}

	class DownloadTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... urls) {
			return downloadFile(urls[0]);
		}

		/**
		 * Downloads into directory/md5FileName + fileExt + ".tmfile", replacing any leftover file.
		 * 40000 is passed to Utils.openConnection along with the URL. It returns
		 * DOWNLOAD_COMPLETE, FILE_SAVE_PROBLEM or SDCARD_PROBLEM, and DOWNLOAD_ERROR on any
		 * exception.
		 */
		protected Integer downloadFile(String url) {
			int backValue = DOWNLOAD_ERROR;// 默认，下载失败
			try {
				if (fileExt == null || fileExt.equals("")) {
					fileExt = changeMimeToExt(mimeType);
				}
				filePath = md5FileName + fileExt;
				Logger.debug(DTAG, "fileName=" + filePath);
				directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bddownload";
				File file = new File(directory);
				if (!file.exists()) {
					file.mkdir();
				}
				filePath = directory + "/" + filePath + ".tmfile";
				Logger.debug(DTAG, "fileName=" + filePath);
				File filePathTemp = new File(filePath);
				if (filePathTemp.exists()) {
					filePathTemp.delete();
				}

				HttpURLConnection conn = Utils.openConnection(mContext, url, 40000, 0);
				conn.connect();

				InputStream is = conn.getInputStream();
				// Storage is checked again after connecting, since it may have been unmounted
				// after the listener's check.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					long total = conn.getContentLength();
					Logger.debug(DTAG, "the response contentlength is:" + total);
					// open file output stream and write array of bytes to file
					boolean writeSuccess = writeToFile(filePath, is, total);
					if (!writeSuccess) {
						Logger.debug(DTAG, "SD Card Error");
						backValue = FILE_SAVE_PROBLEM;
					} else { // 写入完成
						notificationManager.cancel(notifId);
						backValue = DOWNLOAD_COMPLETE;
					}
				} else { // sd card unavailable
					Logger.debug(DTAG, "SD Card Error");
					backValue = SDCARD_PROBLEM;
				}
				is.close();
				conn.disconnect();
			} catch (Exception e) {
				Logger.debug(DTAG, e);
				backValue = DOWNLOAD_ERROR;
			}
			return backValue;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Logger.debug(DTAG, "onPostExecute, result=", result);
			if (null != result)
				downloadStatus = result;
			switch (result) {
			case DOWNLOAD_COMPLETE:
				try {
					putDownloadList(md5FileName, true);
					// Status 3 marks completion in preferences, and the entry becomes true before
					// the rename and open steps.
					saveDownloadStatus(3);
					notificationManager.cancel(notifId);
					if (filePath.endsWith(".tmfile")) {
						File tmFile = new File(filePath);
						filePath = filePath.substring(0, filePath.length() - ".tmfile".length());
						File f = new File(filePath);
						if (tmFile != null && tmFile.exists()) {
							boolean rename = tmFile.renameTo(f);
							if (rename) {
								Logger.debug(DTAG, "rename success");
							} else {
								Logger.debug(DTAG, "rename failed");
							}
						} else {
							Logger.debug(DTAG, "tmFile not exists");
						}
					}
					File fileFullname = null;
					Intent intent = null;
					Logger.debug(DTAG, "fileFullname is:", filePath, ";mimeType is:", mimeType);
					if (fileExt.equals(".apk") || mimeType.equals("application/vnd.android.package-archive")
					        || mimeType.contains("video") || mimeType.contains("image")) {
						fileFullname = new File(filePath);
						intent = getFileIntent(fileFullname);
					} else {
						Toast.makeText(mContext, "文件已存储到：" + filePath, Toast.LENGTH_LONG).show();
						return;
					}
					mContext.startActivity(intent);
				} catch (Exception e) {
					Logger.error(DTAG, e);
				}
				break;
			case DOWNLOAD_ERROR:
				toastFailMessage(DOWNLOAD_ERROR_DESC);
				break;
			case SDCARD_PROBLEM:
				toastFailMessage(SDCARD_PROBLEM_DESC);
				break;
			case FILE_SAVE_PROBLEM:
				toastFailMessage(FILE_SAVE_PROBLEM_DESC);
				break;
			default:
				break;
			}
		}

		/**
		 * Copies the stream in 2 KB chunks. It returns false only on file or I/O errors; read
		 * errors from the stream also count as I/O errors.
		 */
		public boolean writeToFile(String fileName, InputStream is, long total) {
			File fileHandle = new File(fileName);
			try {
				FileOutputStream fos = new FileOutputStream(fileHandle);
				byte[] buf = new byte[1024 * 2];
				int totalRead = 0;
				for (;;) {
					int readed = is.read(buf);
					if (readed == -1) {
						break;
					}
					fos.write(buf, 0, readed);
					totalRead += readed;
					// The long multiply keeps totalRead * 100 from overflowing int. For example,
					// with total 10000 the first 2048 bytes give 20.
					int now = (int) (totalRead * 100L / total);
					// downloadStatus moves up by only one per chunk, so after the first 2 KB of
					// 10000 it is 1 while the notification already shows 20%.
					if (now > downloadStatus) {
						downloadStatus++;
						notification.setLatestEventInfo(mContext, title, DOWNLOAD_ING_DESC + now + "%",
						        pendingIntent);
						notificationManager.notify(notifId, notification);
					}
				}
				fos.flush();
				fos.close();
				return true;
			} catch (FileNotFoundException e) {
				Logger.debug(DTAG, e);
				return false;
			} catch (IOException e) {
				Logger.debug(DTAG, e);
				return false;
			}
		}
	}

	/**
	 * Returns "" when MimeTypeMap knows no extension; otherwise the extension with a leading dot,
	 * so "png" becomes ".png".
	 */
	public static String changeMimeToExt(String mimeType) {
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		if (ext == null) {
			return "";
		}
		return "." + ext;
	}

	/**
	 * Uses the same directory and ".apk" naming as the constructor's duplicate check.
	 */
	public static String getFileFullNameByUrl(String url) {
		String md5 = Utils.urlToFileName(url);
		String fullFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bddownload/" + md5
		        + ".apk";
		return fullFileName;
	}

	/**
	 * Empty or null names and NameNotFoundException all give false.
	 */
	boolean isPackageInstalled(String packageName) {
		if (packageName != null && !packageName.equals("")) {
			try {
				ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(packageName, 0);
				if (info == null) {
					return false;
				}
				return packageName.equals(info.packageName);
			} catch (NameNotFoundException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Interrupts a running self download. Cleanup and stopping the WebView happen only when a
	 * notifId was assigned, which means the task registered or enqueued.
	 */
	public void cancel() {
		downloadStatus = DOWNLOAD_CANCEL;
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		if (notifId >= 0) {
			toastFailMessage(DOWNLOAD_CANCEL_DESC);
			if (webView != null) {
				webView.stopLoading();
			}
		}
	}

	/**
	 * Returns the progress percent during a self download, or a status code otherwise.
	 */
	public int getDownloadCount() {
		return downloadStatus;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an Activity. The type is the current
	 * mimeType, not the file's extension.
	 */
	public Intent getFileIntent(File fileFullname) {
		Uri uri = Uri.fromFile(fileFullname);
		String type = mimeType;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, type);
		return intent;
	}
	
	/**
	 * 保存该应用的下载状态。
	 * @param status
	 */
	public void saveDownloadStatus(int status) {
		if (pkgName == null || "".equals(pkgName) || adId == -1) {
			return;
		}
		try {
			SharedPreferences installedPrefernce = mContext.getSharedPreferences(PKGS_PREF_DOWNLOAD, Context.MODE_PRIVATE);// __sdk_remote_dl
			JSONObject savedPackageObj = new JSONObject(installedPrefernce.getString(PKGS_PREF_DOWNLOAD_KEY, "{}")); // pkgs
			JSONObject obj;
			// 如果本地配置文件中已经存在该configojb，则更新该configobj
			if (savedPackageObj.has(pkgName)) {
				obj = savedPackageObj.getJSONObject(pkgName);
				obj.put("dl", status);
				obj.put("is", 0);

				obj.put("adid", adId);
				obj.put("dlTunnel", dlTunnel);
				obj.put("name", md5FileName + ".apk");
				obj.put("title", title);
				obj.put("contentLength", contentLength);
			} else {
				obj = new JSONObject();
				obj.put("dl", status);
				obj.put("is", 0);
				obj.put("adid", adId);
				savedPackageObj.put(pkgName, obj);

				obj.put("dlTunnel", dlTunnel);
				obj.put("name", md5FileName + ".apk");
				obj.put("title", title);
				obj.put("contentLength", contentLength);
			}

			Editor downloadEditor = installedPrefernce.edit();
			downloadEditor.putString(PKGS_PREF_DOWNLOAD_KEY, savedPackageObj.toString());
			// commit writes to storage synchronously on the calling thread.
			downloadEditor.commit();
		} catch (Exception exception) {
			Logger.debug(DTAG, exception);
		}

	}

}
