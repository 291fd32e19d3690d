/*
 * Tests of which CameraWrapper implementation createInstance picks for a given camera setup and
 * SDK level, and of two shutdown paths that must not block. The blocking cases run closeCamera or
 * stopBackgroundThread on their own thread, joined with a 5-second limit, so a deadlock fails the
 * assertion instead of hanging the suite. release() clears the static sInstance after every test.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import standin.phone.PhoneCamera2;

@RunWith(RobolectricTestRunner.class)
public class CameraWrapperTest {
    @After
    public void release() {
        CameraWrapper.releaseInstance();
    }

    @Test
    public void withoutCamera1TheFakeBackCameraIsUsed() {
        // With no Camera1 info registered there is no Camera1 device, so a CAMERA1 request must
        // give the fake wrapper, whose camera 0 reports the back location.
        ShadowCamera.clearCameraInfo();
        // Drops any instance left from earlier before creating a new one.
        CameraWrapper.releaseInstance();
        CameraWrapper.createInstance(RuntimeEnvironment.getApplication(), CameraWrapper.CAMERA_CAMERA1);

        assertTrue(CameraWrapper.sInstance instanceof FakeCameraWrapper);
        assertEquals(CameraWrapper.CAMERA_LOCATION_BACK, CameraWrapper.sInstance.getCameraInfo(0).location);
    }

    @Test
    public void camera2BeforeLollipopFallsBackToCamera1() {
        // KITKAT is below Lollipop, where the camera2 API first exists, so with one Camera1 camera
        // registered the CAMERA2 request must give Camera1Wrapper.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraWrapper.createInstance(RuntimeEnvironment.getApplication(), CameraWrapper.CAMERA_CAMERA2);

        assertTrue(CameraWrapper.sInstance instanceof Camera1Wrapper);
    }

    /** The camera service refusing every open, as when the camera is disabled. */
    @Implements(CameraManager.class)
    public static class RefusingCameraManager extends ShadowCameraManager {
        /**
         * Throws before the state callback can be used, so no onOpened, onDisconnected or onError
         * ever reaches the wrapper.
         */
        @Implementation
        protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
                throws CameraAccessException {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
        }
    }

    @Test
    @Config(shadows = RefusingCameraManager.class)
    public void refusedCamera2OpenLetsCloseGo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted so the open gets as far as the camera manager and is refused
        // there.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhoneCamera2.install(app);
        Camera2Wrapper wrapper = new Camera2Wrapper();
        wrapper.setContext(app);
        wrapper.initCamera();
        wrapper.setCameraId("0");
        VisioParameters preview = new VisioParameters();
        preview.setWidth(640);
        preview.setHeight(480);
        // A refused open must make openCamera return false.
        assertFalse(wrapper.openCamera(preview, new VisioParameters()));
        // closeCamera runs on its own thread; if it is still alive after the 5-second join, it is
        // stuck.
        Thread close = new Thread(wrapper::closeCamera);
        close.start();
        close.join(5000);

        assertFalse(close.isAlive());
    }

    @Test
    public void backgroundThreadStopsBeforeApi18() throws Exception {
        // API 17 is one below the 18 in the test's name, where HandlerThread.quitSafely first
        // exists.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        CameraWrapper.Common wrapper = new Camera1Wrapper();
        wrapper.startBackgroundThread();
        Thread stop = new Thread(wrapper::stopBackgroundThread);
        stop.start();
        stop.join(5000);

        assertFalse(stop.isAlive());
    }
}
