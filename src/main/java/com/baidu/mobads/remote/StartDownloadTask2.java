package com.baidu.mobads.remote;

/** Starts the in-app download of an ad's app (setActionUrl, act DL) on the bridge's UI thread. */
class StartDownloadTask2 implements Runnable {

    final JsInterfaceParent parent;
    final String url;
    final String title;
    final String pk;
    final String json;

    StartDownloadTask2(JsInterfaceParent parent, String url, String title, String pk, String json) {
        this.parent = parent;
        this.url = url;
        this.title = title;
        this.pk = pk;
        this.json = json;
    }

    @Override
    public void run() {
        // The new DownloaderTask is not kept, so whatever it does has to start from within its
        // constructor.
        new DownloaderTask(parent.context, url, title, pk, json);
    }
}
