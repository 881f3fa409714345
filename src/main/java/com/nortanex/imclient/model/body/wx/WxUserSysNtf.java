package com.nortanex.imclient.model.body.wx;

/**
 * User system notice (738); code 35 asks the browser tab to refetch its applet.
 */
public class WxUserSysNtf {
    public int code;
}
