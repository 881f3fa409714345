package com.nortanex.imclient.model.body.wx;

/**
 * Handshake reply (600).
 */
public class WxHandshakeResp {
}
