package com.nortanex.imclient.model.body.wx;

/**
 * Group chat message (607).
 */
public class WxGroupChatNtf {
}
