package com.nortanex.imclient;

import java.util.Collections;

import tunnel.net.Handshake;
import tunnel.net.MessageFactory;
import tunnel.net.ResilientConnection;

/**
 * The app's IM client: the one ResilientConnection, which sends the handshake (599) with its
 * Handshake's token as soon as the socket is up.
 */
public class ImClient extends ResilientConnection {

    private static volatile ImClient instance;

    private volatile Handshake handshake;

    public static ImClient getInstance() {
        if (instance == null) {
            synchronized (ImClient.class) {
                if (instance == null) {
                    instance = new ImClient();
                }
            }
        }
        return instance;
    }

    private ImClient() {
    }

    @Override
    public void setHandshake(Handshake handshake) {
        super.setHandshake(handshake);
        this.handshake = handshake;
    }

    @Override
    public void onConnected() {
        super.onConnected();
        Handshake current = handshake;
        if (current != null) {
            sendMessage(MessageFactory.newMessage(Collections.singletonMap("token", current.getToken()), (short) 599));
        }
    }

    /**
     * After release the next getInstance makes a new client.
     */
    @Override
    public void release() {
        super.release();
        handshake = null;
        synchronized (ImClient.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
