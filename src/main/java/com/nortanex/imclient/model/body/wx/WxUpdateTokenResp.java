package com.nortanex.imclient.model.body.wx;

/**
 * Token update reply (761).
 */
public class WxUpdateTokenResp {
}
