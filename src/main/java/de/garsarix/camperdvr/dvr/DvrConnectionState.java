/*
 * Lists the connection and preview phases the DVR service connector reports.
 */
package de.garsarix.camperdvr.dvr;

public enum DvrConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, CALLBACKS_REGISTERED, PREVIEW_STARTING, PREVIEW_ACTIVE, RECONNECTING, ERROR
}
