/*
 * Receives every connection event and supplies the config and components; ThreadedForwarder calls
 * these event methods from its executor, and BaseIMClient implements them by fanning out to
 * callbacks.
 */
package com.nortanex.imclient.client;

import java.nio.ByteBuffer;

import tunnel.net.Packet;

interface IMClientContext<P extends Packet> extends IMComponentProvider<P> {

    void onError(Exception error);

    void onData(ByteBuffer buffer);

    void onReceive(P protocol);

    void onConnecting();

    void onSent(P packet);

    void onConnected();

    void onDisconnected();

    void onFailed(P packet);

    void onSendFailed(P packet);

    void release();

    IMConfig getConfig();

    void onHeartbeat();

}
