package com.nortanex.imclient.model.body.wx;

/**
 * Token update (760), carrying the new token and the one it replaces.
 */
public class WxUpdateTokenReq {
    public String newToken;
    public String oldToken;

    public WxUpdateTokenReq(String newToken, String oldToken) {
        this.newToken = newToken;
        this.oldToken = oldToken;
    }
}
