/*
 * Downloads one url with several threads, each fetching its own inclusive byte range into a shared
 * local file, and stores each range's progress through Dao so the download can resume. prepare
 * must run before startThreads. On a first run it finds the file size, pre-sizes the file and
 * saves evenly split ranges; otherwise it reloads the saved ranges and their completed sizes. Each
 * MyThread sends an HTTP Range request from its resume offset, writes at the matching file
 * position, records progress in the database and in the shared downloadedSize, and posts progress
 * messages to the handler. pause and reset change the shared state, which every thread checks
 * after each chunk to stop.
 */
package com.baidu.mobads.remote.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobads.remote.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理线程下载的类
 */
public class Downloader {
	private Dao dao;
	private String url;
	private int threadCount;
	protected String filePath;
	protected int downloadedSize;
	protected int fileSize;
	private List<ThreadInfo> infos;
	private Handler handler;
	protected int lastProgress = 0;
	protected long startTime = System.currentTimeMillis();
	/**
	 * Keyed by the Java thread id from getId, not by the range's threadId; each thread removes
	 * itself when its run ends.
	 */
	Map<Long, MyThread> threads = new ConcurrentHashMap<Long, MyThread>();
	// 状态: 1 就绪, 2 下载中, 3 暂停
	private int state = 1;

	/*
	 * Downloader 的构造函数
	 */
	public Downloader(String url, long fileSize, String filePath, int threadCount,
			Context cxt, Handler handler) {
		this.url = url;
		this.filePath = filePath;
		this.threadCount = threadCount;
		this.handler = handler; 
		
		// Sizes above Integer.MAX_VALUE do not fit the int field; a value of zero or less makes
		// init ask the server instead.
		this.fileSize = (int) fileSize;
		
		dao = new Dao(cxt);
	} 

	/**
	 * 得到下载进度
	 */
	public static DownloadFileInfo getDownloadProgress(Context context,
			String filePath) {
		// Ranges are inclusive, so each contributes endPos - startPos + 1 bytes; a range 0..332
		// counts 333. filePath is used here as the url key of the stored rows.
		int size = 0;
		int comSize = 0;
		Dao fileServers = new Dao(context);
		List<ThreadInfo> infos = fileServers.getInfos(filePath);
		for (ThreadInfo p : infos) {
			comSize += p.getCompleteSize();
			size += (p.getEndPos() - p.getStartPos() + 1);
		}
		return new DownloadFileInfo(size, comSize, filePath);
	} 

	/*
	 * 判断文件在数据库中有无数据
	 */
	private boolean hasNoSavedInfos(String url) {
		return dao.isHasInfors(url);
	} 

	/*
	 * 获取下载文件的大小并在本地路径创建文件
	 */
	private void init() {
		Logger.debug("Downloader.init() threadid:" + Thread.currentThread()
				+ " fileSize=" + fileSize + "  ts:" + System.currentTimeMillis());

		// getContentLength returns -1 when the server sends no length.
		if (this.fileSize <= 0) {
			try {
				// 得到文件大小
				URL url = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				this.fileSize = conn.getContentLength();
				conn.disconnect();
			}catch (Exception e) {
				Logger.debug("Downloader", " 获取fileSize失败");
			}
			Logger.debug("Downloader.init():  http获取文件长度后 ts:"
					+ System.currentTimeMillis());
		}
		Logger.debug("Downloader.init():  开始建立random文件 ts:" + System.currentTimeMillis());
		// 本地建立RandomAccessFile文件
		File file = new File(this.filePath);
		// An existing file is kept as is, so partial data from an earlier run survives.
		if (!file.exists()) {
			try {
				file.createNewFile();
				RandomAccessFile localFile 
					= new RandomAccessFile(file, "rwd");
				localFile.setLength(this.fileSize);	
				localFile.close();
			} catch (Exception e) {
				Logger.debug("Downloader", " 建立文件失败:" + this.filePath);
			}
		}
		Logger.debug("Downloader.init():  建立完random文件 ts:" + System.currentTimeMillis());
	} 

	/**
	 * 返回文件是不是正在下载文件
	 */
	public boolean isDownloading() {
		return state == 2 ? true : false;
	} 

	/*
	 * 预设下载线程
	 */
	public DownloadFileInfo prepare() {
		// 测试那些数据存在数据库中
		boolean isFirst = hasNoSavedInfos(this.url);
		if (isFirst) {
			Logger.debug("TAG", "isFirst");
			init();
			// Example: fileSize 1000 and threadCount 3 give range 333, so the ranges are 0-332,
			// 333-665 and, for the last thread, 666-999; the last range absorbs the remainder left
			// by integer division.
			int range = this.fileSize / this.threadCount;
			infos = new ArrayList<ThreadInfo>();
			for (int i = 0; i < threadCount - 1; i++) {
				ThreadInfo info = new ThreadInfo((i),
						(i * range), (i + 1) * range - 1, 0,
						this.url);
				infos.add(info);
			}
			ThreadInfo info = new ThreadInfo((threadCount - 1),
					(threadCount - 1) * range, this.fileSize - 1, 0,
					this.url);
			infos.add(info);

			dao.saveInfos(infos);

			return new DownloadFileInfo(this.fileSize, 0, this.url);
		} else {
			// 得到数据库中的已经下载好的fileSize
			infos = dao.getInfos(this.url);
			Logger.debug("TAG", "not isFirst size=" + infos.size());

			int size = 0;
			int downloadedSize = 0;
			for (ThreadInfo p : infos) {
				downloadedSize += p.getCompleteSize();
				size += p.getEndPos() - p.getStartPos() + 1;
			}

			// On resume the size comes from the saved ranges, not from the server.
			fileSize = size;
			return new DownloadFileInfo(fileSize, downloadedSize, this.url);
		}
	} 	

