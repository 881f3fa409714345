/*
 * Receives connection state changes, send results, raw data, decoded packets and heartbeats;
 * BaseIMClient calls every registered one in registration order.
 */
package com.nortanex.imclient.client;

import java.nio.ByteBuffer;

import tunnel.net.Packet;

public interface IMCallback<P extends Packet> {

    void onConnecting();

    void onError(Exception error);

    void onData(ByteBuffer buffer);

    void onReceive(P packet);

    void onConnected();

    void onSent(P packet);

    void onDisconnected();

    void onSendFailed(P packet);

    void onHeartbeat();

    void onFailed(P packet);
}
