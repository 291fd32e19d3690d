/*
 * Stand-in for the Twilio Client SDK's ConnectionListener (com.twilio.client, not served).
 */
package com.twilio.client;

public interface ConnectionListener {
    void onConnecting(Connection connection);
    void onConnected(Connection connection);
    void onDisconnected(Connection connection);
    void onDisconnected(Connection connection, int errorCode, String errorMessage);
}
