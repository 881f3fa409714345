/*
 * Supplies the codec and handler factories, the state machine and a protocol packet of type P.
 */
package com.nortanex.imclient.client;

import tunnel.net.CodecFactory;
import tunnel.net.HandlerFactory;
import tunnel.net.Packet;
import tunnel.net.StateMachine;

interface IMComponentProvider<P extends Packet> {

    CodecFactory<P> getCodecFactory();

    HandlerFactory<P> getHandlerFactory();

    StateMachine getStateMachine();

    P getProtocol();

}
