/*
 * Downloads a file for an app offer through a WebView, shows its progress in a notification and,
 * when it finishes, installs, opens or reports the stored file. The constructor records the
 * download in a static map keyed by the URL's key, posts the notification and loads the URL in a
 * WebView. DownloadStartListener receives the real download, records its MIME type and extension,
 * and starts DownloadTask. DownloadTask streams the data into a ".tmfile" under the cache
 * directory, then renames the file and hands it on. Load errors, the timeout, cancellation and
 * failed task results all end in showErrorAndStop.
 */
package com.baidu.mobads.appoffers;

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
import android.os.StatFs;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.baidu.mobads.appoffers.util.HttpHelper;
import com.baidu.mobads.appoffers.util.OffersLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Web文件下载器，使用线程
 */
class AppDownloader
{
	protected Context context;
	
	private Notification notification = null; 
	private NotificationManager notificationManager = null;
	private PendingIntent pendingIntent = null;
	
	/**
	 * Status per file key, shared by all instances: absent means not requested, false means in
	 * progress, true means finished; only the synchronized static accessors below touch it.
	 */
	private static Map<String,Boolean> downloadStatus = new HashMap<String,Boolean>();
	
	/**
	 * Stays -1 unless the constructor took the new-download path, which cancelDownload relies on
	 * to know a WebView and notification exist.
	 */
	private int notifId = -1;
	private String appName = "";
	private String pkgName;
	private int points;
	private String fileKey = "";
	private String url;
	private String fileName = "";
	/**
	 * 0 to 99 while downloading and 100 on success; negative values are codes: -1 duplicate
	 * request, -2 storage not mounted, -3 page or network failure, -4 write failure, -5 cancelled.
	 */
	private int progress = -1;
	private String mimeType="";
	/**
	 * Leading-dot suffix taken from the URL by DownloadStartListener; when the URL offers none it
	 * stays empty and downloadFile derives it from mimeType.
	 */
	private String extension="";
	
	private WebView webView = null;
	private DownloadTask downloadTask = null;
	
	/**
	 * Source of notification ids; each new download takes the current value and advances it, so
	 * downloads get separate notifications.
	 */
	private static Integer notifIdCounter = new Integer(0);
	/**
	 * Empty until an external storage root is known; getCacheDir and downloadFile treat a value
	 * without "/" as not yet resolved.
	 */
	private static String cacheDir = "";
	
	public static String getCacheDir(){
		if(!cacheDir.contains("/")){
			//尝试取得sdcard路径
			File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
			if (sdDir != null) {
				cacheDir = sdDir.getAbsolutePath() + "/bdwallcache2";
			}
		}
		return cacheDir;
	}
	
	public int getProgress()
	{
		return this.progress;
	}
	
