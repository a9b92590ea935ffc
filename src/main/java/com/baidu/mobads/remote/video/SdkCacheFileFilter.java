/*
 * Selects the SDK's cache files by name, so cache trimming counts and deletes just the files whose
 * names start with "__sdk_".
 */
package com.baidu.mobads.remote.video;

import java.io.File;
import java.io.FilenameFilter;

class SdkCacheFileFilter implements FilenameFilter {

        final VideoService.VideoPool pool;

        SdkCacheFileFilter(VideoService.VideoPool pool) {
            this.pool = pool;
        }

        public boolean accept(File dir, String name) {
            if (name.startsWith("__sdk_")) {
                return true;
            }
            return false;
        }
    }