	/*
	 * running download threads
	 */
	public void startThreads() {
		// Does nothing before prepare has filled infos or while a download is already running, so
		// threads are not started twice.
		if (null == infos || state == 2)
			return;
		
		state = 2;
		// A fresh map is needed because reset sets threads to null.
		threads = new ConcurrentHashMap<Long, MyThread>();
		for (ThreadInfo info : infos) {
			MyThread t = new MyThread(info.getThreadId(),
					info.getStartPos(), info.getEndPos(), info.getCompleteSize(),
					info.getUrl());
			t.start();
			threads.put(t.getId(), t);				
		}		
	} 
	
	public void pause() {
		state = 3;
	}
	
	/*
	 * 重置状态并关闭各下载线程的输入流
	 */
	public void reset() {
		state = 1;
		
		try {
			if(threads  == null) return;
			
			Logger.debug("MyThread.threads.size=" + threads.size());

			// 调用自定义的方法中断线程
			Iterator<MyThread> iter = threads.values().iterator();
	        while (iter.hasNext()) {
	            iter.next().myDestroy();
	        }		
	        threads.clear();
	        threads = null;	
		} catch(Exception e) {
			Logger.debug("Downloader.reset:"+e);
		}
	}

	/*
	 * 下载线程
	 */
	public class MyThread extends Thread {
		private int threadId;
		private int startPos;
		private int endPos;
		private int completedSize;
		private String url;
		/**
		 * Kept as a field so that myDestroy, called from another thread, can close it.
		 */
		InputStream input = null;

		public MyThread(int threadId, int startPos,
				int endPos, int completedSize, String url) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.completedSize = completedSize;
			this.url = url;
		} 

		private void myDestroy() {
			try {
				if(input!=null) {
					input.close();
					input = null;
					Logger.debug("MyThread.myDestroy()");
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile localFile = null;
			try {
				URL url;
				url = new URL(this.url);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");

				// 设置下载范围的请求头Range
				conn.setRequestProperty("Range", "bytes="
						+ (this.startPos + this.completedSize) + "-"
						+ this.endPos);
				// "rwd" makes each write reach storage synchronously.
				localFile = new RandomAccessFile(filePath, "rwd");
				localFile.seek(this.startPos + this.completedSize);

				input = conn.getInputStream();
				byte[] buffer = new byte[1024 * 100];
				int length = -1;
				while ((length = input.read(buffer)) != -1) {
					localFile.write(buffer, 0, length);
					this.completedSize += length;
					// downloadedSize is shared by all threads, so it is added to under the
					// Downloader's lock.
					synchronized (Downloader.this) {
						downloadedSize += length;
					}
					// Progress is saved after every chunk, so a stopped thread can later resume
					// from completedSize.
					dao.updataInfos(this.threadId,
							this.completedSize, this.url);

					// Multiplying by 100L keeps the product in long; as an int it would overflow
					// once downloadedSize passes about 21 million bytes.
					int percent = (int) (downloadedSize * 100L / fileSize);
					// Example: with lastProgress 10, nothing is sent until percent reaches 12,
					// while the near-complete test makes sure the final update goes out. arg1
					// carries this chunk's size, not the running total.
					if (percent > (lastProgress + 1)
							|| Math.abs(fileSize - downloadedSize) < 2) {
						lastProgress = percent;

						Message message = Message.obtain();
						message.what = 1;
						message.obj = this.url;
						message.arg1 = length;

						handler.sendMessage(message);
					} 

					// Both pause (3) and reset (1) end the loop after the current chunk has been
					// written and saved.
					if (state == 3) {
						break;
					} else {
						if (state == 1)
							break;
					}
				} 

			} catch (Exception e) {
				Logger.debug("DownloaderThread.read() exception:", e.getMessage());
			} finally {
				try {
					if (null != localFile) {
						localFile.close();
						localFile = null;
					}
					
					if (null != conn) {
						conn.disconnect();
						conn = null;
					}
					
					if (input != null) {
						input.close();
					}
					
					if (dao != null) {
						dao.closeDb();
					}
					
					threads.remove(this.getId());					
				} catch (Exception e) {
					Logger.debug("DownloadThread", e.getMessage());
				}		
			}
		}
	} 
}
