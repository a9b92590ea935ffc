/*
 * Downloads a file from an ad url in two stages: a hidden WebView with JavaScript off loads the
 * url, and once it reports a download, an AsyncTask fetches it into bddownload on external storage
 * while a status-bar notification shows the percent. A static map keyed by Utils.keyForUrl tracks
 * each url across instances: no entry means it may start, false means running, true means done,
 * and every failure or cancel removes the key so the url can be retried. The progress field
 * doubles as a status code: 0 and up while running, 100 done, -1 duplicate, -2 storage
 * unavailable, -3 failure, -4 write error, -5 cancelled.
 */
package com.baidu.mobads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.baidu.mobads.util.AdLogger;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

class DownloaderTask {
	public String downloadDir;
	/**
	 * Shared by all instances and touched only through the synchronized helpers below.
	 */
	private static Map<String, Boolean> cache = new HashMap<String, Boolean>();

	private static synchronized void putCache(String k, Boolean v) {
		cache.put(k, v);
	}

	private static synchronized Boolean getCache(String k) {
		return cache.get(k);
	}

	private static synchronized void removeCache(String k) {
		cache.remove(k);
	}

	/**
	 * Source of notification ids; each non-duplicate task takes the next value, so ids start at 0,
	 * and a notifId of -1 marks an instance that never posted a notification.
	 */
	private static Integer notifIdCounter = new Integer(0);
	protected Context context;
	private Notification notification = null;
	private NotificationManager notificationManager = null;
	private PendingIntent pendingIntent = null;
	private int notifId = -1;
	private String title = "";
	private String urlKey = "";
	public String filePath = "";
	private int progress = -1;
	/**
	 * Returns the status code; writeToFile raises it while the AsyncTask runs and handleResult
	 * overwrites it with the final code.
	 */
	public int getProgress() {
		return progress;
	}

	private String mimeType = "";
	private String extension = "";
	private WebView webView = null;

