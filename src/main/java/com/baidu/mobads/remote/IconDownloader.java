/*
 * Makes sure a download's icon exists under the fixed icons directory. When the file is missing or
 * empty, it fetches the bitmap from the icon URL in the info JSON, saves it as PNG under the given
 * file name and records that name as the download's icon path. Any failure is logged and leaves
 * the icon path unchanged.
 */
package com.baidu.mobads.remote;

import android.graphics.Bitmap;

import com.baidu.mobads.remote.download.DLObject;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

class IconDownloader implements Runnable {

	final CancelDLActivity activity;
	final String fileName;
	final JSONObject info;
	final DLObject download;

	IconDownloader(CancelDLActivity activity, String file, JSONObject info,
			DLObject download) {
		this.activity = activity;
		this.fileName = file;
		this.info = info;
		this.download = download;
	}

	@Override
	public void run() {
		try {
			File f = new File("/sdcard/bddownload/icons/" + fileName);
			// File.length() returns 0 for a missing file as well, so this one check covers both
			// missing and empty icons.
			if (f.length() <= 0l) {
				String iconUrl = info.optString("icon");
				Bitmap bm = Utils.loadBitmap(new URL(iconUrl), false);
				Logger.log("MgrDLActivity.http icons:" + download.getIconPath());
				CacheUtils.saveBitmap(activity.activity, bm,
						"/sdcard/bddownload/icons/" + this.fileName,
						Bitmap.CompressFormat.PNG);
				download.setIconPath(this.fileName);
			}
		} catch (Exception ex) {
			Logger.log(ex);
		}
	}
}
