/*
 * Keeps a small cache of video ad files and hands out VideoAd objects only for ads whose video
 * file exists. One instance is shared; the first getInstance call stores the application context
 * and builds the VideoPool, and later contexts are ignored. setVideoAd passes the ad JSON to a
 * background thread that first prunes the cache, then touches the existing file or downloads the
 * vurl under a name from Utils.urlToFileName, downloading only on Wi-Fi or an emulator. getVideoAd
 * and isValidAd build a VideoAd from the JSON and check that the file at its video url exists.
 */
package com.baidu.mobads;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.baidu.mobads.util.AdLogger;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

final class VideoService {
	private static final VideoService instance = new VideoService();

	private Context appContext;
	private VideoPool videoPool;

	private VideoService() {
	}

	/**
	 * A null context throws NullPointerException even after setup; the pool is created once, while
	 * appContext is still null.
	 */
	public static VideoService getInstance(Context context) {
		if (null == context) {
			throw new NullPointerException("context");
		}

		if (null == instance.appContext) {
			instance.appContext = context.getApplicationContext();
			instance.videoPool = new VideoPool(context);
		}
		return instance;
	}

	public void setVideoAd(String json) {
		AdLogger.debug(new Object[] { "VideoService.setVideoAd", json });
		videoPool.update(json);
	}

	public VideoAd getVideoAd(String id) {
		return videoPool.getNextAd(id);
	}

	public boolean isValidAd(String id) {
		return videoPool.isValidAd(id);
	}

	private final static class VideoPool {
		/**
		 * Cap on the total size of cached files: 0x60e000 is 6,348,800 bytes.
		 */
		private static final int MAX_SIZE = 0x60e000;
		private static final String PREFIX = "__sdk_";
		/**
		 * One tenth of MAX_SIZE, about 634,880 bytes: below this much free space on the data
		 * partition, cache files are pruned.
		 */
		private static final float MIN_SPACE_SIZE = 1.0f / 10.0f * MAX_SIZE;
		private Context context;
		private VideoAd currentAd;
		
		public VideoPool(Context context) {
			this.context = context.getApplicationContext();
		}

		private long getAvailableSpace() {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			// Cast to long before multiplying so block count times block size cannot overflow int.
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		}

		public boolean isValidAd(String str) {
			AdLogger.debug("VideoSerivce.isValidRes");
			try {
				// A JSON parse failure or a missing file gives false.
				VideoAd videoAd = new VideoAd(context, str);
				File res = new File(videoAd.getVideoUrl());
				return res.exists();
			} catch (Exception e) {
				AdLogger.debug(e);
				return false;
			}
		}

		/**
		 * Prunes files named with PREFIX in the app files directory, oldest first, once their
		 * total exceeds MAX_SIZE or free space drops below MIN_SPACE_SIZE, stopping as soon as
		 * both limits hold again.
		 */
		private void validateCache() {
			File[] files = context.getFilesDir().listFiles(
					new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							if (!name.startsWith(PREFIX)) {
								return false;
							}
							return true;
						}
					});

			ArrayList<File> list = new ArrayList<File>();
			for (File item : files) {
				list.add(item);
			}
			// Ascending modification time puts the oldest files first, so they are deleted first;
			// equal times put the larger file first.
			Collections.sort(list, new Comparator() {
				public int compareFiles(File lhs, File rhs) {
					final int d = Long.signum(lhs.lastModified()
							- rhs.lastModified());
					// same modification time: larger file first
					if (0 == d) {
						return Long.signum(rhs.length() - lhs.length());
					}
					return d;
				}

				@Override
				public int compare(Object obj0, Object obj1) {
					return compareFiles((File) obj0, (File) obj1);
				}

			});
			// The sorted order is copied back into files, which has the same length, so the loops
			// below see it.
			list.toArray(files);

			long sizeWasted = 0;
			for (File f : files) {
				AdLogger.debug("VideoPool.validateRes", f.lastModified(),
						f.length(), f.toString());
				sizeWasted += f.length();
			}
			AdLogger.debug("VideoPool.validateRes delete[", sizeWasted, "/",
					MAX_SIZE, "avail", getAvailableSpace());
			if ((sizeWasted > MAX_SIZE) || (getAvailableSpace() < MIN_SPACE_SIZE)) {
				for (File f : files) {
					AdLogger.debug("VideoPool.validateRes delete", f.length(),
							f.toString());
					final long fileSize = f.length();
					f.delete();
					// Only a delete that removed the file lowers the total. Example: files of
					// 4,000,000 and 3,000,000 bytes total 7,000,000 > MAX_SIZE; deleting the older
					// leaves 3,000,000, and the loop stops if free space also suffices.
					if (!f.exists()) {
						sizeWasted -= fileSize;
					}

					if ((sizeWasted <= MAX_SIZE)
							&& (getAvailableSpace() >= MIN_SPACE_SIZE)) {
						break;
					}
				}
			} else {
				return;
			}
			AdLogger.debug("VideoPool.validateRes delete]", sizeWasted, "/",
					MAX_SIZE, "avail", getAvailableSpace());
		}

		private boolean isNetworkAllowed() {
			boolean simulator;
			String modelName = Build.MODEL.toLowerCase().trim();
			// These model names are treated as an emulator and let through without a Wi-Fi check.
			if ("sdk".equals(modelName) || "google_sdk".equals(modelName)) {
				simulator = true;
			} else {
				simulator = false;
			}
			return simulator ? true
					: AdManager.isWifiEnabled(instance.appContext);
		}

		public void update(final String json) {
			AdLogger.debug(new Object[] { "VideoPool.update", json });
			// Each call gets its own thread, so pruning and downloading never block the caller,
			// and separate calls are not ordered against each other.
			new Thread() {
				public void run() {
					String ts = "";
					String hash = "";
					try {
						validateCache();
						JSONObject jsonObject = new JSONObject(json);

						String url = jsonObject.getString("vurl").trim();
						hash = Utils.urlToFileName(url);

						// A file already present is touched through Utils.touchFile instead of
						// downloaded again.
						if (Utils.fileExists(false, context, hash)) {
							Utils.touchFile(false, context, hash);
						} else if (isNetworkAllowed()) {
							Utils.downloadFile(false, context, new URL(
									url), hash);
						}

						AdLogger.debug("VideoPool.update new",
								jsonObject.getString("id"), hash, ts);
						AdLogger.info("new videos added");
					} catch (Exception e) {
						AdLogger.debug(e);
						if (!ts.equals("")) {
							Utils.deleteFile(false,context, ts);
						}
						// After the file name is known, any exception deletes that file, even one
						// already cached, e.g. when the JSON has vurl but no id.
						if (!hash.equals("")) {
							Utils.deleteFile(false,context, hash);
						}
					}
				};
			}.start();
		}

		public VideoAd getNextAd(String json) {
			currentAd = null;
			// isValidAd already parses the JSON and checks the file; null is returned for an
			// invalid ad and when the second parse here throws.
			if (isValidAd(json) && !"".equals(json)) {
				try {
					currentAd = new VideoAd(instance.appContext, json);
				} catch (JSONException e) {
					AdLogger.debug(e);
				}
				AdLogger.debug(new Object[] { "VideoPool.next", currentAd });
			} else {
				AdLogger.debug("VideoPool.get videoAd=null");
				currentAd = null;
			}
			return currentAd;
		}
	}
}
