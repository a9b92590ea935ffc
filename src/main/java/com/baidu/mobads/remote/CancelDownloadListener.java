/*
 * Handles the confirm button of a cancel-download dialog. It resets the item in the download
 * manager, saves the cancel markers under the item's package, then marks the in-memory item
 * CANCELED.
 */
package com.baidu.mobads.remote;

import android.content.DialogInterface;

import com.baidu.mobads.remote.download.DLObject;
import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.remote.download.DownloaderManager;
import com.baidu.mobads.remote.util.Logger;

import java.util.HashMap;

class CancelDownloadListener
        implements
            DialogInterface.OnClickListener {

    final CancelDLActivity.ChildClickListener controller;
    final DLObject item;

    CancelDownloadListener(CancelDLActivity.ChildClickListener controller, DLObject item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 取消下载
        DownloaderManager.reset(item);

        HashMap<String, String> akv = new HashMap<String, String>();
        akv.put("dl", "2");
         akv.put("cancelState", "3");
        DLPrefsHelper.saveAkey(controller.outer.activity, item.getPkg(),
                akv);
        
        // Setting CANCELED is what makes a later resume through ResumeDownloadListener count as a
        // new download attempt.
        item.setStatus("CANCELED");
            Logger.log("MgrDLActivity.dialog 取消下载:" + item.getTitle()
                + " save cancelState=3");
    }
}
