/*
 * Click handler that dismisses the given turnplate dialog, which also hides the floating icon.
 */
package com.baidu.mobads.remote.turnplate;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final TurnplateDialog dialog;

	DismissClickListener(TurnplateDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
