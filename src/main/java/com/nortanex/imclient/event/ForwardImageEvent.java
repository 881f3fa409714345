package com.nortanex.imclient.event;

/**
 * Asks the chat screens to forward the image message id of the chat link chatLinkId.
 */
public class ForwardImageEvent {
    public final String chatLinkId;
    public final String id;

    public ForwardImageEvent(String chatLinkId, String id) {
        this.chatLinkId = chatLinkId;
        this.id = id;
    }
}
