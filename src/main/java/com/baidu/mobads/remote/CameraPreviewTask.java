package com.baidu.mobads.remote;

import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Puts the camera preview, in a FrameLayout, behind the ad page (the container is transparent). */
class CameraPreviewTask implements Runnable {

    final ArLauncher launcher;

    CameraPreviewTask(ArLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void run() {
        // Runs on the main thread, where launch posts it. The container must already be attached,
        // since its parent receives the frame.
        ViewGroup parent = (ViewGroup) launcher.previewView.getParent();
        FrameLayout frame = new FrameLayout(launcher.previewView.getContext());
        frame.addView(launcher.new CameraPreview(launcher.previewView.getContext()));
        // Index 0 puts the frame below every sibling, so the ad container draws over the preview.
        parent.addView(frame, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Kept on the launcher so the frame can be found and removed later.
        launcher.frame = frame;
    }
}
