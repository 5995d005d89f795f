/*
 * Wraps an opened UVC camera and its preview size. start points the preview at a Surface, sets the
 * frame callback and starts preview; stop removes the callback before stopping the preview.
 */
package com.cyvorix.nuc;

import android.view.Surface;

import com.serenegiant.usb.UVCCamera;

/**
 * USB 摄像头视频源：把 UVC 摄像头的预览画到给定 Surface 上，并把每帧（YUV420 半平面，
 * width×height）交给 {@link StreamSession}。
 */
public class UvcVideoSource {

    final UVCCamera camera;
    final int width, height;

    public UvcVideoSource(UVCCamera camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    void start(Surface display, UVCCamera.FrameCallback frames) {
        camera.setPreviewDisplay(display);
        camera.setFrameCallback(frames);
        camera.startPreview();
    }

    void stop() {
        camera.setFrameCallback(null);
        camera.stopPreview();
    }
}
