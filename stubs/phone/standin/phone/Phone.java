/*
 * Stand-in for the phone around the app, what Robolectric's device lacks: a back (id 0) and a front (id 1) camera
 * (frames and photos from PhoneCamera, surfaces from PhoneSurfaceView, both registered in robolectric.properties;
 * the same cameras through camera2 from PhoneCamera2, PhoneCaptureSession and PhoneImageReader, registered there too),
 * a connected Wi-Fi network with its type name, a mobile network, playable media, a SIM with its country and IMEI,
 * a GPS with a position, a charged battery, a microphone, and the user's answers to permission requests.
 * Tests and the start call Phone.install(application) once, before launching an activity.
 */
package standin.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Phone {
    public static final String IMEI = "356938035643809";
    public static final double LATITUDE = 48.8584;
    public static final double LONGITUDE = 2.2945;

    private static ShadowActivity.PermissionsRequest sAnswered;
    private static final List<ShadowMediaPlayer> sPlayers = new ArrayList<>();

    private Phone() {
    }

    @SuppressWarnings("deprecation")
    public static void install(Application app) {
        PhoneCamera.reset();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        PhoneCamera2.install(app);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "", true);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE", "LTE",
                false);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(wifi);

        // The ringtone and other sounds: every data source plays for two seconds, on the loudspeaker.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        sPlayers.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sPlayers.add(shadow));

        // The microphone: silence at the recording's pace (44.1 kHz, 16-bit mono).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes / 88);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimCountryIso("fr");
        shadowOf(tm).setNetworkCountryIso("fr");
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setImei(IMEI);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        sAnswered = null;
    }

    /** Whether the loudspeaker plays a sound (a media player is started). */
    public static boolean soundPlaying() {
        for (ShadowMediaPlayer player : sPlayers) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    /** The permission request the activity is waiting on, or null. */
    public static ShadowActivity.PermissionsRequest pendingPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == sAnswered ? null : request;
    }

    /**
     * The user answers the activity's pending permission request; a denied permission then asks for a rationale,
     * as on a phone. Returns false when nothing is pending.
     */
    public static boolean answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = pendingPermissions(activity);
        if (request == null) {
            return false;
        }
        sAnswered = request;
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(permissions[i]);
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], true);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // As the system answers: a result for the activity's permission request, which also ends that request.
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        return true;
    }

    @SuppressWarnings("deprecation")
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        PhoneCamera.addCameraInfo(id, info);
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo network(int type, int subtype, String typeName, String subtypeName, boolean connected) {
        // NetworkInfo's own constructor fails under Robolectric (its static state map is left out), and the
        // shadow's factory leaves the type names unset.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }
}
