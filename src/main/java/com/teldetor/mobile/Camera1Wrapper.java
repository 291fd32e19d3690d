/*
 * Adapts the legacy android.hardware.Camera API to the CameraWrapper interface. initCamera opens
 * each camera once to record its preview formats, flash, focus, sizes, fps ranges and zoom limits,
 * then releases it. openCamera reopens the camera chosen by mCameraId and negotiates picture size,
 * preview size and fps range by trying candidates until setParameters accepts one, then sizes a
 * single preview buffer from the result. startPreview streams frames through that one reused
 * buffer to mCallback, and takePhoto runs an optional auto-focus with a timeout posted to
 * mBackgroundHandler, takes a JPEG and restarts preview. The mTakingPhoto and
 * mAutoFocusTakingPhoto flags track that photo sequence, and the zoom, flash and photo methods
 * need openCamera to have succeeded first.
 */
package com.teldetor.mobile;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class Camera1Wrapper extends CameraWrapper.Common implements CameraWrapper.Interface, Camera.AutoFocusCallback, Camera.ShutterCallback, Camera.PreviewCallback, Camera.PictureCallback, Camera.ErrorCallback {
    /**
     * Milliseconds to wait for an auto-focus result before handleMessage gives up on the photo,
     * since sendEmptyMessageDelayed takes its delay in milliseconds.
     */
    private final static int AUTOFOCUS_TIMEOUT = 10000;
    /**
     * Message id posted to mBackgroundHandler to arm the auto-focus timeout; it is cleared by
     * onShutter, onPictureTaken or closeCamera and handled in handleMessage.
     */
    private final static int MESSAGE_AUTOFOCUS = 20;

    /**
     * Models, matched exactly against Build.MODEL, for which initCamera never picks YV12 as the
     * preview format.
     */
    private final static String[] COLORSPACE_BUGGY_DEVICE_LIST = {
            "SAMSUNG-SGH-I747",
            "ODROID-U2",
            "GT-I9100",
            "GT-N7000",
    };

    /**
     * Models, matched exactly against Build.MODEL, for which initCamera leaves continuous-video
     * focus out of its wished focus modes.
     */
    private final static String[] FOCUSMODE_CONTINUOUSVIDEO_BUGGY_DEVICE_LIST = {
            "GT-I9100",
    };

    /**
     * Open camera, or null when closed; several methods such as the zoom, flash and photo paths
     * call through it without a null check.
     */
    private Camera mCamera;
    /**
     * Single buffer handed to the camera for preview frames and re-queued after each frame;
     * mBufferSize holds its length so allocatesBuffer can skip reallocating.
     */
    private byte[] mVideoBuffer;
    private int mBufferSize = 0;
    /**
     * Cleared at each start or stop so the first frame of every preview run fires onVideoStarted
     * exactly once.
     */
    private boolean mVideoStarted = false;
    /**
     * True from takePhoto until restartPreview; setFlash is ignored while it is set.
     */
    private boolean mTakingPhoto = false;
    /**
     * Set when the first focus result leads to takePicture, so further onAutoFocus calls do
     * nothing until restartPreview clears it.
     */
    private boolean mAutoFocusTakingPhoto = false;
    /**
     * Requested flash state; updateFlash maps true to info.flashModeOn and false to
     * info.flashModeOff.
     */
    private boolean mIsFlashEnabled = false;

    Camera1Wrapper() {

    }

    /**
     * Opens each camera once to read its capabilities, then releases it. A camera that fails to
     * open is logged and left out of mCamerasInfo. Returns whether a camera is usable.
     */
    boolean initCamera() {
        final int count = Camera.getNumberOfCameras();
        Log.i("Cameras count: " + count);
        for (int i = 0; i < count; ++i) {
            final CameraWrapper.CameraInfo info = new CameraWrapper.CameraInfo();
            info.id = String.valueOf(i);
            Log.i("ID: " + info.id);
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, camInfo);
            // Every facing other than front counts as back.
            info.location = camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraWrapper.CAMERA_LOCATION_FRONT : CameraWrapper.CAMERA_LOCATION_BACK;
            Log.i("Location: " + info.location);
            CameraWrapper.Size bigPhotoSize = null;

            // Open failures throw RuntimeException, which leaves camera null so the camera is
            // logged and skipped.
            Camera camera = null;
            try {
                camera = Camera.open(i);
            } catch (RuntimeException e) {
                // Camera unavailable, reported below
            }
            if (camera == null) {
                Log.e("Unable to open Camera " + i);
            } else {
                Camera.Parameters params = camera.getParameters();
                info.supportedPreviewFormats = params.getSupportedPreviewFormats();
                for (Integer fmt : info.supportedPreviewFormats) {
                    Log.i("SupportedPreviewFormat: " + CameraWrapper.cameraFormatIdToString(fmt));
                }
                boolean colorspaceBuggyDevice = false;
                for (final String buggyDevice : COLORSPACE_BUGGY_DEVICE_LIST) {
                    if (buggyDevice.contentEquals(Build.MODEL)) {
                        colorspaceBuggyDevice = true;
                    }
                }
                boolean focusModeContinuousVideoBuggyDevice = false;
                for (final String buggyDevice : FOCUSMODE_CONTINUOUSVIDEO_BUGGY_DEVICE_LIST) {
                    if (buggyDevice.contentEquals(Build.MODEL)) {
                        focusModeContinuousVideoBuggyDevice = true;
                    }
                }
                // Use favorite color space
                if (info.supportedPreviewFormats.contains(ImageFormat.YUV_420_888)) {
                    // Preference order is YUV_420_888, then YV12 unless the model is listed, then
                    // YUY2.
                    info.previewFormat = ImageFormat.YUV_420_888;
                } else if (info.supportedPreviewFormats.contains(ImageFormat.YV12) && !colorspaceBuggyDevice) {
                    // Some devices have some colorspace mismatch beetween yuv pixels and yuv buffer
                    info.previewFormat = ImageFormat.YV12;
                } else if (info.supportedPreviewFormats.contains(ImageFormat.YUY2)) {
                    info.previewFormat = ImageFormat.YUY2;
                } else {
                    // NV21 is the fallback and is chosen without checking the supported list.
                    info.previewFormat = ImageFormat.NV21;
                }
                Log.i("PreviewFormat: " + CameraWrapper.cameraFormatIdToString(info.previewFormat));

                info.supportedFlashModes = params.getSupportedFlashModes();
                // Flash counts as supported only when torch or on mode exists, with torch
                // preferred; a list holding neither leaves flashSupported false and flashModeOn as
                // off. The off state prefers auto when offered. A null or empty list sets none of
                // these fields here.
                if (info.supportedFlashModes != null && !info.supportedFlashModes.isEmpty()) {
                    info.flashSupported = true;
                    if (info.supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        info.flashModeOn = Camera.Parameters.FLASH_MODE_TORCH;
                    } else if (info.supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        info.flashModeOn = Camera.Parameters.FLASH_MODE_ON;
                    } else {
                        info.flashModeOn = Camera.Parameters.FLASH_MODE_OFF;
                        info.flashSupported = false;
                    }
                    if (info.supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        info.flashModeOff = Camera.Parameters.FLASH_MODE_AUTO;
                    } else {
                        info.flashModeOff = Camera.Parameters.FLASH_MODE_OFF;
                    }
                }

                info.supportedFocusModes = params.getSupportedFocusModes();
                info.focusMode = null;
                if (info.supportedFocusModes != null && !info.supportedFocusModes.isEmpty()) {
                    for (final String mode : info.supportedFocusModes) {
                        Log.i("SupportedFocusMode: " + mode);
                    }
                    // Wished modes in order: continuous video (skipped on listed models),
                    // continuous picture, auto; the first one the camera supports becomes
                    // focusMode.
                    final List<String> wishedFocusModes = new ArrayList<>();
                    if (!focusModeContinuousVideoBuggyDevice) {
                        wishedFocusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                    wishedFocusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    wishedFocusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
                    for (final String wishedFocusMode : wishedFocusModes) {
                        if (info.supportedFocusModes.contains(wishedFocusMode)) {
                            info.focusMode = wishedFocusMode;
                            break;
                        }
                    }
                    // Because autoFocusSupported is true exactly when focusMode was found,
                    // takePhoto and restartPreview can call focusMode.equals once they have
                    // checked autoFocusSupported.
                    info.autoFocusSupported = info.focusMode != null;
                } else {
                    info.autoFocusSupported = false;
                }

                List<Camera.Size> previewSizesList = params.getSupportedPreviewSizes();
                // Ratio is height over width, so the default 0.75 matches a size like 640x480;
                // only a square 1392x1392 preview size switches it to 1.0.
                info.videoAspectRatio = 0.75F;
                List<Float> aspectRatios = new ArrayList<>();
                for (Camera.Size s : previewSizesList) {
                    info.previewSizes.add(new CameraWrapper.Size(s.width, s.height));
                    float ratio = (float) s.height / (float) s.width;
                    Log.i("SupportedPreviewSize: " + s.width + "x" + s.height + " ratio: " + ratio);
                    if (!aspectRatios.contains(ratio)) {
                        aspectRatios.add(ratio);
                    }
                    if (s.width == 1392 && s.width == s.height) {
                        info.videoAspectRatio = 1.0F;
                        Log.w("This camera is using an 1:1 aspect ratio");
                    }
                }

                //Gets the photo informations
                List<Camera.Size> photoSizesList = params.getSupportedPictureSizes();
                if (photoSizesList != null) {
                    for (Camera.Size s : photoSizesList) {
                        // A size counts as small if either side is under 1280, so 1920x1080 is
                        // small. Among small sizes bigPhotoSize keeps one that beats the current
                        // pick on both sides; for example with 640x480 then 1920x1080 it ends as
                        // 1920x1080.
                        if (s.width < 1280 || s.height < 1280) {
                            if (bigPhotoSize == null || (s.width > bigPhotoSize.width && s.height > bigPhotoSize.height)) {
                                bigPhotoSize = new CameraWrapper.Size(s);
                            }
                            continue;
                        }
                        info.photoSizes.add(new CameraWrapper.Size(s));
                    }
                    // With no size of 1280x1280 or larger, the best small size becomes the only
                    // photo size; otherwise only the large sizes are kept and sorted with Size's
                    // own ordering. A null picture size list adds nothing, leaving openCamera to
                    // fall back to the driver's size.
                    if (info.photoSizes.size() < 1 && bigPhotoSize != null) {
                        info.photoSizes.add(bigPhotoSize);
                    } else {
                        Collections.sort(info.photoSizes);
                    }
                }

                List<int[]> fpsRangesList = params.getSupportedPreviewFpsRange();
                if (fpsRangesList != null) {
                    for (int[] range : fpsRangesList) {
                        CameraWrapper.FpsRange fpsRange = new CameraWrapper.FpsRange(range);
                        // Duplicates are detected through FpsRange equality, so each range is
                        // stored once.
                        if (!info.fpsRanges.contains(fpsRange)) {
                            info.fpsRanges.add(fpsRange);
                            Log.i("SupportedPreviewFrameRates: " + fpsRange);
                        }
                    }
                }

                //Gets the zoom information
                info.zoomSupported = params.isZoomSupported();
                Log.i("ZoomSupported: " + (info.zoomSupported ? "yes" : "no"));
                info.smoothZoomSupported = params.isSmoothZoomSupported();
                Log.i("SmoothZoomSupported: " + (info.smoothZoomSupported ? "yes" : "no"));
                info.zoomMax = params.getMaxZoom();
                Log.i("MaxZoom: " + info.zoomMax);

                // Released before storing the info, so probing leaves no camera held; only cameras
                // that opened end up in mCamerasInfo.
                camera.release();
                mCamerasInfo.add(info);
            }
        }
        // False when no camera could be opened, including a device that reports zero cameras.
        return !mCamerasInfo.isEmpty();
    }

    /**
     * Opens the camera chosen by mCameraId and writes the negotiated format and preview size into
     * paramsOutput. Any RuntimeException from opening, from a setParameters call outside the trial
     * loops, or from parsing the id ends in the catch below and returns false. Success is reported
     * to mCallback.onCameraOpened before returning true.
     */
    @Override
    public boolean openCamera(VisioParameters paramsInput, VisioParameters paramsOutput) {
        try {
            Log.i("Use camera ID: " + mCameraId);
            if (mCameraId == null) {
                return false;
            }
            // The id is the decimal camera index stored by initCamera; a non-numeric id throws
            // NumberFormatException, a RuntimeException caught below.
            mCamera = Camera.open(Integer.parseInt(mCameraId));
            mCamera.setErrorCallback(this);
            // Rotates the preview display by 180 degrees when
            // Log.useReverseLandscapeScreenOrientation is set.
            mCamera.setDisplayOrientation(Log.useReverseLandscapeScreenOrientation ? 180 : 0);
            final CameraWrapper.CameraInfo info = getCameraInfo(mCameraId);

            final Camera.Parameters params = mCamera.getParameters();
            params.setPreviewFormat(info.previewFormat);
            Log.i("PreviewFormat: " + info.previewFormat);
            // The output parameters get the frame layout that matches the preview format chosen in
            // initCamera.
            paramsOutput.setCameraFormat(VisioParameters.convertCameraToVideoFormat(info.previewFormat));

            // Picture size
            boolean foundPictureSize = false;
            // Sizes are tried in photoSizes order and the first one setParameters accepts wins. A
            // rejected size stays in params until the next attempt or the fallback below replaces
            // it.
            for (final CameraWrapper.Size supportedPictureSize : info.photoSizes) {
                params.setPictureSize(supportedPictureSize.width, supportedPictureSize.height);
                try {
                    mCamera.setParameters(params);
                    foundPictureSize = true;
                    Log.i("PictureSize: " + supportedPictureSize.width + "x" + supportedPictureSize.height);
                    break;
                } catch (final RuntimeException e) {
                    Log.w("Picture size " + supportedPictureSize + " isn't supported by Camera");
                    continue;
                }
            }
            if (!foundPictureSize) {
                Log.c("No supported picture size found");
                // Puts the driver's current picture size back into params so the later
                // setParameters calls do not carry a rejected size.
                final Camera.Size driverPictureSize = mCamera.getParameters().getPictureSize();
                params.setPictureSize(driverPictureSize.width, driverPictureSize.height);
            }

            // Preview size
            final List<CameraWrapper.Size> compatiblePreviewSizes = CameraWrapper.getCompatiblePreviewSizes(info, paramsInput);
            boolean foundPreviewSize = false;
            // Same trial pattern as the picture size; only an accepted size is copied into
            // paramsOutput.
            for (final CameraWrapper.Size supportedPreviewSize : compatiblePreviewSizes) {
                params.setPreviewSize(supportedPreviewSize.width, supportedPreviewSize.height);
                try {
                    mCamera.setParameters(params);
                    foundPreviewSize = true;
                    Log.i("Preview size: " + supportedPreviewSize);
                    paramsOutput.setWidth(supportedPreviewSize.width);
                    paramsOutput.setHeight(supportedPreviewSize.height);
                    break;
                } catch (final RuntimeException e) {
                    Log.w("Preview size " + supportedPreviewSize + " isn't supported by Camera");
                    continue;
                }
            }
            if (!foundPreviewSize) {
                // Only logged. paramsOutput keeps its previous width and height, which still
                // drive the buffer size below.
                Log.c("No supported video size found");
                final Camera.Size driverPreviewSize = mCamera.getParameters().getPreviewSize();
                // Puts the driver's current preview size back into params so the next
                // setParameters call does not carry a rejected size.
                params.setPreviewSize(driverPreviewSize.width, driverPreviewSize.height);
            }

            // JPEG quality
            params.setJpegQuality(100);
            Log.i("JPEGQuality: 100");

            // Automatic white balance
            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            // This call is outside any inner try, so a rejection here makes openCamera return
            // false through the outer catch.
            mCamera.setParameters(params);
            Log.i("WhiteBalance: auto");

            // Preview FPS range
            final int desiredFps = paramsInput.getFps() * 1000;
            final List<CameraWrapper.FpsRange> availableFpsRanges = new ArrayList<>(info.fpsRanges);
            final int availableRangesCount = availableFpsRanges.size();
            // fitCount is the number of ranges whose minimum reaches the wanted rate.
            int fitCount = 0;
            for (int i = 0; i < availableRangesCount; ++i) {
                if (availableFpsRanges.get(i).min >= desiredFps) {
                    ++fitCount;
                }
            }
            List<CameraWrapper.FpsRange> sortedFpsRanges = new ArrayList<>();
            // Selection sort: each pass moves the fitting range with the largest getDistance()
            // from availableFpsRanges to sortedFpsRanges. For example, wanting 15 fps with ranges
            // 7500-30000, 15000-30000 and 30000-30000, the last two are ordered first and
            // 7500-30000 follows.
            while (sortedFpsRanges.size() < fitCount) {
                CameraWrapper.FpsRange bestRange = null;
                for (int i = 0, n = availableFpsRanges.size(); i < n; ++i) {
                    CameraWrapper.FpsRange range = availableFpsRanges.get(i);
                    if (range.min >= desiredFps && (bestRange == null || range.getDistance() > bestRange.getDistance())) {
                        bestRange = range;
                    }
                }
                availableFpsRanges.remove(bestRange);
                sortedFpsRanges.add(bestRange);
            }
            // Add other ranges
            fitCount = sortedFpsRanges.size() + availableFpsRanges.size();
            while (sortedFpsRanges.size() < fitCount) {
                CameraWrapper.FpsRange otherBestRange = null;
                for (int i = 0, n = availableFpsRanges.size(); i < n; ++i) {
                    CameraWrapper.FpsRange otherRange = availableFpsRanges.get(i);
                    if (otherBestRange == null || otherRange.getDistance() > otherBestRange.getDistance()) {
                        otherBestRange = otherRange;
                    }
                }
                availableFpsRanges.remove(otherBestRange);
                sortedFpsRanges.add(otherBestRange);
            }
            // Test & select first compatible range
            boolean foundPreviewFpsRange = false;
            // Ranges are tried in sorted order until setParameters accepts one.
            for (final CameraWrapper.FpsRange range : sortedFpsRanges) {
                params.setPreviewFpsRange(range.min, range.max);
                try {
                    mCamera.setParameters(params);
                    foundPreviewFpsRange = true;
                    Log.i("PreviewFpsRange: " + range);
                    break;
                } catch (final RuntimeException e) {
                    Log.i("PreviewFpsRange " + range + " isn't supported by Camera");
                    continue;
                }
            }
            // Only logged; openCamera still goes on and succeeds.
            if (!foundPreviewFpsRange) {
                Log.c("No supported video FPS range found");
            }

            // Bytes per frame from the output size; for example 640x480 at 12 bits per pixel gives
            // 640*480*12/8 = 460800.
            allocatesBuffer((paramsOutput.getWidth() * paramsOutput.getHeight() * paramsOutput.getCameraFormatBitsPerPixel()) / 8);

            if (mCallback != null) {
                mCallback.onCameraOpened();
            }

            return true;
        } catch (final RuntimeException e) {
            Log.e("Unable to open camera " + mCameraId);
            Log.e(e);
            return false;
        }
    }

    /**
     * Reallocates only when the size changes, so reopening with the same preview size reuses the
     * existing array.
     */
    private void allocatesBuffer(int estimatedBuffSize) {
        Log.d("Allocate buffer with " + estimatedBuffSize);
        if (estimatedBuffSize != mBufferSize) {
            mBufferSize = estimatedBuffSize;
            mVideoBuffer = new byte[estimatedBuffSize];
        }
    }

    @Override
    public void closeCamera() {
        if (mCamera == null) {
            return;
        }
        // A photo still focusing is dropped with the camera, so its timeout must not fire.
        mBackgroundHandler.removeMessages(MESSAGE_AUTOFOCUS);
        // Nulling mCamera makes isOk false and lets the null-guarded methods and callbacks return
        // early.
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void releaseCamera() {
        // Same as closeCamera.
        closeCamera();
    }

    @Override
    public boolean startPreview() {
        // Needs an open camera and a surface still held by mSurfaceHolder; otherwise nothing
        // starts and false is returned.
        if (mCamera == null || mSurfaceHolder == null || mSurfaceHolder.get() == null) {
            return false;
        }
        // Resets the photo and video flags so the new run reports onVideoStarted again and no
        // earlier photo state blocks setFlash or onAutoFocus.
        mVideoStarted = false;
        mAutoFocusTakingPhoto = false;
        mTakingPhoto = false;
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder.get());
        } catch (IOException ex) {
            // Only logged; preview is started anyway.
            Log.e(ex);
        }
        mCamera.setPreviewCallbackWithBuffer(this);
        // Only this one buffer is queued, so the camera can deliver the next frame only after
        // onPreviewFrame re-queues it.
        mCamera.addCallbackBuffer(mVideoBuffer);
        mCamera.startPreview();
        // Flash and focus mode are applied once preview is running.
        updateFlash();
        setAutoFocus();

        return true;
    }

    @Override
    public void stopPreview() {
        if (mCamera == null) {
            return;
        }
        // The buffer callback is cleared before stopping so no further frames reach
        // onPreviewFrame.
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.stopPreview();
        mVideoStarted = false;
        if (mCallback != null) {
            mCallback.onVideoStopped();
        }
    }

    @Override
    public void resetZoom() {
        // zoomMin is truncated to int before being applied.
        setAbsoluteZoom((int) getCameraInfo().zoomMin);
    }

    @Override
    public boolean setAbsoluteZoom(int zoom) {
        // No range check here; an out-of-range value is left to the driver, and its rejection
        // returns false.
        Camera.Parameters params = mCamera.getParameters();
        params.setZoom(zoom);
        Log.i("Zoom: " + zoom);

        try {
            mCamera.setParameters(params);
            return true;
        } catch (RuntimeException e) {
            Log.e("Unable to set zoom " + zoom);
            return false;
        }
    }

    @Override
    public boolean setRelativeZoom(int modification) {
        Camera.Parameters params = mCamera.getParameters();
        // Steps by exactly one whatever the size of modification, and zero counts as a step down.
        // For example, zoom 5 with modification 3 becomes 6, then is clamped into
        // zoomMin..zoomMax.
        int zoomValue = params.getZoom() + (modification > 0 ? 1 : -1);
        final CameraWrapper.CameraInfo info = getCameraInfo();
        if ((float) zoomValue > info.zoomMax) {
            zoomValue = (int) info.zoomMax;
        } else if ((float) zoomValue < info.zoomMin) {
            zoomValue = (int) info.zoomMin;
        }

        params.setZoom(zoomValue);
        Log.i("Zoom: " + zoomValue);
        try {
            mCamera.setParameters(params);
            return true;
        } catch (RuntimeException e) {
            Log.e("Unable to set zoom " + zoomValue);
            return false;
        }
    }

    private void setAutoFocus() {
        final CameraWrapper.CameraInfo info = getCameraInfo();
        // Applies the focus mode chosen in initCamera.
        if (info.focusMode != null) {
            setFocusMode(info.focusMode);
        } else {
            Log.e("No focus mode available");
        }
    }


    @Override
    public boolean isTakingPhoto() {
        return mTakingPhoto;
    }

    @Override
    public void takePhoto() {
        Log.d("start taking photo");
        mTakingPhoto = true;
        if (mCallback != null) {
            mCallback.onPictureStarted();
        }

        final CameraWrapper.CameraInfo info = getCameraInfo();
        // Only FOCUS_MODE_AUTO runs a focus pass and arms the timeout; continuous modes and
        // cameras without auto-focus go straight to the picture.
        if (info.autoFocusSupported && info.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            mCamera.autoFocus(this);
            mBackgroundHandler.sendEmptyMessageDelayed(MESSAGE_AUTOFOCUS, AUTOFOCUS_TIMEOUT);
        } else {
            // Calls the focus callback directly so both paths share the same picture step.
            onAutoFocus(true, mCamera);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.i("onAutoFocus " + (success ? "succeeded" : "failed") + " taking photo " + (mAutoFocusTakingPhoto ? "yes" : "no"));
        // Once a picture has been requested, later focus results are ignored; the success value
        // itself does not change the outcome.
        if (mAutoFocusTakingPhoto) {
            return;
        }
        mAutoFocusTakingPhoto = true;
        takePictureAfterFocus();
        Log.d("takePicture");
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Registered as the JPEG callback in takePictureAfterFocus, so data holds the encoded
        // picture.
        Log.d("onPictureTaken " + data.length + " bytes");
        mBackgroundHandler.removeMessages(MESSAGE_AUTOFOCUS);
        if (mCallback != null) {
            mCallback.onPictureReceived(data);
        }
        // The legacy API stops preview after taking a picture, so preview and the frame buffer are
        // set up again here.
        restartPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCamera == null) {
            return;
        }
        // The first frame of a run reports onVideoStarted.
        if (!mVideoStarted) {
            mVideoStarted = true;
            if (mCallback != null) {
                mCallback.onVideoStarted();
            }
        }
        if (mCallback != null) {
            mCallback.onVideoReceived(data);
        }
        // data is the single mVideoBuffer; re-queuing lets the camera overwrite it with the next
        // frame, so a callback that keeps frame data must copy it before returning.
        mCamera.addCallbackBuffer(mVideoBuffer);
    }

    @Override
    public void onShutter() {
        // The shutter firing means capture is under way, so the auto-focus timeout is cancelled.
        mBackgroundHandler.removeMessages(MESSAGE_AUTOFOCUS);
    }

    public synchronized boolean isOk() {
        // True while a camera is open.
        return mCamera != null;
    }

    private void takePictureAfterFocus() {
        if (mCamera == null) {
            return;
        }
        try {
            // Frame delivery is stopped before capture so the preview buffer is not used while
            // taking the picture.
            mCamera.setPreviewCallbackWithBuffer(null);
            // Registers this object as shutter and JPEG callback, with no raw or postview
            // callback.
            mCamera.takePicture(this, null, null, this);
        } catch (final RuntimeException e) {
            Log.e(e);
            // A failed capture still runs restartPreview so the photo flags reset and preview
            // resumes.
            restartPreview();
        }
    }

    /**
     * Shared end of every photo attempt: called after a JPEG, after the auto-focus timeout and
     * after a failed takePicture. It clears both photo flags, cancels a pending focus pass in auto
     * mode, reports onPictureStopped and restarts preview with the buffer queued again.
     */
    private void restartPreview() {
        mAutoFocusTakingPhoto = false;
        final CameraWrapper.CameraInfo info = getCameraInfo();
        if (info.autoFocusSupported && info.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            mCamera.cancelAutoFocus();
        }
        mTakingPhoto = false;
        if (mCallback != null) {
            mCallback.onPictureStopped();
        }
        mCamera.setPreviewCallbackWithBuffer(this);
        mCamera.addCallbackBuffer(mVideoBuffer);
        mCamera.startPreview();
    }

    private void setFocusMode(final String focusMode) {
        // A null mode or a camera without auto-focus leaves focus untouched.
        if (focusMode == null) {
            return;
        }
        final CameraWrapper.CameraInfo info = getCameraInfo();
        if (!info.autoFocusSupported) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (!focusMode.equals(params.getFocusMode())) {
            params.setFocusMode(focusMode);
        }
        try {
            // A failure is only logged and the driver's current focus mode stays.
            mCamera.setParameters(params);
            Log.i("FocusMode: " + focusMode);
        } catch (RuntimeException e) {
            Log.e("Unable to set focus mode " + focusMode);
        }
    }

    @Override
    public void onError(int error, Camera camera) {
        // Errors are only logged; the camera is neither closed nor reopened here.
        Log.e("Camera error: " + error);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MESSAGE_AUTOFOCUS) {
            Log.w("Auto-focus timeout");
            if (mCallback != null) {
                // A timed-out photo is reported as a null picture before preview restarts.
                mCallback.onPictureReceived(null);
            }
            restartPreview();
            return true;
        }
        return false;
    }

    private void updateFlash() {
        final CameraWrapper.CameraInfo info = getCameraInfo();
        // Cameras without torch or on mode are never touched, so mIsFlashEnabled is only stored
        // for them.
        if (!info.flashSupported) {
            return;
        }
        final Camera.Parameters params = mCamera.getParameters();
        final String currentFlashMode = params.getFlashMode();
        final String flashMode = mIsFlashEnabled ? info.flashModeOn : info.flashModeOff;
        if (!flashMode.equals(currentFlashMode)) {
            params.setFlashMode(flashMode);
        }
        try {
            mCamera.setParameters(params);
            // mCallback hears the new flash mode only after the driver accepts it.
            if (mCallback != null) {
                mCallback.onFlashChanged(flashMode);
            }
            Log.i("Flash mode: " + flashMode);
        } catch (RuntimeException e) {
            Log.e("Unable to set flash mode " + flashMode);
        }
    }

    @Override
    public boolean getFlash() {
        return mIsFlashEnabled;
    }

    @Override
    public void setFlash(boolean enabled) {
        // Requests made while a photo is in progress are dropped without storing the new state.
        if (mTakingPhoto) {
            return;
        }
        mIsFlashEnabled = enabled;
        updateFlash();
    }
}
