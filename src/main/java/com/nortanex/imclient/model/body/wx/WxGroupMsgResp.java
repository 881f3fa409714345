package com.nortanex.imclient.model.body.wx;

/**
 * Reply to a group message sent (621).
 */
public class WxGroupMsgResp {
}