	public DownloaderTask(Context context, String url, String title) {
		
		this.context = context;
		this.title = title;
		AdLogger.debug("DownloaderTask", "the Url is:" , url);
		// The key both indexes the cache and becomes the base of the saved file name.
		urlKey = Utils.keyForUrl(url);
		Boolean status = getCache(urlKey);
		// Only a url with no entry starts a download; a later task for the same url only shows a
		// toast and keeps notifId at -1.
		if (status == null) {
			AdLogger.debug(new Object[] { "DownloaderTask", " add to download list" });
			progress = 0;
			// Marked as running before anything loads, so a task built for the same url meanwhile
			// lands in the duplicate branch.
			putCache(urlKey, false);
			synchronized (notifIdCounter) {
				notifId = notifIdCounter++;					
			}
			AdLogger.debug("DownloaderTask", " add to download list,and notifId is:" , notifId);
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notification = new Notification();
			
			Intent i = new Intent();
			
			// This PendingIntent is reused for every later progress update in writeToFile.
			pendingIntent = PendingIntent.getActivity(context, 0,
					i, 0);

			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = this.title;

			notification.setLatestEventInfo(context, this.title, "正在下载: 0%",
					pendingIntent);
			notificationManager.notify(notifId, notification);
			Toast.makeText(context, "开始下载 ", Toast.LENGTH_SHORT).show();
			webView = new WebView(context);
			webView.getSettings().setJavaScriptEnabled(false);
			webView.setWebViewClient(new WebViewClient() {
				// Keeps redirects inside this WebView, so a download reached through a redirect
				// still reaches DownloadStartListener.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					AdLogger.debug(new Object[] { "DownloaderTask", "shouldOverrideUrlLoading" });
					view.loadUrl(url);
					return true;
				}

				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					AdLogger.debug(new Object[] { "DownloaderTask", "onPageStarted" });
					super.onPageStarted(view, url, favicon);
				}

				public void onPageFinished(WebView view, String url) {
					AdLogger.debug(new Object[] { "DownloaderTask", "onPageFinished" });
					super.onPageFinished(view, url);
				}

				// A page error counts as a failed download: status -3, notification removed, url
				// freed from the cache.
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					AdLogger.debug(new Object[] { "DownloaderTask", "onReceivedError" });
					progress = -3;
					notifyFailure("下载失败");
				}
			});
			webView.loadUrl(url);
			webView.setDownloadListener(new DownloadStartListener());			
			
			// give up if the page has not finished loading within a minute
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						int loadProgress = webView.getProgress();
						AdLogger.info("DownloaderTask", "web view load progress = " + loadProgress);
						// This checks the WebView's page load, not the file transfer; the
						// AsyncTask, once started, is not stopped here.
						if ( loadProgress< 100 ) {
							progress = -3;
							notifyFailure("下载失败");
							webView.stopLoading();
						}						
					} catch (Exception e) {
						AdLogger.debug("DownloaderTask", e);
					}
				}
			}, 60 * 1000L);			
			

		} else {
			// Duplicate: status -1, and the toast depends on whether the cached value says done
			// (true) or still running (false).
			progress = -1;
			AdLogger.debug(new Object[] { "DownloaderTask", " duplicate download" });
			if (status) {
				Toast.makeText(context, "此应用已经下载", Toast.LENGTH_SHORT).show();		
			} else {
				Toast.makeText(context, "此应用正在下载", Toast.LENGTH_SHORT).show();
			} 
		}
	}

	/**
	 * Common end of every failure and of cancel; removing the key lets the same url be downloaded
	 * again. notificationManager is null on a duplicate instance, hence the check.
	 */
	private void notifyFailure(String hint) {
		Toast.makeText(context, hint,
				Toast.LENGTH_SHORT).show();
		if (notificationManager != null) {
			notificationManager.cancel(notifId);
		} 
		removeCache(urlKey);
	}

	/**
	 * Sets status -5 and interrupts the AsyncTask if one was started; the notification, cache and
	 * WebView are touched only by an instance that owns a notification id, so cancelling a
	 * duplicate leaves the running download's cache entry in place.
	 */
	public void cancel() {
		progress = -5;
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		if (notifId >= 0) {
			notifyFailure("下载取消");	
			webView.stopLoading();
		}
	}

	private class DownloadStartListener implements DownloadListener {
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			AdLogger.debug("DownloaderTask", "Come into onDownloadStart", url,	userAgent, mimetype,contentLength);
			String mediaStatus =null;
			try {
				// Storage is checked here and again in downloadFile after the connection opens.
				mediaStatus = Environment.getExternalStorageState();
				if (!mediaStatus.equals(Environment.MEDIA_MOUNTED)) {
					progress = -2;
					notifyFailure("外存储卡不可读写");
				} else {
					mimeType = mimetype;
					// guess the file extension from the url
					String trunkUrl = url;
					int paramStart = trunkUrl.indexOf("?");
					if (paramStart > 0 ) {
						trunkUrl = trunkUrl.substring(0,paramStart);
						AdLogger.debug("DownloaderTask", "trunk url to:", trunkUrl);
					}
					// Worked example: for a url ending in /app.apk?x=1 the query is cut and the
					// last dot gives .apk, which has no slash and is under five characters, so it
					// is kept; for a url like a.b/get the text after the last dot is .b/get, which
					// holds a slash and is dropped, leaving the extension to the mime type.
					int nameStart = trunkUrl.lastIndexOf(".");
					// Rejects a dot at index 0 and a trailing dot, so at least one character
					// follows the dot.
					if ( nameStart > 0 && nameStart < trunkUrl.length()-1 ) {
						String guessedExt = trunkUrl.substring(nameStart, trunkUrl.length());
						AdLogger.debug("DownloaderTask", "trunk url to:", guessedExt);
						// Under 5 characters means the dot plus at most three, so .apk passes and
						// .jpeg does not.
						if ( ( ! guessedExt.contains("/") ) && ( ! guessedExt.contains("\\") )  && (guessedExt.length() < 5 ) ) {
							extension = guessedExt;
						}
					}
					// started once the extension is guessed: the download names its file with it
					downloadTask = new FileDownloader();
					downloadTask.execute(url);
				}
			} catch (Exception e) {
				// Exceptions are only logged; status and notification are left as they were.
				AdLogger.debug("DownloaderTask", e);
			}
		}
	}

	/**
	 * Returns the extension known for the mime type with a leading dot, e.g. application/pdf gives
	 * .pdf, or an empty string when the type is unknown.
	 */
	public static String getExtensionFromMimeType2(String mimeType) {
		String extension = "";
		extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		if (extension == null) {
			extension = "";
		}
		// with its dot, as the extension guessed from the url has it
		return extension.length() > 0 ? "." + extension : extension;
	}

	/**
	 * Runs downloadFile on a worker thread and handleResult on the UI thread with its status code;
	 * both read and write the outer task's extension, mimeType, filePath and progress.
	 */
	class FileDownloader extends AsyncTask<String, Void, Integer> {

		protected Integer downloadFile(String... params) {
			String url = params[0];
			HttpURLConnection connection = null;
			InputStream input = null;
			int result = -1;
			try {

				// Only when the url gave no usable extension does the server's mime type decide
				// it, which may still leave it empty.
				if (extension == null || extension.equals("")) {
					extension = getExtensionFromMimeType2(mimeType);
				}
				// filePath first holds only the name, e.g. the key plus .apk, and gets the
				// directory prefix below.
				filePath = urlKey + extension;
				AdLogger.debug(new Object[] { "DownloaderTask", "fileName=" + filePath });
				downloadDir = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/bddownload";
				File dirFile = new File(downloadDir);
				if (!dirFile.exists()) {
					// mkdir creates only the last directory level.
					dirFile.mkdir();
				}
				filePath = downloadDir + "/" + filePath;
				AdLogger.debug(new Object[] { "DownloaderTask", "fileName=" + filePath });

				File apkFile = new File(filePath);
				//检查文件是否存在
				if(apkFile.exists()){
					// A leftover file from an earlier run for the same url is removed before
					// writing anew.
					apkFile.delete();
				}

				connection = Utils.openConnection(context, url, 40000, 60000);
				connection.connect();
				input = connection.getInputStream();
				String mediaStatus = Environment.getExternalStorageState();
				// Storage may have been unmounted while connecting, so it is rechecked before
				// writing; result -2 if so.
				if (mediaStatus.equals(Environment.MEDIA_MOUNTED)) {
					// getContentLength returns -1 when the server sends no length; writeToFile
					// then computes negative percents and never updates the notification.
					long total = connection.getContentLength();
					AdLogger.debug(new Object[] { "DownloaderTask", "the response contentlength is:" + total });
					boolean written = writeToFile(filePath, input, total);
					if (!written) {
						AdLogger.debug(new Object[] { "DownloaderTask", "SD Card Error" });
						result = -4;
					} else {
						notificationManager.cancel(notifId);
						result = 100;
					}
				} else {
					AdLogger.debug(new Object[] { "DownloaderTask", "SD Card Error" });
					result = -2;
				}
				input.close();
				connection.disconnect();
			} catch (Exception e) {
				AdLogger.debug(e);
				result = -3;
			}
			return result;
		}

		protected void handleResult(Integer result) {
			// Reached only from onPostExecute below.
			super.onPostExecute(result);
			AdLogger.debug("DownloaderTask", "onPostExecute, result=", result);
			if ( result != null) {
				progress = result.intValue();
			}
			switch (result) {
			case -2:
				notifyFailure("外存储卡不可读写");
				break;
			case -3:
				notifyFailure("下载失败");
				break;
			case -4:
				notifyFailure("外存储卡读写出错");
				break;
			case 100:
				// Marking the url done makes later tasks for it show the already-downloaded toast
				// instead of downloading.
				putCache(urlKey, true);
				notificationManager.cancel(notifId);
				//show, install or go
				if ( extension.equals(".apk") || mimeType.contains("video") 
						|| mimeType.contains("image") 
						) {
					// Opened through ACTION_VIEW with the server's mime type; files that are not
					// .apk, video or image only get a toast with their path.
					Intent i = createOpenIntent(new File(filePath));
					context.startActivity(i);
				} else {
					Toast.makeText(context, "文件已存储到：" + filePath, Toast.LENGTH_LONG).show();
				}				
				break;
			default:
				break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Copies the stream in 2048-byte chunks and returns false on any open, read or write
		 * IOException. Worked example: total 10000 and a first chunk of 2048 give percent 20;
		 * since 20 > progress 0, progress becomes 1 and the notification shows 20%. progress rises
		 * by at most one per chunk, so it can trail the shown percent.
		 */
		public boolean writeToFile(String fileName, InputStream input,
				long total) {
			File mFile = new File(fileName);
			try {
				FileOutputStream fout = new FileOutputStream(mFile);
				byte[] buffer = new byte[2048];
				int count = 0;
				long downloaded = 0;
				while ((count = input.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
					downloaded = downloaded + count;
					// downloaded is a long, so downloaded * 100 does not overflow int for large
					// files.
					int percent= (int) (downloaded * 100 / total);
					if ( percent > progress ) {
						progress ++ ;
						notification.setLatestEventInfo(context, title, "正在下载: "
								+ percent + "%", pendingIntent);
						notificationManager.notify(notifId, notification);
					}
				}
				fout.flush();
				fout.close();
			} catch (FileNotFoundException e) {
				AdLogger.debug(e);
				return false;
			} catch (IOException e) {
				AdLogger.debug(e);
				return false;
			}
			return true;
		}

		/**
		 * Builds a view intent for the saved file; FLAG_ACTIVITY_NEW_TASK is needed because
		 * context may not be an Activity, and starting an activity from such a context requires
		 * it.
		 */
		public Intent createOpenIntent(File filepath) {
			Uri uri = Uri.fromFile(filepath);
			String type = mimeType;

			// 获取文件file的MIME类型
			// 调用系统程序打开文件
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// set the flag to start a new activity
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, type);
			return intent;
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleResult(result);
		}

		@Override
		// 子线程工作
		protected Integer doInBackground(String... params) {
			return downloadFile(params);
		}
	}

	/**
	 * Null until onDownloadStart begins a transfer; cancel checks it.
	 */
	private DownloaderTask.FileDownloader downloadTask = null;
}
