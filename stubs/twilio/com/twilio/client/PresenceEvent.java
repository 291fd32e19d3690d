/*
 * Stand-in for the Twilio Client SDK's PresenceEvent (com.twilio.client, not served). The
 * stand-in sends no presence events; AudioClient only logs one with toString().
 */
package com.twilio.client;

public class PresenceEvent {
}
