/*
 * Process-wide entry point for video ads: getInstance binds a singleton to the application context
 * on its first call, and later calls reuse it whatever context they pass. setVideoAd hands the ad
 * JSON to VideoPool, which downloads the video and picture on a background VideoUpdateThread.
 * getVideoAd and isVideoAdValid later check that those cached files exist before building a
 * VideoAd. The pool also trims the "__sdk_" cache files by age and free space.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.mobads.VideoAd;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

public final class VideoService {

	final static class VideoPool {

		Context appContext;
		private VideoAd current;

		public VideoPool(Context context) {
			this.appContext = context.getApplicationContext();
		}

		private long getAvailableSpace() {
			StatFs stat = new StatFs(
					Environment.getDataDirectory().getPath());
			// Casting to long before multiplying keeps block count times block size from
			// overflowing int on large volumes.
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		}

		/**
		 * Deletes cache files from the front of the sorted list until the total is at most 6348800
		 * bytes and at least 634880 bytes are free. Example: three 3,000,000-byte files total
		 * 9,000,000, so the first is deleted, leaving 6,000,000, and the loop stops if free space
		 * also suffices.
		 */
		final void validateRes() {
			File[] resFiles = appContext.getFilesDir().listFiles(new SdkCacheFileFilter(this));
			ArrayList<File> fileList = new ArrayList<File>();
			int fileCount = resFiles.length;
			for (int i = 0; i < fileCount; ++i) {
				File resFile = resFiles[i];
				fileList.add(resFile);
			}
			// oldest files first, so they are the first to be deleted below
			Collections.sort(fileList, new FileAgeComparator(this));
			// Writes the sorted order back into the same array, which has exactly the list's
			// length.
			fileList.toArray(resFiles);
			long cacheSize = 0L;
			for (File cacheFile : resFiles) {
				Logger.debug(new Object[] { "VideoPool.validateRes",
						Long.valueOf(cacheFile.lastModified()),
						Long.valueOf(cacheFile.length()), cacheFile.toString() });
				cacheSize = cacheSize + cacheFile.length();
			}
			Logger.debug(new Object[] {
					"VideoPool.validateRes delete[",
					Long.valueOf(cacheSize), "/",
					Integer.valueOf(6348800), "avail",
					Long.valueOf(getAvailableSpace()) });
			if ((cacheSize <= 6348800L)
					&& (getAvailableSpace() >= 634880L)) {
				return;
			}
			for (File cacheFile : resFiles) {
				Logger.debug(new Object[] { "VideoPool.validateRes delete",
						Long.valueOf(cacheFile.length()), cacheFile.toString() });

				long length = cacheFile.length();
				cacheFile.delete();
				// Only a deletion that succeeded is subtracted from the total.
				if (!cacheFile.exists())
					cacheSize = cacheSize - length;
				if ((cacheSize <= 6348800L)
						&& (getAvailableSpace() >= 634880L))
					break;
			}

			Logger.debug(new Object[] { "VideoPool.validateRes delete]",
					Long.valueOf(cacheSize), "/", Integer.valueOf(6348800),
					"avail", Long.valueOf(getAvailableSpace()) });
		}

		public boolean isValidRes(String videoAdJson) {
			Logger.debug("VideoSerivce.isValidRes");
			try {
				String resType = new JSONObject(videoAdJson).getString("type");
				VideoAd videoAd = new VideoAd(appContext, videoAdJson);
				// A "video" ad needs both its video and picture on disk; other types need just the
				// video file, except the for_rm path, which is accepted without a file check.
				if (resType.equals("video")) {
					return (new File(videoAd.getVideoUrl()).exists())
							&& (new File(videoAd.getPicturePath()).exists());
				}

				if (videoAd.getVideoUrl().equals(Utils.getVideoPath(appContext, "for_rm"))) {
					return true;
				}

				return new File(videoAd.getVideoUrl()).exists();
			} catch (Exception e) {
				Logger.debug(e);
				return false;
			}
		}

		public void update(String xml) {
			Logger.debug(new Object[] { "VideoPool.update", xml });
			new VideoUpdateThread(this, xml).start();
		}

		public VideoAd get(String videoAdJson) {
			current = null;
			// Resets current first, so an invalid or empty JSON returns null rather than the
			// previous ad.
			if ((!isValidRes(videoAdJson)) || ("".equals(videoAdJson))) {
				Logger.debug("VideoPool.get videoAd=null");
				return current;
			}

			try {
				current = new VideoAd(VideoService.instance.appContext, videoAdJson);
			} catch (JSONException e) {
				Logger.debug(e);
			}

			Logger.debug(new Object[] { "VideoPool.next", current });

			return current;
		}
	}

	private static final VideoService instance = new VideoService();
	private Context appContext;
	private VideoPool pool;

	private VideoService() {
	}

	public static VideoService getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException("context");
		}

		if (instance.appContext == null) {
			instance.appContext = context.getApplicationContext();
			instance.pool = new VideoPool(context);
		}

		return instance;
	}

	public void setVideoAd(String videoAdJson) {
		Logger.debug(new Object[] { "VideoService.setVideoAd", videoAdJson });
		this.pool.update(videoAdJson);
	}

	public VideoAd getVideoAd(String videoAdJson) {
		return this.pool.get(videoAdJson);
	}

	public boolean isVideoAdValid(String videoAdJson) {
		return this.pool.isValidRes(videoAdJson);
	}

}
