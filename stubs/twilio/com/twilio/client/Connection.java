/*
 * Stand-in for the Twilio Client SDK's Connection (com.twilio.client, not served): only the
 * members AudioClient calls. Its events reach the listener on the main thread.
 */
package com.twilio.client;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class Connection {
    private final Map<String, String> mParameters;
    private final ConnectionListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisconnected = false;

    Connection(Map<String, String> parameters, ConnectionListener listener) {
        mParameters = parameters;
        mListener = listener;
    }

    void start() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onConnecting(Connection.this);
                if (!mDisconnected) {
                    mListener.onConnected(Connection.this);
                }
            }
        });
    }

    /**
     * Reports onDisconnected once, later, on the main thread.
     */
    public synchronized void disconnect() {
        if (mDisconnected) {
            return;
        }
        mDisconnected = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisconnected(Connection.this);
            }
        });
    }

    @Override
    public String toString() {
        return "Connection " + mParameters;
    }
}
