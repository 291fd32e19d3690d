/*
 * Camera implementation that opens no device. initCamera registers one fixed back-camera
 * description with YV12 preview, two preview sizes and two photo sizes, and no zoom or flash.
 * Every other operation does nothing, or returns a fixed value: false, null, 0, or true for
 * startPreview.
 */
package com.teldetor.mobile;

import android.graphics.ImageFormat;
import android.view.SurfaceHolder;

import java.util.Map;

public class FakeCameraWrapper extends CameraWrapper.Common implements CameraWrapper.Interface {
    //////////////////////////////////////////////// PROTECTED CONSTRUCTOR /////////////////////////////////////////////////////////
    FakeCameraWrapper() {
        super();
    }



    //////////////////////////////////////////////// PROTECTED METHODS /////////////////////////////////////////////////////////////
    boolean initCamera() {
        // Repeated calls keep the single entry instead of adding duplicates, because the list is
        // filled only once.
        if(!mCamerasInfo.isEmpty())
            return true;
        CameraWrapper.CameraInfo cameraInfo = new CameraWrapper.CameraInfo();
        cameraInfo.id = "0";
        Log.i("Camera: " + cameraInfo.id);
        cameraInfo.location = CameraWrapper.CAMERA_LOCATION_BACK;
        Log.i("Location: " + cameraInfo.location);
        cameraInfo.zoomMin = 1f;
        // With zoomSupported false, these bounds only describe the camera. This class never zooms,
        // and both zoom setters return false.
        cameraInfo.zoomMax = 0f;
        Log.i("MaxZoom: " + cameraInfo.zoomMax);
        cameraInfo.zoomSupported = false;
        cameraInfo.flashSupported = false;
        cameraInfo.deviceLevel = 0;
        Log.i("DeviceLevel: " + cameraInfo.deviceLevel);
        cameraInfo.maxOutputs = 0;
        Log.i("MaxOutputs: " + cameraInfo.maxOutputs);
        cameraInfo.previewFormat = ImageFormat.YV12;
        Log.i("PreviewFormat: " + CameraWrapper.cameraFormatIdToString(cameraInfo.previewFormat));

        // Preview sizes are listed smallest first, and photo sizes below are listed largest first.
        cameraInfo.previewSizes.add(new CameraWrapper.Size(320, 240));
        cameraInfo.previewSizes.add(new CameraWrapper.Size(640, 480));

        cameraInfo.videoAspectRatio = (float) 0.75;          //  480/640

        cameraInfo.photoSizes.add(new CameraWrapper.Size(640, 480));
        cameraInfo.photoSizes.add(new CameraWrapper.Size(320, 240));

        mCamerasInfo.add(cameraInfo);
        
        return true;
    }

    @Override
    public void closeCamera() {

    }

    @Override
    public Map<String, String> getCameraInformation() {
        // Returns null instead of a map, so callers that read camera details from this class must
        // handle null.
        return null;
    }

    @Override
    public boolean getFlash() {
        return false;
    }

    @Override
    public float getVideoAspectRatio() {
        return 0;
    }

    @Override
    public boolean isTakingPhoto() {
        return false;
    }

    @Override
    public boolean openCamera(VisioParameters paramsInput, VisioParameters paramsOutput) {
        // Reports failure to open even though initCamera succeeds, so callers that check this
        // result stop before previewing.
        return false;
    }

    @Override
    public void releaseCamera() {

    }

    @Override
    public void resetZoom() {

    }

    @Override
    public boolean setAbsoluteZoom(int value) {
        return false;
    }

    @Override
    public void setFlash(boolean enable) {

    }

    @Override
    public boolean setRelativeZoom(int delta) {
        return false;
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder sh) {

    }

    @Override
    public boolean startPreview() {
        return true;
    }

    @Override
    public void stopPreview() {

    }

    @Override
    public void takePhoto() {

    }
}
