/*
 * Orders cache files for eviction, oldest modification time first.
 */
package com.baidu.mobads.remote.video;

import java.io.File;
import java.util.Comparator;

class FileAgeComparator implements Comparator {

        final VideoService.VideoPool pool;

        FileAgeComparator(VideoService.VideoPool pool) {
            this.pool = pool;
        }

        public int compareFiles(File file1, File file2) {
            // Example: times 100 and 200 give signum(-100) = -1, so the older file sorts first;
            // with equal times, the larger file sorts first.
            int i = Long.signum(file1.lastModified() - file2.lastModified());
            if (i == 0)
                i = Long.signum(file2.length() - file1.length());
            return i;
        }

        public int compare(Object o1, Object o2) {
            return compareFiles((File) o1, (File) o2);
        }

    }
