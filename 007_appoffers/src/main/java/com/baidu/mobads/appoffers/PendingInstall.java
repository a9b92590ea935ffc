package com.baidu.mobads.appoffers;

/**
 * One queued install: the package to watch, its task URL, and the task id used when reporting.
 */
class PendingInstall {
    String packageName;
    String taskUrl;
    int taskId;
}
