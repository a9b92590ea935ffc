/*
 * Shows a camera preview behind an ad container and takes it down again. launch and shutOff are
 * guarded by a static flag that every instance shares, so only one launch is active at a time in
 * the process. The view work itself is posted to the container's main handler rather than done on
 * the caller's thread. CameraPreview is a surface view that opens the camera when its surface is
 * created. It turns the camera for portrait display when the activity orientation field is
 * nonzero, and it stops and releases the camera when the surface goes away.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mobads.remote.util.Logger;

import java.lang.reflect.Method;

class ArLauncher {
    LocationHelper locationHelper;
    /**
     * Because the flag is static, a second launch from any instance is rejected until shutOff
     * clears it.
     */
    static private boolean launched = false;
    AdContainer previewView;
    FrameLayout frame; // the camera preview while it is shown

    public ArLauncher(AdContainer parent) {
        previewView = parent;
    }

    public void launch() {

        // When a launch is already active, this instance drops its container reference, so a later
        // shutOff from this instance will not post the removal task.
        if (launched) {
            previewView = null;
            Logger.log("ar has been launched & return");
            return;
        }
        // The flag is set even when the container is null or hidden, so shutOff must still be
        // called before another launch can pass.
        launched = true;
        if (previewView != null && previewView.getVisibility() == View.VISIBLE) {

            previewView.getMainHandler().post(new CameraPreviewTask(this));

        }
    }

    public void shutOff() {
        if (!launched) {
            Logger.log("ar is not launched & return");
            return;
        }
        // Location watching is stopped before the preview is removed; clearWatch only posts the
        // stop work to the helper's handler.
        if (locationHelper != null) {
            locationHelper.clearWatch();
            locationHelper = null;
        }

        if (previewView != null && previewView.getVisibility() == View.VISIBLE) {// 顶部没有摄像头预览时，不用渲染

            previewView.getMainHandler().post(new RemoveFrameLayoutTask(this));
        }
        // The flag is cleared right after posting, so the removal runs later on the main thread
        // while a new launch may already pass the guard.
        launched = false;
        Logger.log("shutOff ar");
    }

    class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        SurfaceHolder holder;
        Camera camera;
        Context context;

        public CameraPreview(Context context) {
            super(context);
            this.context = context;
            holder = getHolder();
            holder.addCallback(this);
            // The push-buffers surface type is needed on older platform releases for camera frames
            // to reach the surface; newer releases ignore it.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.log("cameraPreview.surfaceChanged");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // An exception from the no-argument open leads to the reflective fallback below.
            try {
                camera = Camera.open();
            } catch (Exception e) {
                Logger.log("相机open()方法有问题:" + e);
                try {
                    // The fallback looks up getNumberOfCameras and open(int) by reflection and
                    // opens the last index, for example index 1 when two cameras are reported.
                    final Class cameraClass = Class.forName("android.hardware.Camera");
                    Method m_getNumberOfCameras = cameraClass.getDeclaredMethod("getNumberOfCameras");
                    Integer cameraCount = (Integer) m_getNumberOfCameras.invoke(null);
                    Method m_open = cameraClass.getDeclaredMethod("open", int.class);
                    camera = (Camera) m_open.invoke(null, cameraCount - 1);
                } catch (Exception e1) {
                    Logger.log(e1);
                }

            }
            // If camera is still null here, this call throws and the catch leaves camera null, so
            // startPreview below is skipped.
            try {
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                Logger.log(e);
                if (camera != null) {
                    camera.release();
                }
                camera = null;
            }
            // Any nonzero orientation value forces the activity to portrait and turns the preview
            // 90 degrees so it shows upright. With a null camera the reflective call fails and is
            // only logged.
            if (FullRMActivity.orientation != 0) {

                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                try {
                    // 相机顺时针旋转90度后，竖屏时才能正常显示
                    final Class cameraClass = Class.forName("android.hardware.Camera");
                    final Method m = cameraClass.getDeclaredMethod("setDisplayOrientation", int.class);
                    m.invoke(camera, 90);
                    Logger.log("相机旋转90度");
                } catch (Exception e) {
                    Logger.log(e);
                }
            } else {
                Logger.log("curOrientation=" + FullRMActivity.orientation);
            }
            if (camera != null) {
                camera.startPreview();
            }
            Logger.log("cameraPreview.surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The preview is stopped before release, and the field is reset so that a recreated
            // surface opens a fresh camera.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
            }
            camera = null;
            Logger.log("cameraPreview.surfaceDestroyed");
        }
    }

}
