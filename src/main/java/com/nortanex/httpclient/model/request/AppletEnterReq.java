package com.nortanex.httpclient.model.request;

import com.nortanex.httpclient.model.response.AppletEnterResp;

/**
 * Enters the applet: with a code, or without one to ask whether this user may enter already.
 */
public class AppletEnterReq extends BaseReq<AppletEnterResp> {

    public AppletEnterReq() {
        super("/mytio/applet/enter.tio_x", AppletEnterResp.class);
    }

    public AppletEnterReq(String code) {
        this();
        param("code", code);
    }
}
