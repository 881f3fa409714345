package com.nortanex.imclient.model.body;

/**
 * Message status notice (16); code 1 ends the session.
 */
public class MsgTip {
    public int code;
    public String msg;
}
