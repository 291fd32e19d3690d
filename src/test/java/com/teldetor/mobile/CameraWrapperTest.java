package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.SessionConfiguration;
import android.util.Size;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraWrapperTest {
    // The wrapper holds the surface holder weakly.
    private SurfaceView mSurface;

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

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void camera2ReportsTheFlashModeSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(0x21 /* BLOB: JPEG */, new Size(1280, 960)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        List<String> modes = new ArrayList<>();
        CameraWrapper.releaseInstance();
        CameraWrapper.createInstance(app, CameraWrapper.CAMERA_CAMERA2);
        CameraWrapper.Interface camera = CameraWrapper.sInstance;
        camera.setCameraId("0");
        camera.setCallback((CameraWrapper.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CameraWrapper.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onFlashChanged")) {
                        modes.add((String) args[0]);
                    }
                    return null;
                }));
        mSurface = new SurfaceView(app);
        camera.setSurfaceHolder(mSurface.getHolder());
        camera.startBackgroundThread();
        assertTrue(camera.openCamera(new VisioParameters(), new VisioParameters()));
        for (int i = 0; i < 1000 && field(camera, "mCameraDevice") == null; i++) {
            Thread.sleep(20);
        }
        try {
            camera.startPreview();
        } catch (NullPointerException e) {
            // Robolectric posts the new session to the given handler, and the app gives null (its own thread)
        }
        CameraDevice device = (CameraDevice) field(camera, "mCameraDevice");
        device.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, new ArrayList<>(),
                Runnable::run, (CameraCaptureSession.StateCallback) field(camera, "mPreviewStateCallback")));

        camera.setFlash(true);
        camera.setFlash(false);
        camera.stopBackgroundThread();
        assertEquals(List.of("torch", "off"), modes);
    }
}
