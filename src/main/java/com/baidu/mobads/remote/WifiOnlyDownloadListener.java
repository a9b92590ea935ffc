/*
 * Switches a download to Wi-Fi only. If the active connection is not Wi-Fi, the current download
 * is reset. The dlWay flag 1 is saved for the package and set on the item, and a report of the
 * state change is sent.
 */
package com.baidu.mobads.remote;

import android.content.DialogInterface;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.download.DLObject;
import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.remote.download.DownloaderManager;
import com.baidu.mobads.remote.util.Logger;

import java.util.HashMap;

class WifiOnlyDownloadListener implements DialogInterface.OnClickListener {

    final CancelDLActivity.ChildClickListener controller;
    final DLObject item;

    WifiOnlyDownloadListener(CancelDLActivity.ChildClickListener controller, DLObject item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // 非WIFI网络时取消当前下载
        String cnStatus = AdManager.getActiveType(controller.outer.activity);
        // The constant comes first in the comparison, so a null connection type counts as not
        // Wi-Fi and resets the download.
        if (!"wifi".equals(cnStatus))
            DownloaderManager.reset(item);

        HashMap<String, String> akv = new HashMap<String, String>();
        akv.put("dlWay", "1");
        DLPrefsHelper.saveAkey(controller.outer.activity, item.getPkg(),akv);
        
        item.setDlWay(1);

            String from = "DOWNLOADING";
            String to = "WIFI_ONLY";
            Logger.log("MgrDLActivity.dialog 仅WIFI下载:" + item.getTitle() + " save dlWay = 1");
            // The report adds the item's size, ad id, package, progress, attempt count and dlWay
            // (already 1 here), the fixed from and to states, and the recommend count to the base
            // parameters. For example, it ends with
            // &dlWay=1&from=DOWNLOADING&to=WIFI_ONLY&rcmdCnt=….
            String stat="&contentLength=" + item.getContentLength() + "&adid=" + item.getAdid()+ "&pkg=" + item.getPkg()+ "&progress=" + item.getProgress()+"&dlCnt=" + item.getDlCnt() + "&dlWay=" + item.getDlWay() + "&from=" + from + "&to=" + to+ "&rcmdCnt="+controller.outer.rcmdCount;
            controller.outer.sendRequest(controller.outer.baseParams+stat);
    }
}
