package com.baidu.mobads.remote;

import android.view.ViewGroup;

/** Takes the camera preview away again; its surface goes and the camera is released. */
class RemoveFrameLayoutTask implements Runnable {

    final ArLauncher launcher;

    RemoveFrameLayoutTask(ArLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void run() {
        if (launcher.frame != null && launcher.frame.getParent() != null) {
            ((ViewGroup) launcher.frame.getParent()).removeView(launcher.frame);
        }
        // Cleared even when the frame was never attached, so a second run finds null and does
        // nothing.
        launcher.frame = null;
    }
}
