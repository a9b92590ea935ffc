/*
 * Click listener that does nothing, for a dialog choice whose only effect is to close the dialog.
 */
package com.baidu.mobads.remote;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final CancelDLActivity.ItemLongClickListener controller;

    NoOpDialogListener(CancelDLActivity.ItemLongClickListener controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 点击“返回”后的操作,这里不设置没有任何操作
    }
}
