package com.baidu.mobads.remote.video;

import java.net.URL;

import org.json.JSONObject;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;

/**
 * Background job that trims the cache, then downloads or refreshes the video file and, for "video"
 * ads, the picture.
 */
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
                // Trim first so new downloads have room under the limit.
                pool.validateRes();
                JSONObject j = new JSONObject(json);
                String videoUrl = j.getString("vurl").trim();
                videoCache = CacheUtils.getCacheFileName(videoUrl);
                // Downloads only when not cached and canDownload allows it; otherwise the ad stays
                // without its file.
                if (!CacheUtils.isCached(false, pool.appContext, videoCache)) {
                    if (CacheUtils.canDownload(pool.appContext))
                        CacheUtils.download(false, pool.appContext, new URL(videoUrl), videoCache);
                } else {
                    CacheUtils.refreshCache(false, pool.appContext, videoCache);
                }
                JSONObject videoAd = new JSONObject(json);
                if (videoAd.getString("type").equals("video")) {
                    String picUrl = j.getString("w_picurl").trim();
                    picCache = CacheUtils.getCacheFileName(picUrl);
                    if (!CacheUtils.isCached(false, pool.appContext, picCache)) {
                        if (CacheUtils.canDownload(pool.appContext))
                            CacheUtils.download(false, pool.appContext, new URL(picUrl), picCache);
                    } else {
                        CacheUtils.refreshCache(false, pool.appContext, picCache);
                    }
                }
                Logger.debug(new Object[]{"VideoPool.update new", videoAd.getString("id"), videoCache, picCache});
                Logger.debug("new videos added");
            } catch (Exception e) {
                Logger.debug(e);
                // On any failure, partly fetched files are removed; empty names mean that step was
                // never reached.
                if (!picCache.equals(""))
                    CacheUtils.deleteCache(false, pool.appContext, picCache);
                if (!videoCache.equals(""))
                    CacheUtils.deleteCache(false, pool.appContext, videoCache);
            }
        }

    }
