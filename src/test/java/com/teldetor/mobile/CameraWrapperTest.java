package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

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
}
