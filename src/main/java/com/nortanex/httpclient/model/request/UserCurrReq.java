/*
 * GET of the current user, answered with a UserCurrResp; it sends no query parameters.
 */
package com.nortanex.httpclient.model.request;

import com.nortanex.httpclient.model.response.UserCurrResp;

/**
 * The signed-in user.
 */
public class UserCurrReq extends BaseReq<UserCurrResp> {

    public UserCurrReq() {
        super("/mytio/user/curr.tio_x", UserCurrResp.class);
    }
}
