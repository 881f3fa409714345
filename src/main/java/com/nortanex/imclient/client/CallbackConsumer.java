/*
 * Applies one event to one callback for BaseIMClient's dispatch loop.
 */
package com.nortanex.imclient.client;

import tunnel.net.Packet;

interface CallbackConsumer<P extends Packet> {
    void accept(IMCallback<P> callback);
}
