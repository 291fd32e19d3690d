/*
 * Stand-in for the Twilio Client SDK's Device (com.twilio.client, not served): only the members
 * AudioClient calls.
 */
package com.twilio.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Device {
    public enum Capability {
        OUTGOING
    }

    private String mCapabilityToken;
    private final Map<Capability, Object> mCapabilities = new HashMap<>();
    private final List<Connection> mConnections = new ArrayList<>();
    private boolean mReleased = false;

    Device(String capabilityToken, DeviceListener listener) {
        mCapabilityToken = capabilityToken;
        mCapabilities.put(Capability.OUTGOING, Boolean.TRUE);
    }

    public void updateCapabilityToken(String capabilityToken) {
        mCapabilityToken = capabilityToken;
    }

    public Map<Capability, Object> getCapabilities() {
        return mCapabilities;
    }

    /**
     * Null once the device is released. The listener hears onConnecting then onConnected, on the
     * main thread, with the returned instance.
     */
    public synchronized Connection connect(Map<String, String> parameters, ConnectionListener listener) {
        if (mReleased || mCapabilityToken == null) {
            return null;
        }
        Connection connection = new Connection(parameters, listener);
        mConnections.add(connection);
        connection.start();
        return connection;
    }

    public synchronized void disconnectAll() {
        for (Connection connection : mConnections) {
            connection.disconnect();
        }
        mConnections.clear();
    }

    public void release() {
        disconnectAll();
        mReleased = true;
    }
}
