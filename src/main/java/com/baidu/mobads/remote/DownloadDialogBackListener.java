/*
 * Key listener for the download dialog. Back dismisses the dialog, and every key is reported as
 * handled so no default key processing happens.
 */
package com.baidu.mobads.remote;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

class DownloadDialogBackListener implements DialogInterface.OnKeyListener {

    final CancelDLActivity.ChildClickListener controller;
    final Dialog dialog;

    DownloadDialogBackListener(CancelDLActivity.ChildClickListener controller, Dialog dialog) {
        this.controller = controller;
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogx, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
        }
        // Returning true consumes every key, not only Back.
        return true;
    }
}
