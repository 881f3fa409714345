package com.nortanex.imclient.model.body.wx;

/**
 * Private chat message (603).
 */
public class WxFriendChatNtf {
}
