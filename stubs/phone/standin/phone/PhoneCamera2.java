/*
 * Stand-in for the phone's cameras as camera2 sees them (CameraManager has none on Robolectric's device): install()
 * lists the back ("0", with a flash) and front ("1") cameras of PhoneCamera with their characteristics (facing,
 * orientation, flash, digital zoom, active array 1280x960, hardware level, outputs, and stream configurations:
 * YUV_420_888 and SurfaceHolder up to 1280x960, JPEG 1280x960 and 640x480). An opened device (Robolectric's
 * CameraDeviceImpl) configures the capture sessions asked for, on the calling thread's looper when no handler is
 * given, as on a phone; the sessions film through PhoneCaptureSession into PhoneImageReader. Registered in
 * src/test/resources/robolectric.properties.
 */
package standin.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.List;

@Implements(CameraDeviceImpl.class)
public class PhoneCamera2 extends ShadowCameraDeviceImpl {
    private static final int BLOB = 0x21; // JPEG, as the configurations name it
    private static final Size[] SIZES = {new Size(1280, 960), new Size(640, 480), new Size(320, 240)};

    /** The back and front cameras in the CameraManager (again, after a previous install). */
    public static void install(Context context) {
        ShadowCameraManager.reset();
        ShadowCameraManager manager = shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
        manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90, true));
        manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false));
    }

    private static CameraCharacteristics characteristics(int facing, int orientation, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, flash ? 10f : 0f);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 3f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 960));
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC, 3);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : SIZES) {
            map.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size);
        }
        map.addOutputSize(BLOB, SIZES[0]).addOutputSize(BLOB, SIZES[1]);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }

    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
            Handler handler) throws CameraAccessException {
        // Robolectric's posts to the handler given.
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
