package com.nortanex.imclient.model.body.wx;

/**
 * Reply to a private message sent (605).
 */
public class WxFriendMsgResp {
}
