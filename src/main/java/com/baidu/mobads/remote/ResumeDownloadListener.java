/*
 * Resumes a download. It saves the download flags for the item's package, marks the item
 * DOWNLOADING, and asks the download manager to start.
 */
package com.baidu.mobads.remote;

import android.content.DialogInterface;

import com.baidu.mobads.remote.download.DLObject;
import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.remote.download.DownloaderManager;

import java.util.HashMap;

class ResumeDownloadListener implements DialogInterface.OnClickListener {

    final CancelDLActivity.ChildClickListener controller;

    final DLObject item;

    ResumeDownloadListener(CancelDLActivity.ChildClickListener controller, DLObject item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        HashMap<String, String> akv = new HashMap<String, String>();
        akv.put("dl", "1");
        akv.put("cancelState", "1");
        // Only a resume from CANCELED counts as a new attempt; for example, a dlCnt of 2 is saved
        // as 3. This check must run before the status is overwritten below.
        if(item.getStatus().equals("CANCELED")){
            akv.put("dlCnt", (1 + item.getDlCnt()) + "");    
        }
        
        // 继续一个任务
        item.setStatus("DOWNLOADING");
        DLPrefsHelper.saveAkey(controller.outer.activity, item.getPkg(),akv);
        
        // Called last, after both the saved flags and the in-memory status are updated.
        DownloaderManager.startDownload(controller.outer.activity);
    }
}
