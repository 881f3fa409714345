/*
 * Body of a private chat error; getCode maps code 1 to KICK_OUT and any other code to null.
 */
package com.nortanex.imclient.model.body.wx;

/**
 * Private chat error (701); code 1 is a kick-out.
 */
public class WxFriendErrorNtf {

    public enum Code {
        KICK_OUT
    }

    public int code;
    public String msg;
    public boolean kickFlag;

    public Code getCode() {
        return code == 1 ? Code.KICK_OUT : null;
    }

    public boolean getKickFlag() {
        return kickFlag;
    }
}
