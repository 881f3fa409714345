package com.nortanex.imclient.client;

/**
 * Connection state of the IM socket.
 */
public enum IMState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    ERROR
}
