package com.baidu.mobads.appoffers;

/**
 * One queued install: the package to watch, its download URL, and the points credited once it is installed.
 */
class PendingInstall {
    String packageName;
    String url;
    int points;
}
