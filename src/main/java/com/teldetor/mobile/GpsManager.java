/*
 * Process-wide singleton that feeds device coordinates to WebClient. registerLocationCallback
 * first sends the best cached fix, then subscribes to updates from the GPS and network providers;
 * each later update is forwarded the same way until unregisterLocationCallback removes the
 * subscription. If no provider can be used it may show a GpsDialog, whose outcome returns through
 * the dialog listener methods. These pass it on to this manager's own listener together with the
 * pending join-session flag, which is then cleared.
 */
package com.teldetor.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

public class GpsManager implements LocationListener, GpsDialog.Listener {
    interface Listener {
        void onGpsEnabled(boolean joinSession);
        void onGpsUnchanged();
    }

    public static GpsManager sInstance = new GpsManager();

    private GpsDialog mDialog;
    private boolean mLocationEnabled = false;
    /**
     * Set before registering and handed to the listener once the dialog closes; reset after either
     * dialog outcome.
     */
    private boolean mShouldJoinSession = false;
    private Listener mListener;

    private GpsManager() {
    }

    void setListener(final Listener listener) {
        mListener = listener;
    }

    boolean isLocationEnabled() {
        return mLocationEnabled;
    }
    
    void setShouldJoinSession(final boolean shouldJoinSession) {
        mShouldJoinSession = shouldJoinSession;
    }
    
    boolean shouldJoinSession() {
        return mShouldJoinSession;
    }

    private boolean shouldRequestGpsPermissions() {
        final AppCompatActivity activity = Utils.getCurrentActivity();
        // True only when a current activity exists, the platform is Android 6.0 or later where
        // runtime permissions apply, and fine location is not yet granted.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
               ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings({"MissingPermission"})
    boolean registerLocationCallback(final boolean showDialog) {
        // While permission is still missing, nothing is registered, yet the result reports
        // success.
        if (shouldRequestGpsPermissions()) {
            return true;
        }
        final LocationManager locationManager = (LocationManager) Utils.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // Selection state: the most accurate fix newer than thirty minutes (1,800,000 ms), or
        // failing that the newest older fix.
        long pickedTimestamp = Long.MIN_VALUE;
        float pickedAccuracy = Float.MAX_VALUE;
        Location pickedLocation = null;
        final long thirtyMinutesAgo = System.currentTimeMillis() - (1000 * 60 * 30);
        final List<String> providers = locationManager.getAllProviders();
        boolean hasGps = false;
        boolean hasNetwork = false;
        for (final String provider : providers) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                hasGps = true;
            }
            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                hasNetwork = true;
            }
            final Location loc = locationManager.getLastKnownLocation(provider);
            if (loc == null) {
                continue;
            }
            final float accuracy = loc.getAccuracy();
            final long timestamp = loc.getTime();
            // A recent fix wins when its accuracy radius is smaller. Example: fixes from 5 and 20
            // minutes ago with accuracy 50 and 10 pick the 20-minute one.
            if (timestamp > thirtyMinutesAgo && accuracy < pickedAccuracy) {
                pickedAccuracy = accuracy;
                pickedTimestamp = timestamp;
                pickedLocation = loc;
            } else if (timestamp < thirtyMinutesAgo && pickedAccuracy == Float.MAX_VALUE && timestamp > pickedTimestamp) {
                pickedTimestamp = timestamp;
                pickedLocation = loc;
            }
        }
        if (pickedLocation != null) {
            WebClient.sInstance.sendCoordinates(pickedLocation);
        }
        Log.d("GPS location: " + (hasGps ? "yes" : "no"));
        Log.d("Network location: " + (hasNetwork ? "yes" : "no"));
        boolean locationEnabled = false;
        if (hasGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Asks for updates at most every 10 seconds and after a move of at least 1 metre; they
            // arrive in onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1, this);
            locationEnabled = true;
        }
        if (hasNetwork && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1, this);
            locationEnabled = true;
        }
        // With both providers absent or disabled the caller gets false, and the dialog appears
        // only when requested.
        if (!locationEnabled) {
            if (showDialog) {
                showDialog();
            }
            return false;
        }
        // This class only ever sets the flag to true, never back to false.
        mLocationEnabled = true;
        return true;
    }

    void unregisterLocationCallback() {
        if (shouldRequestGpsPermissions()) {
            return;
        }
        final LocationManager locationManager = (LocationManager) Utils.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // One call removes both the GPS and the network subscriptions, since both use this
        // listener.
        locationManager.removeUpdates(this);
    }

    private void showDialog() {
        // Any earlier dialog is dismissed first, so at most one is open.
        hideDialog();
        mDialog = new GpsDialog(Utils.getCurrentActivity());
        mDialog.setListener(this);
        mDialog.show();
    }

    private void hideDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Received coords update " + location.toString());
        WebClient.sInstance.sendCoordinates(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onDialogGpsClick() {
        hideDialog();
        // Registers again without the dialog, so a still-disabled location does not reopen it.
        registerLocationCallback(false);
        if (mListener != null) {
            mListener.onGpsEnabled(mShouldJoinSession);
        } else {
            Log.w("No listener for GpsManager when enabling GPS");
        }
        // Cleared after each outcome so a later dialog does not reuse a stale join request.
        mShouldJoinSession = false;
    }

    @Override
    public void onDialogGpsCancel() {
        hideDialog();
        if (mListener != null) {
            mListener.onGpsUnchanged();
        } else {
            Log.w("No listener for GpsManager when GPS left unchanged");
        }
        mShouldJoinSession = false;
    }
}
