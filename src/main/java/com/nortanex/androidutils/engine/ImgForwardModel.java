package com.nortanex.androidutils.engine;

/**
 * The message behind a viewer page, for forwarding it: its chat link and message id.
 */
public class ImgForwardModel {

    private final String chatLinkId;
    private final String id;

    public ImgForwardModel(String chatLinkId, String id) {
        this.chatLinkId = chatLinkId;
        this.id = id;
    }

    public String getChatLinkId() {
        return chatLinkId;
    }

    public String getId() {
        return id;
    }
}
