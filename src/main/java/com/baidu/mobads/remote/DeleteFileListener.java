/*
 * Handles confirmation of deleting a download. The item is reset in the download manager and
 * removed from the list adapter, and its group header count is refreshed. Its saved state is
 * reset, its database row is deleted and its file is removed from the download folder. Any
 * exception stops the remaining steps and is only logged.
 */
package com.baidu.mobads.remote;

import android.content.DialogInterface;

import com.baidu.mobads.remote.download.DLObject;
import com.baidu.mobads.remote.download.DLPrefsHelper;
import com.baidu.mobads.remote.download.Dao;
import com.baidu.mobads.remote.download.DownloaderManager;
import com.baidu.mobads.remote.util.Logger;

import java.io.File;
import java.util.HashMap;

class DeleteFileListener implements DialogInterface.OnClickListener {

    final CancelDLActivity.ItemLongClickListener controller;
    final DLObject item;

    DeleteFileListener(CancelDLActivity.ItemLongClickListener controller, DLObject item) {
        super();
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // 点击“确认”后的操作
            DownloaderManager.reset(item);
            int grpId = item.getGroupId();
            controller.outer.adapter.removeChild(item);
            String groupTitle = CancelDLActivity.groups[grpId];
            // The header is rebuilt from the static base title plus the new child count. For
            // example, with 2 children left, the base title is followed by four spaces and "(2)".
            controller.outer.adapter.groups[grpId] = groupTitle + "    (" + controller.outer.adapter.getChildrenCount(grpId) + ")";
            HashMap<String, String> akv = new HashMap<String, String>();
            akv.put("dl", "5");
            akv.put("dlCnt", "0");
            DLPrefsHelper.saveAkey(controller.outer.activity, item.getPkg(),akv);
            item.setStatus("NONE");
            new Dao(controller.outer.activity).deletePkg(item.getPkg());
            // remove file
            File file = new File("/mnt/sdcard/bddownload/" + item.getName());
            file.delete();

            Logger.log("MgrDLActivity.dialog 删除文件: title:" + item.getTitle() + " file:" + item.getName());

        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
