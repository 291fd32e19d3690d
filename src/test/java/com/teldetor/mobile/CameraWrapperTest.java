package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraWrapperTest {
    @After
    public void release() {
        CameraWrapper.releaseInstance();
    }

    @Test
    public void withoutCamera1TheFakeBackCameraIsUsed() {
        ShadowCamera.clearCameraInfo();
        CameraWrapper.releaseInstance();
        CameraWrapper.createInstance(RuntimeEnvironment.getApplication(), CameraWrapper.CAMERA_CAMERA1);

        assertTrue(CameraWrapper.sInstance instanceof FakeCameraWrapper);
        assertEquals(CameraWrapper.CAMERA_LOCATION_BACK, CameraWrapper.sInstance.getCameraInfo(0).location);
    }

    @Test
    public void camera2BeforeLollipopFallsBackToCamera1() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraWrapper.createInstance(RuntimeEnvironment.getApplication(), CameraWrapper.CAMERA_CAMERA2);

        assertTrue(CameraWrapper.sInstance instanceof Camera1Wrapper);
    }

    @Test
    public void backgroundThreadStopsBeforeApi18() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        CameraWrapper.Common wrapper = new Camera1Wrapper();
        wrapper.startBackgroundThread();
        Thread stop = new Thread(wrapper::stopBackgroundThread);
        stop.start();
        stop.join(5000);

        assertFalse(stop.isAlive());
    }
}
