package com.nortanex.imclient.event;

/**
 * IM connection state for the app; CONNECT follows the handshake reply.
 */
public class TioStateEvent {
    public final TioState state;

    public TioStateEvent(TioState state) {
        this.state = state;
    }
}
