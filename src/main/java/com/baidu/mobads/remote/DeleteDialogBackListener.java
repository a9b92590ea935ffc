/*
 * Key listener for the delete dialog. Back dismisses the dialog, and every key is reported as
 * handled.
 */
package com.baidu.mobads.remote;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

class DeleteDialogBackListener implements DialogInterface.OnKeyListener {

    final CancelDLActivity.ItemLongClickListener controller;
    final Dialog dialog;

    DeleteDialogBackListener(CancelDLActivity.ItemLongClickListener controller, Dialog dialog) {
        this.controller = controller;
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogx, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
        }
        // Returning true consumes every key, not only Back, so the dialog's default key handling
        // never runs.
        return true;
    }
}
