package com.nortanex.imclient.model.body.wx;

/**
 * Session list item info (709).
 */
public class WxChatItemInfoResp {
}
