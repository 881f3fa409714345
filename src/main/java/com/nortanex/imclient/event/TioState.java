/*
 * Connection states that TioStateEvent carries to the app: connecting, connected, disconnected and
 * error.
 */
package com.nortanex.imclient.event;

public enum TioState {
    CONNECTING,
    CONNECT,
    DISCONNECT,
    ERROR
}
