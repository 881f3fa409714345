package com.nortanex.imclient.model.body.wx;

/**
 * Session operation (710): oper "1" enters a session, "2" leaves it.
 */
public class WxSessionOperReq {
    public String oper;
}
