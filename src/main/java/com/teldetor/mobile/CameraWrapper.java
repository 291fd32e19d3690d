/*
 * Picks and holds one process-wide camera backend and defines the types the backends share.
 * createInstance tries Camera2, then Camera1, then a fake device, releasing each one that fails to
 * initialize before falling back, and stores the first that succeeds in sInstance. releaseInstance
 * releases it and clears the slot, so a later createInstance can build a new one. Callers reach
 * the camera through the Interface methods, get events through Callback and read capabilities from
 * CameraInfo records. Common holds the state and accessors those methods share, including a
 * background HandlerThread whose messages go to handleMessage.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraWrapper {
    /**
     * Pixel format ids. cameraFormatIdToString maps each of them to its name and any other id to
     * an "Unknown" text.
     */
    static final int YV12 = 0x32315659;
    static final int Y8 = 0x20203859;
    static final int RGB_565 = 4;
    static final int YUY2 = 20;
    static final int NV16 = 16;
    static final int NV21 = 17;

    static final int YUV_420_888 = 35;
    static final int YUV_422_888 = 39;
    static final int YUV_444_888 = 40;
    static final int FLEX_RGB_888 = 41;
    static final int FLEX_RGBA_8888 = 42;

    /**
     * Backend selectors for createInstance. A value other than these three builds no backend and
     * leaves sInstance null.
     */
    static final int CAMERA_FAKE = 0;
    static final int CAMERA_CAMERA1 = 1;
    static final int CAMERA_CAMERA2 = 2;

    /**
     * Values for CameraInfo.location, which starts as CAMERA_LOCATION_UNDEFINED.
     */
    static final int CAMERA_LOCATION_UNDEFINED = 0;
    static final int CAMERA_LOCATION_FRONT = 1;
    static final int CAMERA_LOCATION_BACK = 2;
    static final int CAMERA_LOCATION_EXTERNAL = 3;

    /**
     * The single live backend. It is null before createInstance succeeds and after
     * releaseInstance.
     */
    static Interface sInstance;

    /**
     * Returns at once while a backend exists, so switching type needs releaseInstance first.
     * cameraType is rewritten as each attempt fails, so one call can run up to three attempts.
     * When even the fake device fails, sInstance stays null.
     */
    static void createInstance(Context context, int cameraType) {
        if (sInstance != null) return;

        if ((cameraType == CAMERA_CAMERA2) && Utils.runningOnLollipopOrHigher()) {
            Camera2Wrapper camera2Wrapper = new Camera2Wrapper();
            camera2Wrapper.setContext(context);

            Log.i("Trying to initialize a Camera2 device");
            // On success cameraType remains CAMERA_CAMERA2, which keeps the Camera1 and fake
            // blocks below from running.
            if (camera2Wrapper.initCamera())
                sInstance = camera2Wrapper;
            else {
                // A failed backend is released before the next one is tried.
                camera2Wrapper.releaseCamera();
                cameraType = CAMERA_CAMERA1;
            }
        } else if (cameraType == CAMERA_CAMERA2) {
            // Camera2 needs Lollipop; older releases go on with Camera1.
            cameraType = CAMERA_CAMERA1;
        }

        if (cameraType == CAMERA_CAMERA1) {
            Camera1Wrapper camera1Wrapper = new Camera1Wrapper();
            camera1Wrapper.setContext(context);

            Log.i("Trying to initialize a Camera1 device");
            if (camera1Wrapper.initCamera())
                sInstance = camera1Wrapper;
            else {
                camera1Wrapper.releaseCamera();
                cameraType = CAMERA_FAKE;
            }
        }

        if (cameraType == CAMERA_FAKE) {
            FakeCameraWrapper fakeCameraWrapper = new FakeCameraWrapper();
            fakeCameraWrapper.setContext(context);

            Log.i("Trying to initialize a fake device");
            if (fakeCameraWrapper.initCamera()) {
                sInstance = fakeCameraWrapper;
            } else {
                fakeCameraWrapper.releaseCamera();
            }
        }
    }

    static void releaseInstance() {
        if (sInstance == null) return;

        sInstance.releaseCamera();
        sInstance = null;
    }

    static String cameraFormatIdToString(int id) {
        switch (id) {
            case YV12: return "YV12";
            case Y8 : return "Y8";
            case RGB_565: return "RGB_565";
            case YUY2: return "YUY2";
            case NV16: return "NV16";
            case NV21: return "NV21";

            case YUV_420_888: return "YUV_420_888";
            case YUV_422_888: return "YUV_422_888";
            case YUV_444_888: return "YUV_444_888";
            case FLEX_RGB_888: return "FLEX_RGB_888";
            case FLEX_RGBA_8888: return "FLEX_RGBA_8888";
            // Unlisted ids show in decimal and hex, e.g. 255 gives "Unknown (255 / 0xff)".
            default : return "Unknown (" + id + " / 0x" + String.format("%x", id) + ")";
        }
    }

    /**
     * Builds an ordered candidate list, best first, for a photo size. It starts with the listed
     * preview size equal to the photo, then one half of it, then one double it, each only if the
     * camera lists it. Next come those same three sizes computed directly, listed or not, then the
     * narrowest listed size with the photo's ratio, then the narrowest listed size of all.
     * Duplicates can occur: for 1280x720 and listed 1920x1080, 1280x720, 640x360, 320x240 it
     * begins 1280x720, 640x360, 1280x720, 2560x1440, 640x360 and ends 320x240.
     */
    static List<Size> getCompatiblePreviewSizes(CameraInfo cameraInfo, VisioParameters photoParameters) {
        List<Size> results = new ArrayList<>();

        for (Size previewSize : cameraInfo.previewSizes) {
            if ((previewSize.width == photoParameters.getWidth()) && (previewSize.height == photoParameters.getHeight())) {
                results.add(previewSize);
                break;
            }
        }
        for (Size previewSize : cameraInfo.previewSizes) {
            // Shifting left doubles the listed size, so this finds a listed size half the photo in
            // each dimension.
            if (((previewSize.width << 1) == photoParameters.getWidth()) && ((previewSize.height << 1) == photoParameters.getHeight())) {
                results.add(previewSize);
                break;
            }
        }
        for (Size previewSize : cameraInfo.previewSizes) {
            // The right shift drops the low bit, so an odd listed width such as 1281 also matches
            // a photo width of 640.
            if (((previewSize.width >> 1) == photoParameters.getWidth()) && ((previewSize.height >> 1) == photoParameters.getHeight())) {
                results.add(previewSize);
                break;
            }
        }
        // These three are added unconditionally, and one more entry follows at the end, so the
        // list always has at least four entries.
        results.add(new Size(photoParameters.getWidth(), photoParameters.getHeight()));
        results.add(new Size(photoParameters.getWidth() << 1, photoParameters.getHeight() << 1));
        results.add(new Size(photoParameters.getWidth() >> 1, photoParameters.getHeight() >> 1));

        float ratio = Utils.getRatio(photoParameters.getWidth(), photoParameters.getHeight());
        Size minRatioSize = null;
        for (Size previewSize : cameraInfo.previewSizes) {
            // Ratios are compared as floats with ==, so a size counts only when Utils.getRatio
            // returns exactly the same value. The strict < keeps the first of equally narrow
            // sizes.
            if ((Utils.getRatio(previewSize.width, previewSize.height) == ratio) &&
                (minRatioSize == null || previewSize.width < minRatioSize.width)) {
                minRatioSize = previewSize;
            }
        }
        if (minRatioSize != null)
            results.add(minRatioSize);

        // Smallest width overall, keeping the same-ratio size on ties
        Size minSize = minRatioSize;
        for (Size previewSize : cameraInfo.previewSizes) {
            if (minSize == null || previewSize.width < minSize.width) {
                minSize = previewSize;
            }
        }

        // With an empty preview size list both minima stay null, and this adds null as the last
        // entry.
        results.add(minSize);
        return results;
    }

    interface Callback {
        void onCameraOpened();
        void onCameraClosed();
        void onPictureStarted();
        void onPictureStopped();
        void onPictureReceived(byte[] pictureData);
        void onVideoStarted();
        void onVideoStopped();
        void onVideoReceived(byte[] videoData);

        void onFlashChanged(String mode);
    }

    interface Interface {
        void setCallback(Callback callback);
        void setSurfaceHolder(SurfaceHolder surfaceHolder);

        void startBackgroundThread();
        void stopBackgroundThread();

        boolean isTakingPhoto();
        boolean openCamera(VisioParameters paramsInput, VisioParameters paramsOutput);
        void closeCamera();
        void releaseCamera();

        boolean startPreview();
        void stopPreview();
        void takePhoto();

        void resetZoom();
        boolean setAbsoluteZoom(int zoom);
        boolean setRelativeZoom(int relZoom);

        void setCameraId(String cameraId);
        String getCameraId();
        int getCamerasNumber();
        CameraInfo getCameraInfo(int whichCamera);
        CameraInfo getCameraInfo(String cameraId);
        CameraInfo getCameraInfo();
        Map<String, String> getCameraInformation();

        float getVideoAspectRatio();

        void setFlash(boolean on);
        boolean getFlash();
    }

    /**
     * Width and height pair. Ordering compares width first and uses height only to break ties, so
     * 640x480 sorts before 640x720 and both before 800x100. equals matches the same two fields.
     */
    static class Size implements Comparable<Size> {
        final int width;
        final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Copies the dimensions from a legacy Camera API size.
         */
        Size(Camera.Size size) {
            width = size.width;
            height = size.height;
        }

        @Override
        public String toString() {
            return "" + width + "x" + height;
        }

        @Override
        public int compareTo(Size o) {
            if (width == o.width) {
                if (height == o.height)
                    return 0;

                return (height < o.height) ? -1 : 1;
            }

            return (width < o.width) ? -1 : 1;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Size) {
                Size other = (Size) obj;
                return (width == other.width) && (height == other.height);
            }

            return false;
        }
    }

    /**
     * Frame-rate range read from an array, with min at index 0 and max at index 1. An array
     * shorter than two throws ArrayIndexOutOfBoundsException.
     */
    static class FpsRange implements Comparable<FpsRange> {
        final int min;
        final int max;

        FpsRange(int[] range) {
            min = range[0];
            max = range[1];
        }

        /**
         * Span of the range in the stored units, e.g. 15000 for [15000, 30000].
         */
        int getDistance() {
            return max - min;
        }

        @Override
        public String toString() {
            // Integer division by 1000 prints [15000, 30000] as "15-30". Fractions are dropped, so
            // 7500 shows as 7.
            return "" + (min / 1000) + "-" + (max / 1000);
        }

        @Override
        public int compareTo(FpsRange o) {
            // Orders by min, then by max on ties, matching equals.
            if (min == o.min) {
                if (max == o.max)
                    return 0;

                return (max < o.max) ? -1 : 1;
            }

            return (min < o.min) ? -1 : 1;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FpsRange) {
                FpsRange other = (FpsRange) obj;
                return (min == other.min) && (max == other.max);
            }

            return false;
        }
    }

    /**
     * Capabilities of one camera. Common finds a record by matching id, and getCameraInformation
     * and getVideoAspectRatio read from the record of the selected camera.
     */
    static class CameraInfo {
        /**
         * Starts as an empty string, so the id.equals lookups in Common have a non-null receiver
         * until it is reassigned.
         */
        String id = "";
        int location = CAMERA_LOCATION_UNDEFINED;

        int previewFormat = 0;
        int previewFormatForEncoder = 0;
        /**
         * getVideoAspectRatio returns the reciprocal of this value, except that 0 is returned
         * unchanged.
         */
        float videoAspectRatio = 0f;
        List<Integer> supportedPreviewFormats;

        boolean zoomSupported = false;
        boolean smoothZoomSupported = false;
        float zoomMin = 0f;
        float zoomMax = 0f;

        boolean flashSupported = false;
        String flashModeOff;
        String flashModeOn;
        List<String> supportedFlashModes;

        boolean autoFocusSupported = false;
        String focusMode;
        List<String> supportedFocusModes;

        int deviceLevel = 0;
        int maxOutputs = 0;

        final List<Size> surfaceSizes = new ArrayList<>();
        final List<Size> previewSizes = new ArrayList<>();
        final List<Size> photoSizes = new ArrayList<>();
        final List<FpsRange> fpsRanges = new ArrayList<>();
    }

    /**
     * Shared state and accessors for the camera backends: context and surface holder, the
     * CameraInfo records, the callback, the selected camera id, the photo-in-progress flag and the
     * background thread. It implements Handler.Callback, so messages posted to mBackgroundHandler
     * arrive in handleMessage on the background thread.
     */
    static class Common implements Handler.Callback {
        /**
         * Weak references keep this object from holding the context and surface holder alive, so
         * get() can return null once they are collected. Both start empty.
         */
        WeakReference<Context> mContext = new WeakReference<>(null);
        WeakReference<SurfaceHolder> mSurfaceHolder = new WeakReference<>(null);

        final List<CameraInfo> mCamerasInfo = new ArrayList<>();

        Callback mCallback;

        HandlerThread mBackgroundThread;
        Handler mBackgroundHandler;

        String mCameraId;

        boolean mTakingPhoto = false;

        public void setContext(Context context) {
            mContext = new WeakReference<>(context);
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = new WeakReference<>(surfaceHolder);
        }

        public boolean isTakingPhoto() {
            return mTakingPhoto;
        }

        public String getCameraId() {
            return mCameraId;
        }

        public void setCameraId(String cameraId) {
            mCameraId = cameraId;
        }

        public int getCamerasNumber() {
            return mCamerasInfo.size();
        }

        /**
         * Returns null only for an empty list. An index outside a non-empty list throws
         * IndexOutOfBoundsException.
         */
        public CameraInfo getCameraInfo(int whichCamera) {
            return mCamerasInfo.isEmpty() ? null : mCamerasInfo.get(whichCamera);
        }

        /**
         * Linear search by id in which the first match wins. A null or unknown id gives null.
         */
        public CameraInfo getCameraInfo(String cameraId) {
            for (CameraInfo info : mCamerasInfo) {
                if (info.id.equals(cameraId))
                    return info;
            }

            return null;
        }

        /**
         * Looks up the camera chosen by setCameraId. It returns null until an id is set, or when
         * no record carries that id.
         */
        public CameraInfo getCameraInfo() {
            for (CameraInfo info : mCamerasInfo) {
                if (info.id.equals(mCameraId))
                    return info;
            }

            return null;
        }

        /**
         * Reports the selected camera as strings, or returns null when none is selected. max_zoom
         * is cut to an int, so 4.5 becomes "4". flash_modes and focus_modes are left out when the
         * joined list is empty.
         */
        public Map<String, String> getCameraInformation() {
            CameraInfo info = getCameraInfo();
            if (info == null) return null;

            Map<String, String> map = new HashMap<>();
            map.put("formats", Utils.join(info.supportedPreviewFormats, ","));
            map.put("format", String.valueOf(info.previewFormat));
            map.put("zoom", info.zoomSupported ? "1" : "0");
            map.put("smooth_zoom", info.smoothZoomSupported ? "1" : "0");
            map.put("max_zoom", String.valueOf((int)info.zoomMax));
            String flash_modes = Utils.join(info.supportedFlashModes, ",");
            if (!"".equals(flash_modes)) {
                map.put("flash_modes", flash_modes);
            }
            String focus_modes = Utils.join(info.supportedFocusModes, ",");
            if (!"".equals(focus_modes)) {
                map.put("focus_modes", focus_modes);
            }
            return map;
        }

        public float getVideoAspectRatio() {
            CameraInfo info = getCameraInfo();
            // Returns the reciprocal of the stored ratio, e.g. 0.75 gives about 1.333. A stored 0
            // is passed through so that 1f / 0f does not yield Infinity, and a missing camera also
            // gives 0.
            return info == null ? 0f : (info.videoAspectRatio == 0f) ? info.videoAspectRatio : (1f / info.videoAspectRatio);
        }

        /**
         * Each call makes a new thread and overwrites the fields, so each start pairs with one
         * stopBackgroundThread. The handler runs handleMessage on that thread's looper.
         */
        public void startBackgroundThread() {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper(), this);
        }

        /**
         * Needs a prior startBackgroundThread, because mBackgroundThread is used without a null
         * check.
         */
        public void stopBackgroundThread() {
            // quitSafely exists only from API 18. Older releases quit the looper at once instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }
            try {
                // Waits for the looper thread to end. The fields are cleared only when the join
                // completes, so an interrupt leaves them set.
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    }
}
