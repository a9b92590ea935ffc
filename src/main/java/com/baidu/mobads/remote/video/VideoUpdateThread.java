/*
 * Background job that fills the cache for one ad JSON: it first trims the cache through
 * validateRes, then fetches the video from "vurl" and, for "video" ads, the picture from
 * "w_picurl", each into a file named from its URL.
 */
package com.baidu.mobads.remote.video;

import java.net.URL;

import org.json.JSONObject;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

class VideoUpdateThread extends Thread {
        final String json;
        final VideoService.VideoPool pool;

        VideoUpdateThread(VideoService.VideoPool pool, String json) {
            this.pool = pool;
            this.json = json;
        }

        public void run() {
            String videoCache = "";
            String picCache = "";

            try {
                pool.validateRes();
                JSONObject ad = new JSONObject(json);
                String videoUrl = ad.getString("vurl").trim();
                videoCache = Utils.urlToFileName(videoUrl);
                // A file already cached is touched instead, refreshing its modification time so
                // age-based trimming keeps recently used files longer; a missing file is
                // downloaded only when CacheUtils.canDownload allows.
                if (!Utils.fileExists(false, pool.appContext, videoCache)) {
                    if (CacheUtils.canDownload(pool.appContext))
                        Utils.downloadFile(false, pool.appContext, new URL(videoUrl), videoCache);
                } else {
                    Utils.touchFile(false, pool.appContext, videoCache);
                }
                JSONObject videoAd = new JSONObject(json);
                if (videoAd.getString("type").equals("video")) {
                    String picUrl = ad.getString("w_picurl").trim();
                    picCache = Utils.urlToFileName(picUrl);
                    if (!Utils.fileExists(false, pool.appContext, picCache)) {
                        if (CacheUtils.canDownload(pool.appContext))
                            Utils.downloadFile(false, pool.appContext, new URL(picUrl), picCache);
                    } else {
                        Utils.touchFile(false, pool.appContext, picCache);
                    }
                }
                Logger.debug(new Object[]{"VideoPool.update new", videoAd.getString("id"), videoCache, picCache});
                Logger.debug("new videos added");
            } catch (Exception e) {
                Logger.debug(e);
                // On any failure, deletes each cache file whose name was already computed, whether
                // just downloaded or cached before; an empty name means that step was never
                // reached.
                if (!picCache.equals(""))
                    Utils.deleteFile(false, pool.appContext, picCache);
                if (!videoCache.equals(""))
                    Utils.deleteFile(false, pool.appContext, videoCache);
            }
        }

    }
