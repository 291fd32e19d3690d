/*
 * Stand-in for the Twilio Client SDK (com.twilio.client, legacy 1.x API), which is not served:
 * only the members AudioClient and Log call.
 */
package com.twilio.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Twilio {
    private static boolean sInitialized = false;

    public interface InitListener {
        void onInitialized();
        void onError(Exception e);
    }

    public static String getVersion() {
        return "1.2.21-standin";
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void shutdown() {
        sInitialized = false;
    }

    /**
     * Answers later, on the main thread, as the SDK does.
     */
    public static void initialize(final Context context, final InitListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    listener.onError(new IllegalArgumentException("Context is null"));
                    return;
                }
                sInitialized = true;
                listener.onInitialized();
            }
        });
    }

    /**
     * Null when the SDK is not initialized.
     */
    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        if (!sInitialized) {
            return null;
        }
        return new Device(capabilityToken, listener);
    }
}
