package com.nortanex.httpclient.model.response;

/**
 * The signed-in user, as the user info screens receive it.
 */
public class UserCurrResp {
    public String nick;
}