	public AppDownloader(Context context, String url, String appName, String pkgName, int points)
	{
		//尝试取得sdcard路径
		File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
		if (sdDir != null) {
			cacheDir = sdDir.getAbsolutePath() + "/bdwallcache2";
		}
		
		this.context = context;
		this.appName = appName;
		this.pkgName = pkgName;
		this.points = points;
		this.url = url;
		OffersLog.debug("DownloaderTask","the Url is:",this.url);
		fileKey = HttpHelper.urlToKey(this.url);
		
		// Only an unknown key starts a download; a key already present means the same URL is in
		// progress (false) or done (true), and this instance stays idle with progress -1.
		Boolean status = getStatus(fileKey);
		if(status==null)
		{
			OffersLog.debug("DownloaderTask"," add to download list");
			this.progress = 0;
			putStatus(fileKey,false);
			
			synchronized(notifIdCounter)
			{
				notifId = notifIdCounter;
				notifIdCounter++;
			}
			OffersLog.debug("DownloaderTask"," add to download list,and notifId is:",notifId);
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification();
			
			Intent intent = new Intent();
			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = this.appName;
			notification.setLatestEventInfo(context, this.appName, "正在下载: 0%", pendingIntent);
			notificationManager.notify(notifId, notification);
			
			Toast.makeText(context, "开始下载 ", Toast.LENGTH_SHORT).show();
			
			// The WebView follows pages and redirects until the server answers with a download,
			// which arrives through DownloadStartListener rather than as a page load.
			webView = new WebView(context);
			WebSettings ws = webView.getSettings();
			ws.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					OffersLog.debug("DownloaderTask","shouldOverrideUrlLoading");
					// Keeps every navigation inside this WebView so redirect chains still reach
					// the download listener.
					view.loadUrl(url);
					return true;
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					OffersLog.debug("DownloaderTask","onPageStarted");
					super.onPageStarted(view, url, favicon);
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					OffersLog.debug("DownloaderTask","onPageFinished");
					super.onPageFinished(view, url);
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					OffersLog.debug("DownloaderTask","onReceivedError");
					
					progress = -3;
					showErrorAndStop("下载失败，请检查网络与sd卡配置");
				}
			});
			webView.loadUrl(url);			
			webView.setDownloadListener(new DownloadStartListener());
			
			// 启动60秒检查，如果页面没有完成加载，则取消下载
			final Handler handler = new Handler();
            // After 60000 ms, a load progress below 100 counts as a failure: the notification and
            // status entry are removed and loading stops.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	try{
                		int loadProgress = webView.getProgress();
                		OffersLog.debug("DownloaderTask", "web view load progress = " + loadProgress);
                		if(loadProgress<100){
                			progress = -3;
							showErrorAndStop("下载失败，请检查网络与sd卡配置");
                			webView.stopLoading();
                		}
                	}catch(Exception e){
						OffersLog.debug("DownloaderTask",e);
					}
                }
            },60*1000);
            
		}
		else
		{
			progress = -1;
			OffersLog.debug("DownloaderTask"," duplicate download");
			if(status)
				Toast.makeText(context, "此应用已经下载", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(context, "此应用正在下载", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shared failure and cancel path: removes this download's notification, deletes the status
	 * entry so a later request for the same URL starts fresh, and destroys the WebView.
	 */
	private void showErrorAndStop(String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		if(notificationManager!=null){
			notificationManager.cancel(notifId);
		}
		removeStatus(fileKey);
		if(webView!=null){
			webView.destroy();
		}
	}
	
	/**
	 * Sets -5 and cancels a running DownloadTask, whose writeStream then sees isCancelled and
	 * stops; if this instance started a download, it also stops the WebView and clears its state.
	 */
	public void cancelDownload() {
		this.progress = -5;
		
		if(downloadTask!=null){
			downloadTask.cancel(true);
		}
		
		if(notifId>=0){
			webView.stopLoading();
			showErrorAndStop("下载取消");
		}
	}
	
	private static synchronized void putStatus(String key, Boolean s)
	{
		downloadStatus.put(key, s);
	}
	
	private static synchronized Boolean getStatus(String key)
	{
		return downloadStatus.get(key);
	}
	
	private static synchronized void removeStatus(String key)
	{
		downloadStatus.remove(key);
	}
	
	/**
	 * Frees cache space before a new download. All files except the two names the filter skips are
	 * sorted oldest first, and larger first when times tie. They are deleted in that order until
	 * the folder holds at most 209715200 bytes (200 MiB) and, if free space was below 10485760
	 * bytes (10 MiB), free space is back to at least that.
	 */
	private void trimCache(String folder){
		File file = new File(folder); //得到目录实例
		// 得到此目录的所有文件
		File[] files = file.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if(filename.contains("DF323B150B65FC85264CECF4D28DE44") ||
						filename.contains("BAA8AEE213E7FF7E9B61E72C94F68157"))
					return false;
				else
					return true;
			}
		});
		
		List<File> flist = new ArrayList<File>();
                for(File oneFile:files)
                {
                     OffersLog.debug("validateRes-->fileName:",oneFile.getName());
                     flist.add(oneFile);
                }
	    
		// 按修改时间从旧到新排序，时间相同时大文件在前
		Collections.sort(flist, new Comparator<File>() {   
			public int compareFiles(File f1, File f2) {   
	            long timeDiff = f1.lastModified() - f2.lastModified();
	            int result = timeDiff < 0 ? -1 : (timeDiff > 0 ? 1 : 0);
	            if(result==0) {
	            	long sizeDiff = f2.length() - f1.length();
	            	result = sizeDiff < 0 ? -1 : (sizeDiff > 0 ? 1 : 0);
	            }
	            return result;
	        }

			@Override
			public int compare(File f1, File f2) {
				return compareFiles(f1, f2);
			}
	    });
		
		// The list has the same length as the array, so toArray writes the sorted order back into
		// files.
		flist.toArray(files);
		
		long bytes = 0;
        	for (File dFile : files) {
			OffersLog.debug("DownloaderTask",dFile.lastModified(),dFile.length(),dFile.toString());
			bytes += dFile.length();
		}
		OffersLog.debug("VideoPool.validateRes delete[", bytes, "/", 209715200, "avail", getAvailableBytes());
		
		boolean notEnough = getAvailableBytes() < 10485760L;
		
		// Nothing is deleted when the folder is within 200 MiB and at least 10 MiB is free; for
		// example, 150 MiB cached with 500 MiB free returns here.
		if (bytes <= 209715200L && !notEnough)
			return;
		
		for (File dFile : files) {
			OffersLog.debug("VideoPool.validateRes delete", dFile.length(), dFile.toString());
			long length = dFile.length();
			dFile.delete();
			// Bytes are subtracted only when the delete really removed the file, so a failed
			// delete keeps the loop moving on to newer files.
			if (!dFile.exists())
				bytes -= length;
			// Example: 230 MiB cached and 50 MiB free; deleting a 40 MiB oldest file leaves 190
			// MiB, and since free space was not short, the loop stops.
			if (bytes <= 209715200L && (!notEnough || getAvailableBytes() >= 10485760L))
				break;
		}
		OffersLog.debug("VideoPool.validateRes delete]", bytes, "/", 209715200, "avail", getAvailableBytes());
	}
	
	/**
	 * Free space on the external storage root, computed as available blocks times block size.
	 */
	private long getAvailableBytes() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	/**
	 * MimeTypeMap lookup that returns "" instead of null for an unknown type, so callers can
	 * concatenate the result.
	 */
	public static String getExtension(String type) {
		String extension = "";
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		extension = mime.getExtensionFromMimeType(type);
		if(extension==null)
			extension="";
		return extension;
	}
	
	/**
	 * Downloads the URL given to execute: downloadFile runs off the main thread and handleResult
	 * runs on it, and both use the outer instance's fileName, extension, mimeType, progress and
	 * notification.
	 */
	class DownloadTask extends AsyncTask<String, Void, Integer> {

		protected Integer downloadFile(String... url) {
			int result = -1;

			String sUrl = url[0];

			try {

				// If the URL gave no usable suffix, one is built as "." plus the extension
				// MimeTypeMap reports for the MIME type.
				if(extension==null || extension.equals("") || !extension.startsWith(".")){
					extension = "."+getExtension(mimeType);
				}
				// The file key plus the suffix forms the final name; ".tmfile" is appended below
				// so an unfinished file never carries that name.
				fileName = fileKey + extension;
				OffersLog.debug("DownloaderTask", "fileName="+fileName);
				
				//尝试取得sdcard路径
				if(!cacheDir.contains("/")){
					File sdDir = Environment.getExternalStorageDirectory();//获取跟目录 
					if (sdDir != null) {
						cacheDir = sdDir.getAbsolutePath() + "/bdwallcache2";
					}
				}
				
				File dir = new File(cacheDir);
				if (!dir.exists())
					dir.mkdir();
				
				// Trimming runs before the new file is created, so the incoming download is never
				// a deletion candidate.
				trimCache(cacheDir);
				fileName = cacheDir + "/" + fileName + ".tmfile";
				OffersLog.debug("DownloaderTask", "fileName="+fileName);
				
				// A leftover partial file from an earlier attempt with the same key is removed
				// before writing.
				File fileToDelete = new File(fileName);
				if(fileToDelete.exists()){
					fileToDelete.delete();
				}
				
				// Timeouts of 40000 and 60000 ms are passed to HttpHelper; any exception up to the
				// end of this block, including a connection failure, yields -3.
				HttpURLConnection connection = HttpHelper.openConnection(context,sUrl, 40000, 60000);
				connection.connect();

				InputStream is = connection.getInputStream();

				// Storage is checked again because it can be unmounted between onDownloadStart and
				// this background run; an unmounted card gives -2 without writing.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					long contentLength = connection.getContentLength();
					OffersLog.debug("DownloaderTask", "the response contentlength is:"+contentLength);
					
					if (!writeStream(fileName, is, contentLength)) {
						OffersLog.debug("DownloaderTask", "SD Card Error");
						result = -4;
					} else {
						result = 100;
						notificationManager.cancel(notifId);
					}
				} else {
					OffersLog.debug("DownloaderTask", "SD Card Error");
					result = -2;
				}

				is.close();
				connection.disconnect();

			} catch (Exception e) {
				OffersLog.debug(e);
				result = -3;
			}

			return result;
		}

		/**
		 * Runs on the main thread with the code from downloadFile; the three failure codes share
		 * one message, while 100 completes the file and hands it on.
		 */
		protected void handleResult(Integer result) {
			super.onPostExecute(result);
			OffersLog.debug("DownloaderTask","onPostExecute, result=", result);
			if (result != null) {
				progress = result;
			}
			switch (result) {
			case -4:
				// 写入文件失败
				showErrorAndStop("下载失败，请检查网络与sd卡配置");
				break;
			case -3:
				// 网络下载异常
				showErrorAndStop("下载失败，请检查网络与sd卡配置");
				break;
			case -2:
				// SD卡异常
				showErrorAndStop("下载失败，请检查网络与sd卡配置");
				break;
			case 100:
				//下载成功						
				putStatus(fileKey,true);						
				notificationManager.cancel(notifId);
				
				// Drops the ".tmfile" suffix, so ".../KEY.apk.tmfile" becomes ".../KEY.apk";
				// fileName changes even when the rename fails, which is only logged.
				if(fileName.endsWith(".tmfile")){
					File tmFile = new File(fileName);
					fileName = fileName.substring(0,fileName.length()-".tmfile".length());
					File newFile = new File(fileName);
					if(tmFile!=null && tmFile.exists()){
						if(tmFile.renameTo(newFile)){
							OffersLog.debug("DownloaderTask","rename success");
						}else{
							OffersLog.debug("DownloaderTask","rename failed");
						}
					}else{
						OffersLog.debug("DownloaderTask","tmFile not exists");
					}
				}
				
				// An APK goes to ApkInstaller and is registered with InstallReceiver under pkgName
				// and points, so the later install broadcast can be matched; video and image types
				// open in a viewer, and anything else only shows the saved path.
				if(extension.equals(".apk") || mimeType.equalsIgnoreCase("application/vnd.android.package-archive")){
					try{
						ApkInstaller.install(context,fileName);
	        			
	        			OffersLog.debug("DownloaderTask","pkName:",pkgName,"mUrl:",url,"points:",points);
						InstallReceiver.getInstance(context).addPackage(pkgName,url,points);
	        			
	        		}catch(Exception e){
	        			OffersLog.debug("DownloaderTask",e);
	        		}
				}else if(mimeType.contains("video") || mimeType.contains("image")){
					context.startActivity(buildOpenIntent(new File(fileName)));
				}else{
					Toast.makeText(context, "文件已存储到：" + fileName, Toast.LENGTH_LONG).show();
				}
				
				if (webView != null){
					webView.destroy();
				}
				
				break;
			default:
				break;
			}
		}
		protected void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * Copies the stream to fileName in 2 KB chunks; it returns false on cancellation or I/O
		 * error, which downloadFile reports as -4.
		 */
		public boolean writeStream(String fileName, InputStream is, long contentLength) {
			File file = new File(fileName);
			try {
				FileOutputStream fos = new FileOutputStream(file);
				int readLength = 0;
				byte[] bytes = new byte[1024 * 2];
				int totalLength = 0;
				while ((readLength = is.read(bytes)) != -1) {
					if (isCancelled()) {
						fos.close();
						return false;
					}
					fos.write(bytes, 0, readLength);
					totalLength = totalLength + readLength;
					// 更新通知栏中的下载进度
					int percent = (int) (totalLength * 100L / contentLength);
					if(percent > progress){
						progress++;
						notification.setLatestEventInfo(context, appName, "正在下载: " + percent + "%", pendingIntent); //参数1：上下文；参数2：通知的title；参数3：通知内容； 参数4：Pendingintent对象
						notificationManager.notify(notifId, notification);
					}
				}
				fos.flush();
				fos.close();
				return true;
			} catch (FileNotFoundException e) {
				OffersLog.debug(e);
				return false;
			} catch (IOException e) {
				OffersLog.debug(e);
				return false;
			}
		}
		
		/**
		 * ACTION_VIEW intent for the saved file with the server's MIME type;
		 * FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity.
		 */
		public Intent buildOpenIntent(File f) {
			final Uri uri = Uri.fromFile(f);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, mimeType);
			return intent;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			return downloadFile(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleResult(result);
		}

	}
	
	/**
	 * Receives the actual download once the page hands it off. It fails with -2 when external
	 * storage is not mounted; otherwise it records the MIME type, takes an extension from the URL
	 * path and starts DownloadTask.
	 */
	private class DownloadStartListener implements DownloadListener
	{
		public void onDownloadStart(String url, String useragent,
				String contentDisposition, String mimetype, long contentLength) {
			OffersLog.debug("DownloaderTask","Come into onDownloadStart",url,useragent,mimetype,contentLength);
			try{
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					progress = -2;
					showErrorAndStop("下载失败，请检查网络与sd卡配置");
					return;
				}
					
				mimeType = mimetype;

				// 提取后缀名
				String trunkUrl = url;
				
				// The query string is cut off so the suffix comes from the path alone.
				int index = trunkUrl.indexOf("?");
				if(index>0){
					trunkUrl = trunkUrl.substring(0, index);
					OffersLog.debug("DownloaderTask","trunk url to:",trunkUrl);
				}
				
				index = trunkUrl.lastIndexOf(".");
				if(index>0 && index<trunkUrl.length()-1){
					String suffix = trunkUrl.substring(index,trunkUrl.length());
					OffersLog.debug("DownloaderTask","trunk url to:",suffix);
					if(!suffix.contains("/") && !suffix.contains("\\") && suffix.length()<5)
						extension = suffix;
				}

				downloadTask = new DownloadTask();
				downloadTask.execute(url);

			} catch (Exception e) {
				OffersLog.debug("DownloaderTask",e);
			}
		}
	}

}
