package com.nortanex.httpclient.model.request;

import com.nortanex.httpclient.model.response.TunnelLinesResp;

/**
 * The tunnel lines the browser tab may use.
 */
public class TunnelLinesReq extends BaseReq<TunnelLinesResp> {

    public TunnelLinesReq() {
        super("/mytio/tunnel/lines.tio_x", TunnelLinesResp.class);
    }
}
